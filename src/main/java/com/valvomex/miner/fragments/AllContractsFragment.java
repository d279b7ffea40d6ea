/*
 * Shows cloud-mining contracts in a pull-to-refresh list, filtered by a coin the user picks. When
 * the view is created, the fragment loads the server's coin codes and resolves them against
 * HistoryFragment.coins. It makes the first resolved coin the selection, then loads and filters
 * the contracts. A refresh, or a coin returned from CoinsListActivity, reloads only the contracts.
 * The single disposable field holds whichever request is current, and unsubscribe() disposes it
 * before each reload and on detach. The fragment and its adapter share the data list and
 * selectedCC, so rows follow the latest selection.
 */
package com.valvomex.miner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.OnBuyContractListener;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.activities.CoinsListActivity;
import com.valvomex.miner.models.CloudContract;
import com.valvomex.miner.models.ContractsResponse;
import com.valvomex.miner.models.SimpleCurrency;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AllContractsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key under which the coin list is passed to CoinsListActivity; SELECTED_P below
     * carries the current coin the same way.
     */
    public static final String LIST_P = "list";
    public static final String SELECTED_P = "selected";
    private RecyclerView recycler;
    private List<CloudContract> data;
    private SwipeRefreshLayout swipe;
    private ContractsAdapter adapter;
    /**
     * Holds only the latest request, either the coin load or the contracts load, because each of
     * them overwrites this field when it subscribes.
     */
    private Disposable disposable;
    private OnBuyContractListener listener;
    private Button btnBuy;
    /**
     * Coins offered in the picker; index 0 is always the "All" entry, which onCreate adds and
     * getAllCC() re-adds whenever it rebuilds the list.
     */
    private ArrayList<SimpleCurrency> availableCC = new ArrayList<>();
    /**
     * Never null after onCreate. A code of "all" (any case) disables the contract filter and
     * blanks the coin column in each row.
     */
    private SimpleCurrency selectedCC = null;
    /**
     * Request code for the coin picker; onActivityResult acts only on a result carrying this code.
     */
    private final static int REQUEST_NEW_WALLET = 112;
    private TextView tv2;
    private RelativeLayout rlEmpty, rlCoins;
    private TextView tvName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new ArrayList<>();

        // Seeds "All" as the selection, so the first refresh shows every contract if the coin load
        // fails or returns nothing.
        availableCC.add(new SimpleCurrency("All", "All"));
        selectedCC = availableCC.get(0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The listener is taken only from a CloudMiningFragment parent; otherwise it stays null
        // until setListener is called, and the buy and incomplete-contract taps do nothing.
        Fragment f = getParentFragment();
        if (f != null) {
            if (f instanceof CloudMiningFragment) {
                listener = (OnBuyContractListener) f;
            }
        }

        btnBuy = (Button) view.findViewById(R.id.btnBuy);
        tv2 = (TextView) view.findViewById(R.id.tv2);

        rlEmpty = (RelativeLayout) view.findViewById(R.id.rlEmpty);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);

        // The adapter gets the same list object as data, so getAllContracts() fills it in place
        // and only needs notifyDataSetChanged().
        adapter = new ContractsAdapter(getActivity(), data);
        recycler.setAdapter(adapter);

        recycler.setNestedScrollingEnabled(false);

        // The spinner start is posted with a 50 ms delay, the same delay every later stop uses. A
        // stop posted after it therefore always runs after it, so the spinner cannot be left
        // spinning by a fast reply.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(true);
            }
        }, 50);

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the selected code in lower case, so "All" is passed as "all".
                if (listener != null) listener.onBuyContract(selectedCC.getCode().toLowerCase());
            }
        });

        showEmpty(false);

        view.findViewById(R.id.tv2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://pool.example/faq/how-to-mine-btc-ltc"));
                startActivity(i);
            }
        });

        rlCoins = (RelativeLayout) view.findViewById(R.id.rlCoins);
        tvName = (TextView) view.findViewById(R.id.tvName);
        rlCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CoinsListActivity.class);
                // The picker receives both the current coin and the full list, including "All";
                // its answer comes back in onActivityResult.
                intent.putExtra(SELECTED_P, selectedCC);
                intent.putExtra(LIST_P, availableCC);
                startActivityForResult(intent, REQUEST_NEW_WALLET);
            }
        });

        // Shows the code here, while later updates show getName(). For the seeded "All" entry both
        // are "All".
        tvName.setText(selectedCC.getCode());
        // Starts the chain: the coin load, then in its onComplete the first contracts load.
        getAllCC();

        tv2.setText(getEmptyContractsString());
    }

    /**
     * Fills the contractsText template with a coin name. Only eth, xmr and btc (case-insensitive)
     * map to a string resource; "all" and any other code insert "". For example, a selected code
     * "XMR" lowers to "xmr" and inserts R.string.xmr.
     */
    private String getEmptyContractsString() {
        String s;
        if (selectedCC != null) {
            String code = "";
            switch (selectedCC.getCode().toLowerCase()) {
                case "all": {
                    code = "";
                    break;
                }
                case "eth": {
                    code = getString(R.string.eth);
                    break;
                }
                case "xmr": {
                    code = getString(R.string.xmr);
                    break;
                }
                case "btc": {
                    code = getString(R.string.btc);
                    break;
                }
            }
            s = String.format(getString(R.string.contractsText), code);
        } else s = String.format(getString(R.string.contractsText), "");
        return s;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // All three checks must pass. A cancelled picker, another request code, or a result
        // without the "data" extra leaves the selection and list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEW_WALLET && intent.hasExtra("data")) {

            selectedCC = (SimpleCurrency) intent.getSerializableExtra("data");
            tvName.setText(selectedCC.getName());

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipe.setRefreshing(true);
                }
            }, 50);

            // Only the contracts are reloaded; the coin list from getAllCC() is kept. As on a
            // refresh, the request in flight is disposed so its reply cannot overwrite the list.
            unsubscribe();
            getAllContracts();

            tv2.setText(getEmptyContractsString());

        }
    }

    /**
     * Linear search with exact, case-sensitive code matching over HistoryFragment.coins. It
     * returns null when no coin matches, and getAllCC() then drops that code.
     */
    private SimpleCurrency getCurByCode(String code) {
        SimpleCurrency res = null;
        for (SimpleCurrency item : HistoryFragment.coins) {
            if (item.getCode().equals(code)) {
                res = item;
                break;
            }
        }
        return res;
    }

    /**
     * Runs the server call on the io scheduler, then maps the codes to SimpleCurrency objects,
     * still off the main thread. The observer runs on the main thread. Only onComplete starts the
     * contracts load, so after an error the list stays empty apart from the spinner stopping. A
     * refresh during this load disposes it, and the picker then keeps only "All".
     */
    private void getAllCC() {
        disposable = Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return ServerApi.getEnabledContractCC(DBHelper.getTokenEnc());
            }
        }).subscribeOn(Schedulers.io())
                .map(new Function<List<String>, List<SimpleCurrency>>() {
                    @Override
                    public List<SimpleCurrency> apply(@NonNull List<String> strings) throws Exception {
                        List<SimpleCurrency> list = new ArrayList<>();

                        // Keeps the server's order and skips unknown codes. For example, codes
                        // ["btc", "zzz"] become one coin if only "btc" is in
                        // HistoryFragment.coins.
                        for (String s : strings) {
                            SimpleCurrency item = getCurByCode(s);
                            if (item != null) list.add(item);
                        }

                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<SimpleCurrency>>() {
                    @Override
                    public void onNext(@NonNull List<SimpleCurrency> strings) {
                        // An empty or fully unknown result leaves availableCC and selectedCC
                        // untouched, so "All" stays selected.
                        if (strings != null && !strings.isEmpty()) {
                            availableCC.clear();
                            availableCC.add(new SimpleCurrency("All", "All"));
                            availableCC.addAll(strings);
                            // Selects the first real coin, not "All", so after a successful coin
                            // load the list is filtered to that coin.
                            selectedCC = strings.get(0);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipe.setRefreshing(false);
                            }
                        }, 50);
                    }

                    @Override
                    public void onComplete() {
                        // On success this hands the same disposable field over to
                        // getAllContracts(); the finished coin subscription no longer needs it.
                        if (selectedCC != null) {
                            tvName.setText(selectedCC.getName());
                            getAllContracts();

                            tv2.setText(getEmptyContractsString());
                        }
                    }
                });
    }

    public void setListener(OnBuyContractListener listener) {
        this.listener = listener;
    }

    /**
     * Disposes any request in flight first, so an older reply cannot overwrite the list this
     * refresh fills.
     */
    @Override
    public void onRefresh() {
        unsubscribe();
        getAllContracts();
    }

    @Override
    public void onDetach() {
        unsubscribe();
        super.onDetach();
    }

    private void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Fetches the contracts on the io scheduler, flattens the list into single contracts and
     * filters them. It then collects them back into one list, which is delivered on the main
     * thread. toList() still emits an empty list when nothing passes the filter, so the empty view
     * is shown rather than nothing happening.
     */
    private void getAllContracts() {
        disposable = Observable.fromCallable(new Callable<ContractsResponse>() {
            @Override
            public ContractsResponse call() throws Exception {
                return ServerApi.getAllContracts(DBHelper.getTokenEnc());
            }
        }).subscribeOn(Schedulers.io())
                .map(new Function<ContractsResponse, List<CloudContract>>() {
                    @Override
                    public List<CloudContract> apply(@NonNull ContractsResponse contractsResponse) throws Exception {
                        return contractsResponse.getData();
                    }
                }).flatMap(new Function<List<CloudContract>, ObservableSource<CloudContract>>() {
                    @Override
                    public ObservableSource<CloudContract> apply(@NonNull List<CloudContract> cloudContracts) throws Exception {
                        return Observable.fromIterable(cloudContracts);
                    }
                }).filter(new Predicate<CloudContract>() {
                    @Override
                    public boolean test(@NonNull CloudContract cloudContract) throws Exception {
                        // Reads selectedCC at filter time on the io thread. With "All" every
                        // contract passes; otherwise the match ignores case. For example, code
                        // "BTC" keeps a contract whose cc is "btc".
                        return selectedCC.getCode().toLowerCase().equals("all") ? true : cloudContract.getCc().toLowerCase().equals(selectedCC.getCode().toLowerCase());
                    }
                }).toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<CloudContract>>() {
                    @Override
                    public void onSuccess(@NonNull List<CloudContract> cloudContracts) {
                        // The list is cleared whether or not results came back. In the empty case
                        // the recycler is hidden, so stale rows are not shown.
                        data.clear();

                        if (!cloudContracts.isEmpty()) {
                            showEmpty(false);
                            data.addAll(cloudContracts);
                            adapter.notifyDataSetChanged();
                        } else {
                            showEmpty(true);
                        }

                        // The stop is posted with the same 50 ms delay as the start, keeping it
                        // queued behind a pending start.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipe.setRefreshing(false);
                            }
                        }, 50);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipe.setRefreshing(false);
                            }
                        }, 50);
                    }
                });
    }

    /**
     * Exactly one of the empty view and the recycler is visible at a time.
     */
    private void showEmpty(boolean b) {
        rlEmpty.setVisibility(b ? View.VISIBLE : View.GONE);
        recycler.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds CloudContract rows. It reads the fragment's selectedCC and listener directly, so
     * labels and taps follow the fragment's current state.
     */
    class ContractsAdapter extends RecyclerView.Adapter<ContractsAdapter.MyHolder> {
        private LayoutInflater inflater;
        private List<CloudContract> data;
        private Context context;
        private final static String STATUS_NO_MONEY = "inactive_no_money";
        private final static String STATUS_ACTIVE = "active";
        private final static String STATUS_NEW = "inactive_new";
        private final static String STATUS_NEW_AWAIT = "inactive_new_await";
        private final static String STATUS_ERROR = "inactive_error";
        private SimpleDateFormat dateParser;
        private SimpleDateFormat dateFormatter;
        private int colorGreen, colorWaiting, colorExpired;
        /**
         * One day in milliseconds, 24 × 60 × 60 × 1000, passed with the start date when an active
         * contract has not earned yet.
         */
        private final static int ONE_DAY = 86400000;

        public ContractsAdapter(Context context, List<CloudContract> data) {
            this.data = data;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // dateParser reads the server's start date pattern and dateFormatter is the pattern
            // shown in the list; both use the default locale.
            this.dateParser = new SimpleDateFormat("yyyy-MM-dd");
            this.dateFormatter = new SimpleDateFormat("dd MMM yyyy");

            this.colorGreen = ContextCompat.getColor(context, R.color.colorGreen3);
            this.colorWaiting = ContextCompat.getColor(context, R.color.colorWaiting);
            this.colorExpired = ContextCompat.getColor(context, R.color.colorChanges);
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_contract, null));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            CloudContract item = data.get(position);

            holder.tvHash.setText(item.getHr() + " GH/s");
            // Under "All" the coin column is blanked, even though the list then mixes coins; with
            // a single coin selected it shows that coin's code in upper case.
            if (selectedCC.getCode().toLowerCase().equals("all")) {
                holder.tvId.setText("");
            } else {
                holder.tvId.setText(item.getCc().toUpperCase());
            }
            Status status = getStatus(item);
            holder.tv1.setText(status.text);
            holder.tv1.setTextColor(status.color);

            holder.tv2.setText(getEarnings(item));
            holder.tv3.setText("$" + item.getDayCost() + "/day");
            holder.tv4.setText(item.getPrice() + " " + item.getCc().toUpperCase());

            // The start-date row appears only when a start value exists and the contract is not in
            // the no-money state.
            if (item.getStart() != null && !item.getStart().isEmpty() && !item.getStatus().equals(STATUS_NO_MONEY)) {
                holder.llStartDate.setVisibility(View.VISIBLE);
                holder.tv5.setText(Utils.formatContractStartDate(item.getStart(), dateParser, dateFormatter));
            } else holder.llStartDate.setVisibility(View.GONE);
        }

        /**
         * Zero earnings use a fixed short form, for example "0 BTC ($ 0)". Otherwise the coin
         * amount gets 8 decimals and USD gets 2, for example 0.00012345 and 1.5 give "0.00012345
         * BTC ($1.50)". Both use the default locale, so the decimal separator can be a comma.
         */
        private String getEarnings(CloudContract item) {
            String earned = (item.getTotalEarned() == 0) ? ("0 " + item.getCc().toUpperCase() + " " + "($ 0)")
                    : (String.format("%.8f", item.getTotalEarned()) + " " + item.getCc().toUpperCase() +
                    " " + "($" + String.format("%.2f", item.getTotalEarnedUsd()) + ")");
            return earned;
        }

        /**
         * Maps the status string to a label and colour. An unknown status keeps its raw text in
         * the waiting colour.
         */
        private Status getStatus(CloudContract item) {
            Status result = new Status(colorWaiting, item.getStatus());

            // An active contract that has earned nothing yet shows the reward-expected text and a
            // date built from its start plus ONE_DAY; it turns green only once totalEarned is
            // non-zero.
            if (item.getStatus().equals(STATUS_ACTIVE)) {
                if (item.getTotalEarned() == 0)
                    result = new Status(colorWaiting, context.getString(R.string.rewardExpected) + "\n" + Utils.formatContractStartDate(item.getStart(), dateParser, dateFormatter, ONE_DAY));
                else result = new Status(colorGreen, context.getString(R.string.active));
            } else if (item.getStatus().equals(STATUS_NEW) || item.getStatus().equals(STATUS_NEW_AWAIT)) {
                // Both new states share the incomplete label, which is what the row click tests
                // for.
                result = new Status(colorWaiting, context.getString(R.string.incomplete));
            } else if (item.getStatus().equals(STATUS_NO_MONEY)) {
                result = new Status(colorExpired, context.getString(R.string.expired));
            }

            return result;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Returns the position itself, so an id follows the row's place in the list, not the
         * contract.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Pairs a colour int with the label text for one row.
         */
        class Status {
            int color;
            String text;

            public Status(int color, String text) {
                this.color = color;
                this.text = text;
            }
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView tvHash;
            TextView tvId;
            TextView tv1;
            TextView tv2;
            TextView tv3;
            TextView tv4;
            TextView tv5;
            LinearLayout llStartDate;

            public MyHolder(View v) {
                super(v);

                tvHash = (TextView) v.findViewById(R.id.tvHash);
                tvId = (TextView) v.findViewById(R.id.tvId);
                tv1 = (TextView) v.findViewById(R.id.tv1);
                tv2 = (TextView) v.findViewById(R.id.tv2);
                tv3 = (TextView) v.findViewById(R.id.tv3);
                tv4 = (TextView) v.findViewById(R.id.tv4);
                tv5 = (TextView) v.findViewById(R.id.tv5);
                llStartDate = (LinearLayout) v.findViewById(R.id.llStartDate);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CloudContract item = data.get(getAdapterPosition());
                        // Compares the label text, not the raw status, so both the new and
                        // new-await contracts trigger the incomplete callback.
                        if (getStatus(item).text.equals(context.getString(R.string.incomplete)) && listener != null)
                            listener.onIncompleteContract(item);
                    }
                });
            }
        }
    }
}
