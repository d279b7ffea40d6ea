/*
 * Shows a pull-to-refresh list of withdrawal records, either for one coin code or for all coins,
 * loaded from the server on an io thread and shown by the inner adapter on the main thread. The
 * selected coin is an entry of the static coins list, and its index is stored through DBHelper.
 * The selection changes either through the picker activity result or through updateCoin; each path
 * saves or reads that index and then calls getHistory. getHistory refills the one data list that
 * the adapter holds by reference. Row buttons start cancel or resend calls, and these reload the
 * history when the server replies true.
 */
package com.valvomex.miner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.UpdateSelectedCoin;
import com.valvomex.miner.activities.CoinsListActivity;
import com.valvomex.miner.adapters.WrapContentLinearLayoutManager;
import com.valvomex.miner.models.SimpleCurrency;
import com.valvomex.miner.models.WithdrawalItem;
import com.valvomex.miner.models.WithdrawalsResponse;
import com.valvomex.miner.views.FirstCapLetterTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Handles swipe refreshes and outside coin changes itself, besides the coin picker it opens.
 */
public class HistoryFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        UpdateSelectedCoin {
    /**
     * Request code matched in onActivityResult, so only a result from the coin picker changes the
     * selection.
     */
    private static final int REQUEST_NEW_WALLET = 112;

