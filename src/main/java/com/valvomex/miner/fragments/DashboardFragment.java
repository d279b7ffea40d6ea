/*
 * Shows the user's per-currency balances, the total balance in BTC, USD or EUR, and a pulsing
 * mining indicator, fed by a socket.io connection and two HTTP calls. Each start connects the
 * socket, and each connect sends an auth message; the first successful auth of a start builds the
 * channel observables. Balance and mining-stats messages are zipped until a non-empty list
 * arrives, then replaced by a combineLatest that also takes prices re-fed every five seconds,
 * alongside a worker-status stream. All results go into one serialized subject whose main-thread
 * observer merges them into the adapter rows, recomputes the header total and applies hash rates
 * plus active cloud contracts to the indicator. onStop disposes the composite and the socket, and
 * onStart creates new ones.
 */
package com.valvomex.miner.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.activities.BaseActivity;
import com.valvomex.miner.activities.HistoryActivity;
import com.valvomex.miner.adapters.DragnDropAdapter;
import com.valvomex.miner.adapters.PopupListAdapter;
import com.valvomex.miner.models.BoardCurrencies;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.models.CloudContract;
import com.valvomex.miner.models.ContractsResponse;
import com.valvomex.miner.models.CurrencyHashRate;
import com.valvomex.miner.models.TooltipResult;
import com.valvomex.miner.utils.RxUtils;
import com.valvomex.miner.utils.Utils;
import com.valvomex.miner.views.EasyDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DashboardFragment extends BaseFragment {

    private static final String A_USER_BALANCE = "channel:user.balance";
    private static final String A_MINING_STATUSES = "channel:mining.stats.changes";
    private static final String A_AUTH = "auth";
    private static final String A_PRICES = "cc.prices";
    private static final String A_USER_PROFILE = "channel:user.profile";
    /**
     * Read once when the class loads, from a system property with a fallback host; the socket path
     * is appended here and also set again as the path option in createSocket.
     */
    private static final String SOCKET_URL = System.getProperty("miner.dashboard", "https://dashboard.example") + "/sioweb";
    private static final String A_WORKERS_STATUSES = "workers.statuses";

    /**
     * Guards initialEvents so that it runs at most once between onStart and onStop, even though
     * authUser runs again on every reconnect.
     */
    private boolean eventsSubscribed = false;
    private Socket socket;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerViewDragDropManager dragMgr;
    private DragnDropAdapter adapter;
    private View icMiningActive;
    private CompositeDisposable subscription;
    private TextView tvCuName;
    private TextView tvCurBalance;
    private TextView tvCurBalance1;
    /**
     * Screen height in pixels, taken in onViewCreated; the tooltip layout listener compares
     * against it to decide whether to open above or below the tapped view.
     */
    private int height = 0;
    /**
     * 0 selects BTC, 1 USD, 2 EUR, and any other value falls back to BTC in changeBalanceType; it
     * is read from and written back to DBHelper so the choice survives restarts.
     */
    private int balanceType = 0;
    /**
     * Set once a balance message longer than three characters arrives in the zip stage; until then
     * the options menu shows a wait toast instead of opening the history screen.
     */
    private boolean balanceLoaded = false;
    private EasyDialog tooltip;
    /**
     * These three profile flags are filled from the user-profile channel and only passed on as
     * extras to the history screen.
     */
    private boolean totp = false;
    private boolean emailVerif = false;
    private boolean verified = false;
    /**
     * Holds only contracts that are active and have non-zero total earnings, after the filter in
     * getContracts; it stays null until that call succeeds, and checkCloudContracts then adds
     * nothing.
     */
    private ContractsResponse cloudContracts = null;

    /**
     * Last price JSON as text; while it is empty the five-second timer emits nothing, so the
     * combined stream in subscribeEvents cannot fire.
     */
    private String pricesString = "";

    /**
     * Sum of balanceB over all rows, in BTC, recomputed on every balance update; the USD and EUR
     * header values are this multiplied by the rates below.
     */
    private BigDecimal acFullBalance;
    /**
     * Both rates come from the "btc" entry of the latest balance update and keep their old values
     * when that entry is missing.
     */
    private BigDecimal btcToUsd;
    private BigDecimal btcToEur;
    /**
     * Single funnel for UI updates: a BoardCurrencies from the balance streams or an ArrayList of
     * hash rates from the worker stream, delivered in order on the main thread.
     */
    private Subject<Object> event;
    private Gson gson;
    private RelativeLayout rlLoading;
    private ImageView ivArrow;
    private PopupMenu menu;
    private PopupWindow balanceTypeMenu;

    private Observable<String> balanceObs;
    private Observable<String> statsObs;
    private Observable<String> workersObs;
    /**
     * Declared as Observable but created as a PublishSubject in initialEvents and pushed to by the
     * five-second timer, which casts it back.
     */
    private Observable<String> pricesObs;

    private ValueAnimator animatorMining;
    private int colorActive;
    private int colorInActive;

    /**
     * Minimum amounts per currency, inserted as text into the tooltip; names use the row codes
     * "mro" and "duck", which replaceNameCodes maps to the display codes.
     */
    public static final List<MyCurrencyTooltip> minUnconfB = new ArrayList<MyCurrencyTooltip>() {{
        add(new MyCurrencyTooltip("bcn", "20"));
        add(new MyCurrencyTooltip("mro", "0.005"));
        add(new MyCurrencyTooltip("xmo", "0.005"));
        add(new MyCurrencyTooltip("fcn", "1"));
        add(new MyCurrencyTooltip("duck", "1"));
        add(new MyCurrencyTooltip("aeon", "0.005"));
        add(new MyCurrencyTooltip("ltc", "0.0001"));
        add(new MyCurrencyTooltip("btc", "0.0001"));
        add(new MyCurrencyTooltip("btg", "0.001"));
        add(new MyCurrencyTooltip("eth", "0.000001"));
        add(new MyCurrencyTooltip("etc", "0.000001"));
        add(new MyCurrencyTooltip("zec", "0.001"));
    }};

    public DashboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        balanceType = DBHelper.getBalanceType();
        acFullBalance = new BigDecimal(0);
        btcToUsd = new BigDecimal(0);
        btcToEur = new BigDecimal(0);
        gson = new Gson();

        // Alpha pulses from 0.3 to 1 and back every 1.2 seconds with no end, until stopAnimMining
        // cancels it.
        animatorMining = ValueAnimator.ofFloat(0.3f,1);
        animatorMining.setDuration(1200);
        animatorMining.setRepeatCount(ValueAnimator.INFINITE);
        animatorMining.setRepeatMode(ValueAnimator.REVERSE);
        animatorMining.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // icMiningActive is only assigned in onViewCreated; the animator is started only
                // from processCloudContracts, which itself needs the adapter built there.
                icMiningActive.setAlpha((float)animation.getAnimatedValue());
            }
        });

        subscription = new CompositeDisposable();
        event = PublishSubject.create().toSerialized();
        subscription.add(event
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        Log.d("MIINE","event on next");
                        // Updates that arrive after the fragment is detached are dropped, since
                        // the code below touches views and resources.
                        if (!isAdded()){
                            return;
                        }
                        // adapter is created in onViewCreated; events are only produced by streams
                        // started after that.
                        synchronized (adapter) {
                            // Worker statuses arrive as a list of hash rates and only change the
                            // rates and the indicator; balances are left as they are.
                            if (o instanceof ArrayList) {
                                processCloudContracts((List<CurrencyHashRate>) o);
                            } else if (o instanceof BoardCurrencies) {
                                synchronized (adapter.getData()) {
                                    BoardCurrencies boardCurrencies = (BoardCurrencies) o;
                                    // With rows already present, from the cache or an earlier
                                    // update, values are copied into the existing items so the
                                    // order the user dragged is kept; currencies in the update
                                    // that have no row are not added here.
                                    if (!adapter.getData().isEmpty()) {
                                        List<BoardCurrencyItem> newList = boardCurrencies.getList();
                                        List<BoardCurrencyItem> oldList = adapter.getData();
                                        for (BoardCurrencyItem item : newList) {
                                            int pos = Utils.getCurrencyPosition(oldList, item.getName());
                                            if (pos != -1) {
                                                oldList.get(pos).setAccountBalance(item.getAccountBalance());
                                                // A share count of -1 in the update leaves the
                                                // stored count unchanged, so a message lacking one
                                                // of the two counts does not wipe it.
                                                if (item.getShares().getBadShares() != -1) {
                                                    oldList.get(pos).getShares().setBadShares(item.getShares().getBadShares());
                                                }
                                                if (item.getShares().getGoodShares() != -1) {
                                                    oldList.get(pos).getShares().setGoodShares(item.getShares().getGoodShares());
                                                }

                                                oldList.get(pos).setTotalMined(item.getTotalMined());
                                                oldList.get(pos).setBalanceB(item.getBalanceB());
                                                oldList.get(pos).setBtcToUsd(item.getBtcToUsd());
                                                oldList.get(pos).setBtcToEur(item.getBtcToEur());
                                                oldList.get(pos).setUnconfBalance(item.getUnconfBalance());
                                            }
                                        }
                                        // Summed over the existing rows, so a row absent from this
                                        // update still counts with its previous balanceB.
                                        BigDecimal total = new BigDecimal(0);
                                        for (BoardCurrencyItem i : oldList) {
                                            total = total.add(i.getBalanceB());
                                        }
                                        Log.d("MIINE", "oldlist size - " + oldList.size());
                                        Log.d("MIINE", "balance full btc - " + total.toString());
                                        acFullBalance = total;
                                        int pos = Utils.getCurrencyPosition(boardCurrencies.getList(), "usd");
                                        if (pos != -1) {
                                            boardCurrencies.getList().remove(pos);
                                        }
                                        // The rates come from the incoming list, not the rows; for
                                        // example balanceB 0.5 on the btc entry and btcToUsd 40000
                                        // gives a USD header of 20000.
                                        pos = Utils.getCurrencyPosition(boardCurrencies.getList(), "btc");
                                        if (pos != -1) {
                                            btcToUsd = boardCurrencies.getList().get(pos).getBtcToUsd();
                                            btcToEur = boardCurrencies.getList().get(pos).getBtcToEur();
                                        }

                                        // Re-renders the header with the current type so the new
                                        // total and rates show at once; it also writes the type
                                        // back to DBHelper.
                                        changeBalanceType(balanceType);
                                        adapter.changeData(oldList);
                                    } else {
                                        BigDecimal total = new BigDecimal(0);
                                        for (BoardCurrencyItem i : boardCurrencies.getList()) {
                                            total = total.add(i.getBalanceB());
                                        }
                                        Log.d("MIINE", "newlist size - " + boardCurrencies.getList().size());
                                        Log.d("MIINE", "balance full btc - " + total.toString());
                                        acFullBalance = total;
                                        // The "usd" entry is taken out before this list becomes
                                        // the adapter data, so it gets no row, but its balanceB
                                        // was already added to the total above.
                                        int pos = Utils.getCurrencyPosition(boardCurrencies.getList(), "usd");
                                        if (pos != -1) {
                                            boardCurrencies.getList().remove(pos);
                                        }
                                        pos = Utils.getCurrencyPosition(boardCurrencies.getList(), "btc");
                                        if (pos != -1) {
                                            btcToUsd = boardCurrencies.getList().get(pos).getBtcToUsd();
                                            btcToEur = boardCurrencies.getList().get(pos).getBtcToEur();
                                        }
                                        changeBalanceType(balanceType);

                                        adapter.changeData(boardCurrencies.getList());
                                    }
                                }
                                // An empty list makes processCloudContracts add only the
                                // cloud-contract rates, so rows just rebuilt from a balance update
                                // get their contract hash rates back.
                                processCloudContracts(new ArrayList<>());
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Applies hash rates to the rows with matching names. Rates for currencies that have no row
     * are ignored. The indicator shows mining if any matched rate has a non-zero miner count; with
     * no rate at all (a balance update and no contracts) it keeps what the last statuses showed.
     */
    private void processCloudContracts(List<CurrencyHashRate> rates){
            // The contract entries are added to the given list first, so the emptiness check below
            // sees them; only with no worker rates and no contracts does it just refresh the rows.
            List<BoardCurrencyItem> rows = adapter.getData();
            boolean mining = false;
            checkCloudContracts(rates);
            if (rates.isEmpty()) {
                adapter.changeData(rows);
                return;
            }
            for (CurrencyHashRate rate:rates){
                // Rows are found by name, and each matched rate object is stored on the row; for
                // example a worker rate for btc with 0 miners plus one btc contract of hash rate 5
                // becomes 1 miner and hash rate +5, which turns the indicator on.
                int pos = Utils.getRatePos(rows,rate.getName());
                if (pos != -1){
                    if (rate.getMinersCount() == 0){
                        // A zero miner count is stored on the row as -1 and does not set the
                        // mining flag.
                        rate.setMinersCount(-1);
                    }else {
                        mining = true;
                    }
                    rows.get(pos).setRate(rate);
                }
            }
            // Only rates that matched a row can turn the indicator on; the colour and the
            // animation are both switched from the same flag.
            icMiningActive.setBackgroundColor(mining? colorActive : colorInActive);

            if (mining){
                startAnimMining();
            } else {
                stopAnimMining();
            }
            adapter.changeData(rows);
    }

    private void checkCloudContracts(List<CurrencyHashRate> list){
        if (cloudContracts != null) {
            for (CloudContract contract : cloudContracts.getData()) {
                // Contract codes are lowercased and mapped from "xmr" to "mro" and "xdn" to
                // "duck", the names the rows and hash rates use, the reverse of replaceNameCodes.
                String name = contract.getCc().toLowerCase().replace("xmr", "mro").replace("xdn", "duck");
                int pos = Utils.getHashRatePos(list, name);
                if (pos != -1) {
                    // Each contract counts as one miner: a positive count goes up by one, while 0
                    // or -1 becomes 1, and its hash rate is added to the existing one.
                    int i = list.get(pos).getMinersCount() > 0 ? list.get(pos).getMinersCount() + 1 : 1;
                    list.get(pos).setMinersCount(i);
                    list.get(pos).setHashrate(list.get(pos).getHashrate() + contract.getHr());
                } else {
                    // A contract with no worker entry still gets its own rate, so cloud mining
                    // alone can light the indicator.
                    CurrencyHashRate r = new CurrencyHashRate(name);
                    r.setMinersCount(1);
                    r.setHashrate(contract.getHr());
                    list.add(r);
                }
            }
        }
    }

    private void startAnimMining(){
        animatorMining.start();
    }

    private void stopAnimMining(){
        animatorMining.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
    }

    private void showLoading(boolean show){
        rlLoading.setVisibility(show? View.VISIBLE : View.GONE);
    }

    private void initSocket(){
        // The socket is created lazily and reused until destroySocket clears it; connect is only
        // called when it is not already connected.
        if (socket == null){
            createSocket();
        }
        if (!socket.connected()) {
            Log.d("MIINE","try connect");
            socket.connect();
        }
    }

    /**
     * The socket is closed even while it is still connecting or reconnecting, so it does not go on
     * to connect on its own, and set to null, so the next initSocket creates a fresh one.
     */
    private void destroySocket(){
        if (socket != null){
            socket.disconnect();
        }
        socket = null;
    }

    private void createSocket(){
        try{
            IO.Options opt = new IO.Options();
            // forceNew gives this socket its own connection rather than one shared with other
            // sockets for the same host, and up to 1000 reconnection attempts are allowed.
            opt.port = 443;
            opt.secure = true;
            opt.forceNew = true;
            opt.path = "/sioweb";
            opt.reconnectionAttempts = 1000;
            opt.transports = new String[]{"websocket","htmlfile","xhr-polling","jsonp-polling"};
            socket = IO.socket(SOCKET_URL,opt);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Authentication is sent on every connect event, including each reconnect, so
                    // the server sees the token again after any drop.
                    authUser();
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The full display height is used, not the fragment's, as the bound the tooltip position
        // is checked against.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        tvCuName = (TextView) view.findViewById(R.id.tvCuName);
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        // initMenu builds the balance-type popup whose item clicks call changeBalanceType, which
        // writes into tvCuName and the balance views, all found here before any click can reach
        // it.
        initMenu();
        icMiningActive = view.findViewById(R.id.icMiningActive);
        tvCurBalance = (TextView) view.findViewById(R.id.tvCurBalance);
        tvCurBalance1 = (TextView) view.findViewById(R.id.tvCurBalance1);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        rlLoading = (RelativeLayout)view.findViewById(R.id.rlLoading);
        dragMgr = new RecyclerViewDragDropManager();
        // Drag only starts on a long press, so plain swipes still scroll the list.
        dragMgr.setInitiateOnMove(false);
        dragMgr.setInitiateOnLongPress(true);
        dragMgr.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        dragMgr.attachRecyclerView(mRecyclerView);
        // Rows cached by DBHelper are shown at once; the loading overlay stays up only when there
        // is no cached data, until a non-empty update arrives.
        List<BoardCurrencyItem> data = DBHelper.getDashboard();
        if (data.isEmpty()){
            showLoading(true);
        }else {
            showLoading(false);
        }

        adapter = new DragnDropAdapter(data,getActivity());

        // The drag manager needs its wrapped adapter on the RecyclerView; the raw adapter is kept
        // for data access.
        mRecyclerView.setAdapter(dragMgr.createWrappedAdapter(adapter));
        ViewCompat.setElevation(view.findViewById(R.id.llHeader),10);
        ViewCompat.setElevation(rlLoading,11);
        colorActive = ContextCompat.getColor(getContext(),R.color.colorMining);
        colorInActive = ContextCompat.getColor(getContext(),R.color.colorNotMining);

        adapter.getTooltipClick().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TooltipResult>() {
                    @Override
                    public void accept(@NonNull final TooltipResult result) throws Exception {
                        final View custom = LayoutInflater.from(getContext()).inflate(R.layout.item_tooltip,null);
                        TextView tvText = (TextView)custom.findViewById(R.id.tvText);
                        MyCurrencyTooltip item = findTooltip(result.name);
                        if (item != null) {
                            // The placeholders are replaced as literal text, not through
                            // String.format: "%1$" becomes the minimum and "%2$" the uppercased
                            // display code, so "mro" shows as "XMR"; with no entry for the name,
                            // the layout's own text stays.
                            tvText.setText(getBoldTooltip(getString(R.string.tooltipString).replace("%1$",item.min).replace("%2$",replaceNameCodes(item.name).toUpperCase())));
                        }
                        tooltip = new EasyDialog(getActivity()).setLayout(custom).setLocationByAttachedView(result.view).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite)).setMatchParent(false).show();
                        custom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int[] loc = new int[2];
                                result.view.getLocationOnScreen(loc);
                                // Needed space is the tooltip height plus 24dp and 50 pixels; for
                                // example a view at y 1700 with 300 pixels needed on a 1920 screen
                                // gives 2000 > 1920, so the tooltip opens above.
                                int vHeight = custom.getHeight() + (int) Utils.dipToPixels(getContext(), 24) + 50;
                                if (loc[1] + vHeight > height) {
                                    tooltip.setGravity(EasyDialog.GRAVITY_TOP);
                                } else if (loc[1] - vHeight < 0) {
                                    tooltip.setGravity(EasyDialog.GRAVITY_BOTTOM);
                                } else {
                                    tooltip.setGravity(EasyDialog.GRAVITY_BOTTOM);
                                }
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable ex) throws Exception {
                        ex.printStackTrace();
                    }
                });

        ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow stays rotated while the popup is open; the dismiss listener set in
                // initMenu turns it back.
                ivArrow.setRotation(180);
                balanceTypeMenu.showAsDropDown(ivArrow);
            }
        });
        tvCuName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivArrow.setRotation(180);
                balanceTypeMenu.showAsDropDown(ivArrow);
            }
        });
        // Contracts and prices are fetched once each time the view is created, not on every socket
        // update.
        getContracts();
        getCCPrices();
    }

    private String replaceNameCodes(String name){
        // Maps row codes to the codes shown to the user, the reverse of the mapping in
        // checkCloudContracts.
        return name.replace("mro","xmr").replace("duck","xdn");
    }

    private SpannableString getBoldTooltip(String text){
        // Only the text up to the first newline is made bold; with no newline the whole text is
        // bold.
        String firstLine = text.split("\\n")[0];
        SpannableString bold = new SpannableString(text);
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return bold;
    }

    private MyCurrencyTooltip findTooltip(String name){
        for (MyCurrencyTooltip tooltip:minUnconfB){
            if (tooltip.name.equals(name)){
                return tooltip;
            }
        }
        return null;
    }


    private void authUser(){
        if (socket != null && socket.connected()) {
            // The ack's first argument decides the outcome: null, or a JSON object holding an
            // "error" key, logs the user out on the main thread; anything else counts as success.
            socket.emit(A_AUTH, DBHelper.getTokenEnc(), new Ack() {
                @Override
                public void call(Object... args) {
                    Log.d("MIINE","auth");
                    if (args[0] == null){
                        runFromMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity)getActivity()).logout();
                            }
                        });
                    } else {
                        try {
                            // The ack argument is turned back into text and parsed again, so both
                            // a JSON object and a JSON string are accepted; a parse failure is
                            // only logged.
                            JSONObject obj = new JSONObject(args[0].toString());
                            if (obj.has("error")){
                                runFromMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseActivity)getActivity()).logout();
                                    }
                                });
                            } else {
                                // Auth follows every connect, reconnects included. The channel
                                // observables stay on the socket over a reconnect, so they are
                                // started after the first successful auth of each start only.
                                if (!eventsSubscribed) {
                                    eventsSubscribed = true;
                                    initialEvents();
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }).on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("MIINE","connected");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("MIINE","err conn");
                }
            });
        }
    }

    private void initialEvents(){
        // Balance and stats streams come from the socket channels; they are zipped first and later
        // reused by combineLatest in subscribeEvents.
        balanceObs = RxUtils.getDashboardObs(socket,A_USER_BALANCE,true);
        statsObs = RxUtils.getDashboardObs(socket,A_MINING_STATUSES,true);
        workersObs = RxUtils.getDashboardObs(socket,A_WORKERS_STATUSES,false);
        pricesObs = PublishSubject.create();

        // zip pairs the n-th balance message with the n-th stats message, so an update waits until
        // both channels have sent one.
        subscription.add(Observable.zip(balanceObs.observeOn(Schedulers.computation()),statsObs.observeOn(Schedulers.computation()), new BiFunction<String, String, BoardCurrencies>() {
            @Override
            public BoardCurrencies apply(@NonNull String uBalance, @NonNull String statuses) throws Exception {
                    if (uBalance.length() > 3){
                        balanceLoaded = true;
                    }
                // The stats JSON builds the currency list, the balance text is merged into it, and
                // each rate gets its row's name so later name lookups match.
                BoardCurrencies bc = Utils.objToJsonArray(statuses,gson);
                Utils.parseBalanceString(uBalance,bc);
                for (BoardCurrencyItem item:bc.getList()){
                    item.getRate().setName(item.getName());
                }
                return bc;
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<BoardCurrencies>() {
                    @Override
                    public void onNext(@NonNull BoardCurrencies boardCurrencies) {
                        Log.d("MIINE","combine on next");
                        event.onNext(boardCurrencies);
                        // The first non-empty list ends this zip observer and starts the combined
                        // streams; empty lists are still passed on but the zip keeps running.
                        if (!boardCurrencies.getList().isEmpty()){
                            dispose();
                            subscribeEvents();
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

        subscription.add(RxUtils.getDashboardObs(socket,A_USER_PROFILE,false)
                .subscribeOn(Schedulers.io())
                .map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s) throws Exception {
                // Besides returning whether TOTP is on, which is any state other than "disabled",
                // the mapping sets verified and emailVerif as side effects; a missing field gives
                // false for TOTP and may leave the other two unset.
                boolean b;
                try {
                    JSONObject obj = new JSONObject(s);
                    JSONObject totpSettings = obj.getJSONObject("totp");
                    verified = obj.getBoolean("verified");
                    emailVerif = obj.getBoolean("verifyEmailSent");
                    b = !totpSettings.getString("state").equals("disabled");
                }catch (Exception ex){
                    ex.printStackTrace();
                    b = false;
                }
                return b;
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean enabled) {
                        totp = enabled;
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void subscribeEvents(){

        // Tells the server to start sending worker statuses, which workersObs receives.
        socket.emit(A_WORKERS_STATUSES,"subscribe");

        // combineLatest fires only after each of the three sources has sent once; since prices
        // come only from the timer below when pricesString is set, updates start after the price
        // fetch succeeds and then come at least every five seconds.
        subscription.add(Observable.combineLatest(balanceObs.observeOn(Schedulers.computation()),statsObs.observeOn(Schedulers.computation()), pricesObs.observeOn(Schedulers.computation()), new Function3<String, String, String, BoardCurrencies>() {
            @Override
            public BoardCurrencies apply(@NonNull String uBalance,@NonNull String statuses, @NonNull String prices) throws Exception {
                BoardCurrencies bc = Utils.objToJsonArray(statuses,gson);
                Utils.parseBalanceString(uBalance,bc);
                Utils.parsePricesString(prices,bc);
                for (BoardCurrencyItem item:bc.getList()){
                    item.getRate().setName(item.getName());
                }
                return bc;
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<BoardCurrencies>() {
                    @Override
                    public void onNext(@NonNull BoardCurrencies boardCurrencies) {
                        Log.d("MIINE","combine on next");
                        event.onNext(boardCurrencies);
                        showLoading(false);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));



        // Worker-status messages are parsed off the main thread into hash rates and reach the
        // event observer as a list.
        subscription.add(workersObs
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(new Function<String, List<CurrencyHashRate>>() {
                    @Override
                    public List<CurrencyHashRate> apply(@NonNull String s) throws Exception {
                        return Utils.jsonToListHashes(s,gson);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<CurrencyHashRate>>() {
                    @Override
                    public void onNext(@NonNull List<CurrencyHashRate> list) {
                        Log.d("MIINE","states next");
                        event.onNext(list);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

        // The timer re-sends the same stored price text every five seconds, which also re-runs the
        // combine with the latest balance and stats.
        subscription.add(Observable.interval(5, TimeUnit.SECONDS)
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        if (!pricesString.isEmpty()){
                            ((PublishSubject) pricesObs).onNext(pricesString);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void getContracts(){
        subscription.add(Observable.fromCallable(new Callable<ContractsResponse>() {
            @Override
            public ContractsResponse call() {
                // Blocking HTTP call with the stored token, run on the io scheduler set below.
                return ServerApi.getAllContracts(DBHelper.getTokenEnc());
            }
        }).map(new Function<ContractsResponse, ContractsResponse>() {
            @Override
            public ContractsResponse apply(ContractsResponse response) {
                if (response != null) {
                    ListIterator<CloudContract> iterator = response.getData().listIterator();
                    while (iterator.hasNext()) {
                        CloudContract contract = iterator.next();
                        // Only contracts whose status is "active", ignoring case, and whose
                        // totalEarned is non-zero are kept; the continue stops a second remove on
                        // the same element, which the iterator would reject.
                        if (!contract.getStatus().toLowerCase().equals("active")) {
                            iterator.remove();
                            continue;
                        }
                        if (contract.getTotalEarned() == 0){
                            iterator.remove();
                        }
                    }
                }
                return response;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ContractsResponse>() {
                    @Override
                    public void onNext(ContractsResponse contractsResponse) {
                        cloudContracts = contractsResponse;
                        // Passing an empty list applies the new contracts to the rows at once,
                        // without waiting for the next worker-status message.
                        processCloudContracts(new ArrayList<CurrencyHashRate>());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void getCCPrices(){
        subscription.add(Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return ServerApi.getCCPrices();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            // Only the text is kept; the timer in subscribeEvents picks it up on
                            // its next tick.
                            pricesString = jsonObject.toString();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes the channel, timer, profile and worker subscriptions of this start, stopping
        // them before the socket goes away.
        if (subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        // Cleared so the first auth after the next onStart sets up the channel subscriptions
        // again.
        eventsSubscribed = false;
        destroySocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroySocket();
        // Ends the event observer that onCreate subscribed, which no composite holds after onStart.
        event.onComplete();
    }

    @Override
    public void onStart() {
        super.onStart();
        initSocket();
        // A new composite is needed because a disposed one would dispose anything added to it at
        // once; initialEvents adds its subscriptions here after auth.
        subscription = new CompositeDisposable();
        eventsSubscribed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the history screen, passing a copy of the rows and the profile
        // flags, but only after a real balance has arrived.
        if (balanceLoaded){
            startActivity(new Intent(getActivity(), HistoryActivity.class).putExtra("data",new ArrayList<>(adapter.getData())).putExtra("totp",totp).putExtra("emailVerif",emailVerif).putExtra("verified",verified));
        } else {
            Toast.makeText(getActivity(),getContext().getString(R.string.waitBalance),Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeBalanceType(int pos){
        balanceType = pos;
        String name;
        BigDecimal b;
        switch (pos){
            case 0:
                name = "btc".toUpperCase();
                b = acFullBalance;
                break;
            case 1:
                name = "usd".toUpperCase();
                b = acFullBalance.multiply(btcToUsd);
                break;
            case 2:
                name = "eur".toUpperCase();
                b = acFullBalance.multiply(btcToEur);
                break;
            default:
                name = "btc".toUpperCase();
                b = acFullBalance;
                break;
        }
        DBHelper.setBalanceType(pos);
        tvCuName.setText(name);
        // Rounded to eight decimals half-even and written without an exponent, so there is always
        // a fractional part to split; for example 20000 becomes "20000" and ".00000000".
        String balance = b.setScale(8, BigDecimal.ROUND_HALF_EVEN).toPlainString().replace(",",".");
        tvCurBalance.setText(balance.split("\\.")[0]);
        tvCurBalance1.setText("." + balance.split("\\.")[1]);
    }

    private void initMenu(){
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window,null);
        ListView lvList = (ListView)v.findViewById(R.id.lvList);
        List<String> data = new ArrayList<>();
        // The order here must match the cases in changeBalanceType, since the clicked position is
        // passed straight through.
        data.add("btc".toUpperCase());
        data.add("usd".toUpperCase());
        data.add("eur".toUpperCase());
        lvList.setAdapter(new PopupListAdapter(data,getActivity()));
        balanceTypeMenu = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        balanceTypeMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setRotation(0);
            }
        });
        // A background drawable is set along with outside-touchable so that a touch outside the
        // popup dismisses it and runs the dismiss listener.
        balanceTypeMenu.setBackgroundDrawable(new BitmapDrawable());
        balanceTypeMenu.setOutsideTouchable(true);
        balanceTypeMenu.setWidth(convertDpToPixel(70,getActivity()));
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                changeBalanceType(i);
                balanceTypeMenu.dismiss();
            }
        });
    }

    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixels equal dp times densityDpi over 160, truncated; for example 70dp at 480 dpi gives
        // 210.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Pairs a row currency code with its minimum amount, kept as text so it goes into the tooltip
     * exactly as written.
     */
    public static class MyCurrencyTooltip{
        public String name;
        public String min;

        public MyCurrencyTooltip(String name, String min) {
            this.name = name;
            this.min = min;
        }
    }
}
