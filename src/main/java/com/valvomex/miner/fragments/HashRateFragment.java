/*
 * Shows estimated mining rewards per hour, day and week for a fixed list of coins, based on a hash
 * rate the user types in. Coin data comes from two sources into the shared `data` list: an HTTP
 * rewards request started in onCreate, and a WebSocket feed opened on each resume that fills in
 * prices and definitions. Once the first entry has all its fields, initRecycler binds the list.
 * Edits to the hash field go through a PublishSubject debounced by 350 ms into recalculateValue,
 * which computes on a background thread and then refreshes the adapter. Two popup menus choose the
 * hash unit and the currency, and DBHelper keeps both choices.
 */
package com.valvomex.miner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.adapters.PopupListAdapter;
import com.valvomex.miner.adapters.WrapContentLinearLayoutManager;
import com.valvomex.miner.models.RatesModel;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashRateFragment extends BaseFragment {


    private static final String CHANNEL = "channel";
    /**
     * Channel ids go first in each subscribe array and are read from position 0 of each incoming
     * message to route it.
     */
    private static final int CHANNEL_DEFS = 0;
    private static final int CHANNEL_PRICES = 1;
    private Disposable disposable;
    private Disposable calculationDisposable;
    private Disposable hashDisposable;
    private RelativeLayout menu;
    private ListView lvList;
    private LinearLayout llMenu1;
    private LinearLayout llMenu2;
    private RatesAdapter adapter;
    private EditText etHash;
    private WebSocket socket;
    /**
     * Popup entries for the currency menu; the chosen index becomes selectedCoinType and is stored
     * with DBHelper.setLastCoin2.
     */
    private static final List<String> names = new ArrayList<String>() {
        {
            add(Utils.NONE.toUpperCase());
            add(Utils.BTC.toUpperCase());
            add(Utils.USD.toUpperCase());
            add(Utils.EUR.toUpperCase());
        }
    };

    /**
     * Popup entries for the hash unit menu; index 0..3 maps to a power of ten of 0, 3, 6 or 9.
     */
    private static final List<String> rates = new ArrayList<String>() {
        {
            add(Utils.HS);
            add(Utils.KHS);
            add(Utils.MHS);
            add(Utils.GHS);
        }
    };
    private TextView tvCurRate;
    private TextView tvCuName;
    private ImageView ivArrow;
    private RelativeLayout rlLoading;
    private ImageView ivArrow1;
    private RecyclerView recycler;
    /**
     * Shared list of coin rows: the socket listener's thread, the main thread and the computation
     * thread in recalculateValue all read or update it, and RatesAdapter holds this same
     * reference.
     */
    private List<RatesModel> data;
    /**
     * Each edit of the hash field pushes a 0 here; only the timing matters, the value is ignored.
     */
    private PublishSubject<Integer> hashChanged;
    // power of ten applied to the entered hash rate for the selected unit
    private int selectedHashPower = 1;
    /**
     * Index into names, restored from DBHelper and passed to Utils.calculateReward.
     */
    private int selectedCoinType = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new ArrayList<>();
        hashChanged = PublishSubject.create();
        // initData must run before anything calls isDataLoaded, which reads data.get(0) and would
        // fail on an empty list.
        initData();
        selectedCoinType = DBHelper.getLastCoin2();
        selectedHashPower = DBHelper.getLastRate();
        // The stored unit index maps to the exponent: for example, index 2 gives 10^6, so an entry
        // of 5 counts as 5,000,000 hashes per second; any index above 2 gives 9.
        switch (DBHelper.getLastRate()) {
            case 0:
                selectedHashPower = 0;
                break;
            case 1:
                selectedHashPower = 3;
                break;
            case 2:
                selectedHashPower = 6;
                break;
            default:
                selectedHashPower = 9;
                break;
        }
        getRewards();

    }

    /**
     * Exposes the subject only as an Observable for the debounce chain below.
     */
    private Observable<Integer> getHashSubject() {
        return hashChanged;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hash_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        etHash = (EditText) view.findViewById(R.id.etHash);
        // The saved text is restored before the TextWatcher is added further down, so restoring it
        // does not trigger a recalculation.
        etHash.setText(DBHelper.getLastHash());
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        llMenu1 = (LinearLayout) view.findViewById(R.id.llMenu1);
        llMenu2 = (LinearLayout) view.findViewById(R.id.llMenu2);
        tvCurRate = (TextView) view.findViewById(R.id.tvCurRate);
        tvCuName = (TextView) view.findViewById(R.id.tvCuName);
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        ivArrow1 = (ImageView) view.findViewById(R.id.ivArrow1);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recycler.setNestedScrollingEnabled(false);
        // The stored currency index picks the label; it must stay within the four names entries.
        tvCuName.setText(names.get(selectedCoinType));
        llMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow stays flipped while the popup is open; item clicks and taps on the
                // backdrop set it back to 0.
                ivArrow.setRotation(180);
                int[] loc = new int[2];
                // The label's on-screen position is the anchor that show uses to place the popup
                // list.
                tvCurRate.getLocationOnScreen(loc);
                show(loc, rates);
            }
        });
        llMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivArrow1.setRotation(180);
                int[] loc = new int[2];
                tvCuName.getLocationOnScreen(loc);
                show(loc, names);
            }
        });

        initMenu(view);
        etHash.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hashChanged.onNext(0);
            }
        });

        // Debouncing turns a burst of keystrokes into one recalculation 350 ms after the last one;
        // results arrive on the main thread because recalculateValue reads etHash.
        hashDisposable = getHashSubject().debounce(350, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Integer>() {
            @Override
            public void onNext(@NonNull Integer integer) {
                recalculateValue();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                e.printStackTrace();

            }

            @Override
            public void onComplete() {

            }
        });

        etHash.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default Done handling continue after the keyboard is
                // hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v);
                }
                return false;
            }
        });
        // The spinner stays visible until initRecycler runs or the rewards request fails.
        showLoading(true);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The debounce subscription is tied to the view, so it ends here; it is created again in
        // onViewCreated.
        hashDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new socket connection is opened on every resume; onPause closes it.
        createSocket();
        // A rewards request cancelled by onPause is made again.
        if (disposable != null && disposable.isDisposed()) {
            getRewards();
        }
    }

    /**
     * Cancels the rewards request if it is still pending, and closes the socket.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // The socket is the one createSocket set in onResume.
        socket.cancel();
    }

    /**
     * One popup list serves both menus; show swaps in the adapter for whichever menu was tapped.
     */
    private void initMenu(View v) {
        menu = (RelativeLayout) v.findViewById(R.id.menu);
        menu.setOnClickListener(null);
        lvList = (ListView) menu.findViewById(R.id.lvList);
        lvList.setFocusable(false);
        ViewCompat.setElevation(lvList, 10f);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ivArrow.setRotation(0);
                ivArrow1.setRotation(0);
                // The tapped title decides which menu was open, and i is its position within that
                // menu's list.
                String title = lvList.getAdapter().getItem(i).toString();
                if (isHashRate(title)) {
                    // The stored index is what onCreate maps back to an exponent on the next
                    // launch.
                    DBHelper.setLastRate(i);
                    switch (i) {
                        case 0:
                            selectedHashPower = 0;
                            break;
                        case 1:
                            selectedHashPower = 3;
                            break;
                        case 2:
                            selectedHashPower = 6;
                            break;
                        default:
                            selectedHashPower = 9;
                            break;
                    }
                    tvCurRate.setText(title);
                } else {
                    DBHelper.setLastCoin2(i);
                    selectedCoinType = i;
                    tvCuName.setText(title);
                }
                // A menu choice recalculates at once, bypassing the debounce on the text field.
                recalculateValue();
                menu.setVisibility(View.INVISIBLE);
            }
        });
        // The unit label comes from the stored index, the same one onCreate turned into
        // selectedHashPower.
        tvCurRate.setText(rates.get(DBHelper.getLastRate()));
        menu.setVisibility(View.INVISIBLE);
    }

    /**
     * Depends on the rates labels containing "/s" and the names labels not containing it.
     */
    private boolean isHashRate(String text) {
        return text.contains("/s");
    }

    /**
     * Places the list at the anchor's x and at the anchor's y plus 50 px minus 112 dp; for
     * example, y = 800 at density 2 gives a top margin of 800 + 50 - 224 = 626.
     */
    private void show(int[] loc, List<String> data) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
        lp.setMargins(loc[0], loc[1] + 50 - Utils.convertDpToPixel(112, getActivity()), 0, 0);
        lvList.setAdapter(new PopupListAdapter(data, getActivity()));
        lvList.setLayoutParams(lp);
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(menuClick);
    }

    /**
     * Tapping the backdrop closes the popup without changing any choice.
     */
    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ivArrow.setRotation(0);
            ivArrow1.setRotation(0);
            menu.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Opens the price feed with 10-second read and write timeouts; the host comes from the
     * "miner.feed" system property, or the built-in address if it is not set, with "/" appended.
     */
    private void createSocket() {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        Request request = new Request.Builder().url(System.getProperty("miner.feed", "wss://cwsa.valvomex.com") + "/").build();
        this.socket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // After connecting, the listener subscribes to prices with "sub" and asks the
                // definitions channel for "index".
                webSocket.send(subscribeToChannel(CHANNEL_PRICES, true));
                webSocket.send(subscribeToChannel(CHANNEL_DEFS, "index"));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                JSONArray response = null;
                try {
                    response = new JSONArray(text);
                    int channel = response.getInt(0);
                    if (channel == CHANNEL_PRICES) {
                        Utils.parsePrices(data, response.getJSONObject(1));
                    } else if (channel == CHANNEL_DEFS) {
                        Utils.parseDefs(data, response.getJSONObject(1));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The listener does not run on the main thread, so initRecycler, which touches
                // views, is posted to the main looper.
                if (isDataLoaded()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initRecycler();
                        }
                    });
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
            }
        });


    }

    /**
     * Runs each time data becomes complete, from either the socket or the rewards request, so it
     * must work on repeated calls.
     */
    private void initRecycler() {
        showLoading(false);
        int pos = -1;
        // Only the first "xmo" row missing difficulty, fee, precision or reward is removed; for
        // example, if it lacks a fee, the list goes from 9 rows to 8.
        for (int i = 0; i < data.size(); i++) {
            RatesModel model = data.get(i);
            if (model.getCode().equals("xmo")) {
                if (model.getDifficulty() == null || model.getFee() == null || model.getPrecision() == null || model.getReward() == null) {
                    pos = i;
                    break;
                }
            }
        }
        if (pos != -1) {
            data.remove(pos);
        }
        // The first call creates and attaches the adapter; later calls only notify it. Both
        // branches recalculate so that the values match the current input.
        if (adapter == null) {
            adapter = new RatesAdapter(data, MinerApplication.getAppContext());
            recycler.setAdapter(adapter);
            recalculateValue();
        } else {
            adapter.notifyDataSetChanged();
            recalculateValue();
        }
    }

    /**
     * Builds messages such as [1,"sub"] or [1,"unsub"].
     */
    private String subscribeToChannel(int channel, boolean subscribe) {
        JSONArray obj = new JSONArray();
        try {
            obj.put(channel);
            obj.put(subscribe ? "sub" : "unsub");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Builds a message with any method string, for example [0,"index"].
     */
    private String subscribeToChannel(int channel, String method) {
        JSONArray obj = new JSONArray();
        try {
            obj.put(channel);
            obj.put(method);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }


    /**
     * Fixes the order of the rows: the first entry, xmr, is the one isDataLoaded checks and the
     * one onBindViewHolder marks with the star.
     */
    private void initData() {
        data.add(new RatesModel("Monero", "xmr"));
        data.add(new RatesModel("Monero original", "xmo"));
        data.add(new RatesModel("Bytecoin", "bcn"));
        data.add(new RatesModel("FantomCoin", "fcn"));
        data.add(new RatesModel("DigitalNote", "xdn"));
        data.add(new RatesModel("Aeon coin", "aeon"));
        data.add(new RatesModel("Ethereum", "eth"));
        data.add(new RatesModel("Ethereum Classic", "etc"));
        data.add(new RatesModel("Litecoin", "ltc"));
    }

    /**
     * Readiness depends only on the first row having a price, precision, fee, difficulty and
     * reward; the other rows may still be incomplete.
     */
    private boolean isDataLoaded() {
        RatesModel item = data.get(0);
        return item.getPrice() != null && item.getPrecision() != null && item.getFee() != null && item.getDifficulty() != null && item.getReward() != null;
    }

    /**
     * The rewards request and the socket messages can arrive in either order. Both check
     * isDataLoaded, so initRecycler may run more than once.
     */
    private void getRewards() {
        // The request runs on the io scheduler and is parsed on the main thread; the disposable is
        // kept so that onPause can cancel it and onResume can start it again.
        disposable = Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return ServerApi.getRewards();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<JSONObject>() {
            @Override
            public void onNext(@NonNull JSONObject jsonObject) {
                Utils.parseRewards(data, jsonObject);
                if (isDataLoaded()) {
                    initRecycler();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                e.printStackTrace();
                // On failure the spinner is hidden even though no list has been shown.
                showLoading(false);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Shares the fragment's data list, so removals and value updates appear after
     * notifyDataSetChanged.
     */
    class RatesAdapter extends RecyclerView.Adapter<RatesAdapter.MyHolder> {
        private List<RatesModel> data;
        private LayoutInflater inflater;

        public RatesAdapter(List<RatesModel> data, Context context) {
            this.data = data;
            // With a null context the inflater stays null, and creating a holder would then fail.
            if (context != null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_hash_rate, parent, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            RatesModel item = data.get(position);
            try {
                // Missing values are shown as 0.0 rather than left blank.
                Double hour = item.getHour() == null ? 0.0 : item.getHour().doubleValue();
                Double day = item.getDay() == null ? 0.0 : item.getDay().doubleValue();
                Double week = item.getWeek() == null ? 0.0 : item.getWeek().doubleValue();
                // Rows with code "mcn" show N/A unless the first currency entry (index 0) is
                // selected.
                if (item.getCode().equals("mcn") && selectedCoinType != 0) {
                    holder.tvHour.setText("N/A");
                    holder.tvDay.setText("N/A");
                    holder.tvWeek.setText("N/A");
                } else {
                    holder.tvHour.setText(getSizeSpan(Utils.doubleToString(hour)));
                    holder.tvDay.setText(getSizeSpan(Utils.doubleToString(day)));
                    holder.tvWeek.setText(getSizeSpan(Utils.doubleToString(week)));
                }
                // For example, the label "Monero (XMR)".
                holder.tvName.setText(item.getName() + " (" + item.getCode().toUpperCase()+")");
                // Only the xmr row shows the star.
                if (item.getCode().equals("xmr")) {
                    holder.star.setVisibility(View.VISIBLE);
                } else {
                    holder.star.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Enlarges the part before the first '.' to 1.5 times its size; for example, in "12.345"
         * the "12" is drawn larger.
         */
        private Spannable getSizeSpan(String price) {
            Spannable span = new SpannableString(price);
            if (price.length() > 0) {
                span.setSpan(new RelativeSizeSpan(1.5f), 0, price.indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return span;
        }


        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView tvHour;
            TextView tvDay;
            TextView tvWeek;
            TextView tvName;
            ImageView star;

            public MyHolder(View v) {
                super(v);
                tvHour = (TextView) v.findViewById(R.id.tv1);
                tvDay = (TextView) v.findViewById(R.id.tv2);
                tvWeek = (TextView) v.findViewById(R.id.tv3);
                tvName = (TextView) v.findViewById(R.id.tvName);
                star = (ImageView) v.findViewById(R.id.star);
            }
        }
    }

    /**
     * Cancels any calculation still running, so only the latest input produces a result.
     */
    private void recalculateValue() {
        if (calculationDisposable != null && !calculationDisposable.isDisposed()) {
            calculationDisposable.dispose();
        }
        // The input is read here, on the main thread.
        final String input = etHash.getText().toString();
        calculationDisposable = Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                try {
                    // Empty input counts as "0", and that value is saved before parsing, so text
                    // that cannot be parsed is still stored as the last hash.
                    String s = input.isEmpty() ? "0" : input;
                    DBHelper.setLastHash(s);
                    Double hash = Double.valueOf(s);
                    // Converts the rate to hashes per hour: for example, "2" with power 3 gives 2
                    // × 3600 × 1000 = 7,200,000.
                    Double v = hash * 3600 * Math.pow(10, selectedHashPower);
                    Utils.calculateReward(v, data, selectedCoinType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The call always returns 1, even after a caught parse error, so the adapter is
                // refreshed in every case.
                return 1;
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(@NonNull Integer integer) {
                        // Before the first initRecycler there is no adapter, so the results stay
                        // in data until it is created.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The spinner overlay is shown at the end of onViewCreated and hidden by initRecycler or by a
     * failed calculation or rewards request.
     */
    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