    /**
     * Static, so every instance shares it. Index 0 is the all-coins entry, whose code and name get
     * the localized label in onViewCreated. The index stored through DBHelper points into this
     * list, so entry order and count must stay stable.
     */
    public static final ArrayList<SimpleCurrency> coins = new ArrayList<SimpleCurrency>() {
        {
            // Placeholder values, replaced by the all-coins label each time a view is created.
            add(new SimpleCurrency("", ""));
            add(new SimpleCurrency("Zcash", "zec"));
            add(new SimpleCurrency("Ethereum", "eth"));
            add(new SimpleCurrency("Ethereum Classic", "etc"));
            add(new SimpleCurrency("Bitcoin", "btc"));
            add(new SimpleCurrency("Litecoin", "ltc"));
            add(new SimpleCurrency("Bytecoin", "bcn"));
            add(new SimpleCurrency("Monero", "xmr"));
            add(new SimpleCurrency("Monero Original", "xmo"));
            add(new SimpleCurrency("FantomCoin", "fcn"));
            add(new SimpleCurrency("DigitalNote", "xdn"));
            add(new SimpleCurrency("Aeon coin", "aeon"));
        }
    };

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler;
    private HistoryRecyclerAdapter adapter;
    private TextView tvName;
    private TextView tvEmpty;
    private RelativeLayout rlEmpty;
    /**
     * The same list instance the adapter holds, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<WithdrawalItem> data;
    /**
     * The single history load in flight; each getHistory disposes the old one before storing the
     * new one.
     */
    private Disposable disposable;
    /**
     * Holds cancel and resend calls. onDestroyView clears it rather than disposing it, so it can
     * still take calls after the view is recreated.
     */
    private CompositeDisposable actionDisposable = new CompositeDisposable();
    /**
     * Set from the stored index when the fragment object is constructed, before any view exists.
     */
    private SimpleCurrency selectedCoin = coins.get(DBHelper.getLastSelectedCoin());
    /**
     * Extra keys under which the picker intent carries the full coin list and the current
     * selection.
     */
    public static final String LIST_P = "list";
    public static final String SELECTED_P = "selected";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than with the view, so the list object outlives view recreation and
        // is handed to each new adapter.
        data = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Opens the picker with the current selection and the full list; the choice comes back in
        // onActivityResult.
        view.findViewById(R.id.rlCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CoinsListActivity.class);
                intent.putExtra(SELECTED_P, selectedCoin);
                intent.putExtra(LIST_P, coins);
                startActivityForResult(intent, REQUEST_NEW_WALLET);
            }
        });
        // Must run before getHistory and the adapter compare codes against entry 0, since those
        // comparisons depend on the label.
        coins.get(0).setCode(getString(R.string.allCoins));
        coins.get(0).setName(getString(R.string.allCoins));

        tvName = view.findViewById(R.id.tvName);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        tvName.setText(selectedCoin.getCode());
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        rlEmpty = view.findViewById(R.id.rlEmpty);
        swipeRefreshLayout.setOnRefreshListener(this);
        recycler = view.findViewById(R.id.recycler);
        initRecycler();

        // The spinner is switched on 50 ms later, after an explicit measure, so it starts once the
        // view is in place; the load itself starts at once below.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.measure(200, 200);
                swipeRefreshLayout.setRefreshing(true);
            }
        }, 50);
        getHistory(selectedCoin.getCode());
    }

    @Override
    public void onRefresh() {
        // getHistory disposes the old load as well, so a second dispose here has no further
        // effect.
        unsubscribe();
        getHistory(selectedCoin.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without the data extra, leaves the selection and list
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEW_WALLET) {
            if (data.hasExtra("data")) {
                // Old rows and the empty view are cleared before loading, so the previous coin's
                // records never show under the new name.
                rlEmpty.setVisibility(View.GONE);
                this.data.clear();
                recycler.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
                selectedCoin = (SimpleCurrency) data.getSerializableExtra("data");
                tvName.setText(selectedCoin.getCode());

                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }, 50);
                // indexOf matches by SimpleCurrency.equals. If nothing matches, -1 is stored, and
                // that is the index later read back by updateCoin and the field initialiser.
                DBHelper.setLastSelectedCoin(coins.indexOf(selectedCoin));
                getHistory(selectedCoin.getCode());
            }
        }
    }

    private void initRecycler() {
        // The adapter wraps the shared data list, so later in-place changes only need a notify
        // call.
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        recycler.setNestedScrollingEnabled(false);
        adapter = new HistoryRecyclerAdapter(data, getContext());
        recycler.setAdapter(adapter);
    }

    private void getHistory(@Nullable final String name) {
        // "all coins" means no filter; some coin codes differ on the server side
        final String serverCode = name.equals(coins.get(0).getCode()) ?
                null :
                name
                        .replace("xmr", "mro")
                        .replace("xdn", "duck");
        // An older load still running is disposed, so its response cannot replace this one's.
        unsubscribe();
        // The blocking server call runs on an io thread; results come back on the main thread,
        // where the data list and views are touched.
        disposable = Observable.fromCallable(new Callable<WithdrawalsResponse>() {
            @Override
            public WithdrawalsResponse call() throws Exception {
                return ServerApi.getWithdrawalHistory(serverCode, DBHelper.getTokenEnc());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<WithdrawalsResponse>() {
                    @Override
                    public void onNext(@NonNull WithdrawalsResponse response) {
                        // Rows are replaced here but the adapter is only notified in onComplete,
                        // once the whole response is in.
                        data.clear();
                        data.addAll(response.getList());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // On failure only the spinner stops; the list and the empty view keep what
                        // they showed before.
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 50);
                    }

                    @Override
                    public void onComplete() {
                        // Posted with the same 50 ms delay used for switching the spinner on, so
                        // this stop runs after any start posted just before it.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 50);

                        // Skipped when the fragment is detached, because getContext then returns
                        // null.
                        if (getContext() != null) {
                            if (data.isEmpty()) {
                                // With code btc the message contains BTC. With the all-coins entry
                                // it contains the uppercased label, which the next lines remove
                                // again, leaving the message without a coin name.
                                String text = getContext().getString(R.string.errorEmpty, selectedCoin.getCode().toUpperCase());
                                String allCoinsLabel = getContext().getString(R.string.allCoins).toUpperCase();
                                text = text.replace(allCoinsLabel, "");
                                tvEmpty.setText(text);
                                rlEmpty.setVisibility(View.VISIBLE);
                                recycler.setVisibility(View.GONE);
                            } else {
                                // Cached row views are dropped so that every row is bound anew
                                // from the refilled list.
                                recycler.getRecycledViewPool().clear();
                                adapter.notifyDataSetChanged();
                                rlEmpty.setVisibility(View.GONE);
                                recycler.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * pos is the adapter position taken at click time. The loading flag on the item there is
     * cleared when the call ends either way, and its row is redrawn wherever a reload has left it.
     */
    private void cancelWithdraw(final String opHash, final int pos) {
        final WithdrawalItem item = data.get(pos);
        // Added to actionDisposable, so onDestroyView stops delivery to views that no longer
        // exist.
        actionDisposable.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ServerApi.cancelWithdraw(opHash, DBHelper.getTokenEnc());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean success) {
                        // A false reply only shows a toast. A true reply shows the spinner and
                        // reloads the history so the changed status appears.
                        if (!success) {
                            Toast.makeText(getActivity(),
                                    getContext().getString(R.string.errorRequest),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            swipeRefreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 50);
                            getHistory(selectedCoin.getCode());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        item.setLoading(false);
                        // indexOf is -1 once a reload has filled the list with new objects, so no
                        // row is redrawn for the old item.
                        if (data.indexOf(item) != -1) adapter.notifyItemChanged(data.indexOf(item));
                    }

                    // onComplete also runs after a successful onNext. It clears the spinner on the
                    // item before the reload returns.
                    @Override
                    public void onComplete() {
                        item.setLoading(false);
                        if (data.indexOf(item) != -1) adapter.notifyItemChanged(data.indexOf(item));
                    }
                }));
    }

    /**
     * Same flow as cancelWithdraw, using the resend call. Both add to actionDisposable, so a
     * second action leaves the first one to be disposed with the view as well.
     */
    private void resendWithdraw(final String opHash, final int pos) {
        final WithdrawalItem item = data.get(pos);
        // Same threading as the cancel call: the server call runs on io and the callbacks run on
        // the main thread.
        actionDisposable.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ServerApi.resendWithdraw(opHash, DBHelper.getTokenEnc());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean success) {
                        // A false reply keeps the rows and shows a toast; a true reply reloads the
                        // current coin's history.
                        if (!success) {
                            Toast.makeText(getActivity(),
                                    getContext().getString(R.string.errorRequest),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            swipeRefreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 50);
                            getHistory(selectedCoin.getCode());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        item.setLoading(false);
                        if (data.indexOf(item) != -1) adapter.notifyItemChanged(data.indexOf(item));
                    }

                    @Override
                    public void onComplete() {
                        item.setLoading(false);
                        if (data.indexOf(item) != -1) adapter.notifyItemChanged(data.indexOf(item));
                    }
                }));
    }

    @Override
    public void updateCoin() {
        // Takes the index stored through DBHelper, which another screen may have changed, and
        // reloads for that coin.
        selectedCoin = coins.get(DBHelper.getLastSelectedCoin());
        tvName.setText(selectedCoin.getCode());

        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        }, 50);

        getHistory(selectedCoin.getCode());
    }

    @Override
    public void onDestroyView() {
        // Both the load and the action calls stop before the views they write to go away.
        unsubscribe();
        unsubscribeAction();
        super.onDestroyView();
    }

    private void unsubscribe() {
        // Skips a load that was never started or has already been disposed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private void unsubscribeAction() {
        if (actionDisposable != null && !actionDisposable.isDisposed()) {
            // clear disposes the held calls but keeps the container open for later actions.
            actionDisposable.clear();
        }
    }

    /**
     * Binds each record to a row. The holder's click handlers read the fragment's data list by
     * adapter position and call back into the fragment.
     */
    class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.MyViewHolder> {
        private List<WithdrawalItem> mData;
        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat;

        class MyViewHolder extends RecyclerView.ViewHolder {
            FirstCapLetterTextView tvStatus2;
            TextView tvDate2;
            TextView tvName2;
            TextView tvSum2;
            TextView tvAddress2;
            TextView tvTrans2;
            TextView tvCancel;
            TextView tvResend;
            RelativeLayout rlAction;
            RelativeLayout rlLoading;
            LinearLayout llTrans;
            LinearLayout llName;
            ImageView iv1;
            ImageView iv2;

            public MyViewHolder(View v) {
                super(v);
                tvStatus2 = v.findViewById(R.id.tvStatus2);
                tvDate2 = v.findViewById(R.id.tvDate2);
                tvName2 = v.findViewById(R.id.tvName2);
                tvSum2 = v.findViewById(R.id.tvSum2);
                tvAddress2 = v.findViewById(R.id.tvAddress2);
                tvTrans2 = v.findViewById(R.id.tvTrans2);
                tvCancel = v.findViewById(R.id.tvCancel);
                tvResend = v.findViewById(R.id.tvResend);
                rlAction = v.findViewById(R.id.rlAction);
                rlLoading = v.findViewById(R.id.rlLoading);
                llTrans = v.findViewById(R.id.llTrans);
                llName = v.findViewById(R.id.llName);
                iv1 = v.findViewById(R.id.iv1);
                iv2 = v.findViewById(R.id.iv2);

                tvTrans2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the hash copies the text as shown; the address below works the
                        // same way.
                        copyText(getActivity().getString(R.string.textCopied), tvTrans2.getText().toString());
                    }
                });
                tvAddress2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyText(getActivity().getString(R.string.textCopied), tvAddress2.getText().toString());
                    }
                });
                iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares the plain address text, whereas iv2 shares a link built from the
                        // hash and the row's coin code.
                        shareLink(tvAddress2.getText().toString());
                    }
                });
                iv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareLink(tvTrans2.getText().toString(), data.get(getAdapterPosition()).getCc());
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is marked loading and redrawn before the call, so its spinner
                        // shows at once; the position goes along with the hash.
                        int pos = getAdapterPosition();
                        data.get(pos).setLoading(true);
                        HistoryRecyclerAdapter.this.notifyItemChanged(pos);
                        cancelWithdraw(data.get(pos).getOpHash(), pos);
                    }
                });
                tvResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as cancel, sending the row's hash to the resend call.
                        int pos = getAdapterPosition();
                        data.get(pos).setLoading(true);
                        HistoryRecyclerAdapter.this.notifyItemChanged(pos);
                        resendWithdraw(data.get(pos).getOpHash(), pos);
                    }
                });
            }
        }

        public HistoryRecyclerAdapter(List<WithdrawalItem> data, Context context) {
            this.mData = data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One formatter per adapter, in the default locale and time zone. It puts the date on
            // the first line and the time on the second.
            this.dateFormat = new SimpleDateFormat("dd MMM yyyy\nHH:mm:ss");
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which only matter if stable ids are turned on.
            return position;
        }

        @Override
        public HistoryRecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryRecyclerAdapter.MyViewHolder(inflater.inflate(R.layout.item_history, null));
        }

        @Override
        public void onBindViewHolder(HistoryRecyclerAdapter.MyViewHolder holder, int position) {
            WithdrawalItem item = this.mData.get(position);
            // Reverses the mapping done in getHistory, for example mro becomes xmr. The result is
            // written into the item, so iv2's link and the name label use the shown code; a code
            // already mapped no longer matches on later binds.
            item.setCc(item.getCc()
                    .replace("duck", "xdn")
                    .replace("mro", "xmr"));

            // Any exception while binding is printed, and the row keeps whatever the holder showed
            // before, possibly only partly updated.
            try {
                // created is in seconds, so for example 1000 becomes 1,000,000 ms for Date.
                Long time = (long) item.getCreated() * 1000;
                String status = getActivity().getString(item.getOpStatus().getStatusText());
                holder.tvStatus2.setText(status);
                holder.tvStatus2.setTextColor(item.getOpStatus().getColor());
                holder.tvDate2.setText(dateFormat.format(new Date(time)));
                holder.tvSum2.setText(item.getAmount() + "\n+ fee " + item.getFee());
                holder.tvAddress2.setText(item.getAddress());
                // An empty hash hides the transaction row, so its copy and share controls appear
                // only when a hash exists.
                if (!item.getTransactionHash().isEmpty()) {
                    holder.llTrans.setVisibility(View.VISIBLE);
                    holder.tvTrans2.setText(item.getTransactionHash());
                } else {
                    holder.llTrans.setVisibility(View.GONE);
                }
                if (item.isLoading()) {
                    holder.rlLoading.setVisibility(View.VISIBLE);
                } else {
                    holder.rlLoading.setVisibility(View.GONE);
                }
                // Cancel and resend are offered only for unconfirmed records.
                if (item.getOpStatus().equals(WithdrawalItem.STATUS.UNCONFIRMED)) {
                    holder.rlAction.setVisibility(View.VISIBLE);
                } else {
                    holder.rlAction.setVisibility(View.GONE);
                }

                // The coin column is shown only in the all-coins view, where rows of several coins
                // are mixed.
                if (selectedCoin.getCode().equals(coins.get(0).getCode())) {
                    holder.llName.setVisibility(View.VISIBLE);
                    holder.tvName2.setText(item.getCc().toUpperCase());
                } else {
                    holder.llName.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private void shareLink(String textToShare, String name) {
        // Wraps the hash into a web link before sharing it.
        shareLink(getShareLink(textToShare, name));
    }

    private void shareLink(String textToShare) {
        startActivity(Intent.createChooser(getShareIntent(textToShare), "Share with:"));
    }

    private String getShareLink(String text, String name) {
        // The coin code and the hash become the last two path parts of the link.
        return "https://valvomex.com/blockchain/" + name + "/transaction/" + text;
    }

    private Intent getShareIntent(String textToShare) {
        // A plain-text send intent; the chooser above lets the user pick the receiving app.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        intent.setType("text/plain");
        return intent;
    }
}
