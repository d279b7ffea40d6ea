/*
 * Shows a list of coin prices. Each row has the latest close, a percent change, a small line
 * chart, and an expandable full chart with 24h, 7-day and 30-day buttons. A popup picker (BTC,
 * USD, EUR) stores its index through DBHelper and switches every row's display currency. On the io
 * scheduler, each coin runs its own chain of current-price requests (BTC, then USD, then EUR). A
 * single month-history chain walks the rows one by one. Every result is written into the shared
 * row list on the main thread, followed by notifyItemChanged. Both disposable groups are recreated
 * per view and disposed in onDetach.
 */
package com.valvomex.miner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.adapters.PopupListAdapter;
import com.valvomex.miner.adapters.WrapContentLinearLayoutManager;
import com.valvomex.miner.models.ChartMarkerItem;
import com.valvomex.miner.models.PricesItem;
import com.valvomex.miner.models.PricesResponse;
import com.valvomex.miner.utils.DayAxisFormatter;
import com.valvomex.miner.utils.Utils;
import com.valvomex.miner.views.MyMarkerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricesFragment extends BaseFragment {

    private RecyclerView recycler;

    /**
     * Row models in the fixed order set by initData. This one list object is used by the adapter,
     * by the request callbacks (found through getCoinPosition) and by the holder click listeners.
     */
    private List<PricesItem> data;
    private PricesAdapter adapter;

    private TextView tvCuName;
    private ListView lvList;
    private LinearLayout llMenu;
    private ImageView ivArrow;
    private RelativeLayout menu;

    /**
     * disposable holds the per-coin current-price chains. monthDisposable holds the month-history
     * chain, which adds its next request from its own onNext.
     */
    private CompositeDisposable disposable, monthDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled by initData in onViewCreated, anew for each view. The adapter and all request
        // chains share this one list.
        data = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prices, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        tvCuName = (TextView) view.findViewById(R.id.tvCuName);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recycler.setNestedScrollingEnabled(false);
        recycler.setFocusable(false);

        // Opening the picker flips the arrow and anchors the popup list to the on-screen position
        // of the currency label.
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivArrow.setRotation(180);
                int[] location = new int[2];
                tvCuName.getLocationOnScreen(location);
                show(location);
            }
        });

        // onCreate runs once per fragment, but this method runs for every new view. Clearing first
        // keeps a recreated view from holding the ten coins twice.
        initMenu(view);
        data.clear();
        initData();

        // The adapter keeps a reference to the same list, so values the callbacks set on items
        // appear after the matching notify call.
        adapter = new PricesAdapter(data, getActivity());

        recycler.setAdapter(adapter);

        // Created before any request is made and disposed in onDetach. The null checks there cover
        // a detach before the view was created. A recreated view first disposes the old chains.
        unsubscribe();
        disposable = new CompositeDisposable();
        monthDisposable = new CompositeDisposable();

        // Index into the BTC/USD/EUR picker list saved by onItemClick. Each row starts out showing
        // that currency.
        int type = DBHelper.getLastCoin();

        // Bitcoin's first quote is in USD and every other coin's first quote is in BTC. Each
        // getPrice chain then asks for the remaining currencies itself.
        for (PricesItem item : data) {
            item.setCurrentPrice(type);
            if (item.getCode().equals("btc")) {
                getPrice(item.getCode(), "usd");
            } else {
                getPrice(item.getCode(), "btc");
            }
        }

        // Month history starts with row 0 only; its callback queues the rest. data is non-empty
        // here because initData has just filled it.
        String code = data.get(0).getCode();

        if (code.equals("btc")) {
            getPricesMonth(code, "usd", 0);
        } else {
            getPricesMonth(code, "btc", 0);
        }
    }

    /**
     * The popup's left margin equals the label's x position. Its top margin is label y + 50 minus
     * Utils.convertDpToPixel(112). For example, with y = 600 and a converted value of 224, the top
     * margin is 426.
     */
    private void show(int[] pos) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lvList.getLayoutParams();

        params.setMargins(pos[0], pos[1] + 50 - Utils.convertDpToPixel(112, getActivity()), 0, 0);

        lvList.setLayoutParams(params);

        menu.setVisibility(View.VISIBLE);

        // The overlay gets its closing listener only while the popup is shown.
        menu.setOnClickListener(menuClick);
    }

    /**
     * Tapping the overlay outside the list only hides the popup and resets the arrow; the stored
     * currency stays as it was.
     */
    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ivArrow.setRotation(0);
            menu.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Binds the popup views, fills the list with the three currency names and shows the saved
     * choice in the label. The popup itself starts hidden.
     */
    private void initMenu(View v) {
        menu = (RelativeLayout) v.findViewById(R.id.menu);
        menu.setOnClickListener(null);
        lvList = (ListView) menu.findViewById(R.id.lvList);
        lvList.setFocusable(false);

        // This local list shadows the field of the same name, so the coin rows are not touched
        // here.
        List<String> data = new ArrayList<>();

        data.add(Utils.BTC.toUpperCase());
        data.add(Utils.USD.toUpperCase());
        data.add(Utils.EUR.toUpperCase());

        lvList.setAdapter(new PopupListAdapter(data, getActivity()));

        ViewCompat.setElevation(lvList, 10);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ivArrow.setRotation(0);
                tvCuName.setText(lvList.getAdapter().getItem(position).toString());
                // The saved value is the list position: 0 for BTC, 1 for USD and 2 for EUR, in the
                // order added above.
                DBHelper.setLastCoin(position);
                menu.setVisibility(View.INVISIBLE);
                PricesAdapter adapter = (PricesAdapter) recycler.getAdapter();
                // No new request is made. Every item is switched to the chosen index and the whole
                // list is rebound.
                adapter.changePriceType(position);
            }
        });

        // A stored index above 2 falls back to 0 (BTC) so getItem stays inside the three entries.
        int pos = DBHelper.getLastCoin();

        if (pos > 2) {
            pos = 0;
        }

        tvCuName.setText(lvList.getAdapter().getItem(pos).toString());
        menu.setVisibility(View.INVISIBLE);
    }

    /**
     * Order matters: row 0 is where the month chain starts, the chain advances by index, and
     * onBindViewHolder hides the row whose code is "btc".
     */
    private void initData() {
        data.add(new PricesItem("Bitcoin", "btc"));
        data.add(new PricesItem("Ethereum", "eth"));
        data.add(new PricesItem("Monero", "xmr"));
        data.add(new PricesItem("Bytecoin", "bcn"));
        data.add(new PricesItem("FantomCoin", "fcn"));
        data.add(new PricesItem("DigitalNote", "xdn"));
        data.add(new PricesItem("Aeon coin", "aeon"));
        data.add(new PricesItem("Ethereum Classic", "etc"));
        data.add(new PricesItem("Zcash", "zec"));
        data.add(new PricesItem("Litecoin", "ltc"));
    }

    /**
     * Fetches the month series for one coin in one currency and stores the trailing window. It
     * then queues the next missing currency for row initialPos, or row initialPos + 1 once all
     * three are present. Requests therefore run one after another, never in parallel.
     */
    private void getPricesMonth(final String coin, final String type, final int initialPos) {
        monthDisposable.add(
                Observable.fromCallable(new Callable<PricesResponse>() {
                    @Override
                    public PricesResponse call() throws Exception {
                        List<Entry> prices = new ArrayList<>();
                        PricesResponse response = new PricesResponse();
                        // Runs on the io scheduler. An exception thrown by this call reaches
                        // onError, and the chain stops there.
                        JSONObject jsonObject = ServerApi.getCoinPricesMonth(coin.toUpperCase(), type.toUpperCase());
                        // A missing "Data" array leaves the list empty without logging. A bad
                        // entry stops parsing, but the entries already read are kept.
                        try {
                            JSONArray array = jsonObject.getJSONArray("Data");
                            try {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    if (i == 0) {
                                        // The first entry sets the base. For example, a first time
                                        // of 1500123 gives an initial time of 1500.
                                        response.setInitialTime(object.getLong("time") / 1000);
                                    }
                                    // x is (time - initialTime*1000)/1000 using long division.
                                    // With base 1500, time 1500123 gives x = 0 and time 1503723
                                    // gives x = 3.
                                    prices.add(new Entry(
                                            (object.getLong("time") - response.getInitialTime() * 1000) / 1000,
                                            (float) object.getDouble("close"),
                                            new ChartMarkerItem(object.getLong("time"), type.toUpperCase())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                        response.setList(prices);
                        return response;
                    }
                }).
                        filter(new Predicate<PricesResponse>() {
                            @Override
                            public boolean test(@NonNull PricesResponse entries) throws Exception {
                                Log.d("MIINE", "size - " + entries.getList().size());
                                return !entries.getList().isEmpty();
                            }
                        }).
                        map(new Function<PricesResponse, PricesResponse>() {
                            @Override
                            public PricesResponse apply(@NonNull PricesResponse pricesResponse) throws Exception {
                                // currentTime is (lastX + initialTime)*1000. For each entry, diff
                                // is (lastX - x)*1000, so an entry is kept when lastX - x <= 2592.
                                // The last entry always qualifies because its diff is 0.
                                long currentTime = ((long) pricesResponse.getList().get(pricesResponse.getList().size() - 1).getX() + pricesResponse.getInitialTime()) * 1000;

                                for (int i = pricesResponse.getList().size() - 1; i >= 0; i--) {
                                    Entry e = pricesResponse.getList().get(i);
                                    long diff = currentTime - ((long) e.getX() + pricesResponse.getInitialTime()) * 1000;
                                    if (diff <= 2592000L) {
                                        // The scan runs from newest to oldest over the whole list,
                                        // so entries are added newest first.
                                        pricesResponse.getListMonth().add(e);
                                    }
                                }

                                // Restores oldest-first order, so index 0 is the oldest kept entry
                                // and the last index is the newest.
                                Collections.reverse(pricesResponse.getListMonth());

                                return pricesResponse;
                            }
                        }).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribeWith(new DisposableObserver<PricesResponse>() {
                            @Override
                            public void onNext(@NonNull PricesResponse resp) {
                                List<Entry> prices = resp.getListMonth();

                                int pos = getCoinPosition(coin);

                                if (pos != -1){
                                    // The change is (1 - first/last)*100. A first value of 100 and
                                    // last of 125 gives 20; 125 then 100 gives -25. A single-entry
                                    // window gives 0.
                                    float changedMonth = (1 - (prices.get(0).getY() / prices.get(prices.size() - 1).getY())) * 100;

                                    data.get(pos).setChangedMoth(changedMonth);

                                    if (type.equals("btc")) {
                                        setPricesMonth(pos, resp, "btc");
                                    } else {
                                        if (type.equals("usd")) {
                                            setPricesMonth(pos, resp, "usd");
                                        } else {
                                            setPricesMonth(pos, resp, "eur");
                                        }
                                    }

                                    // Refreshes only this row. The item object was already updated
                                    // in place.
                                    adapter.notifyItemChanged(pos);
                                }

                                // For the Bitcoin row, the BTC check is skipped. Trace for "eth"
                                // at row 1: BTC arrives, then USD is requested, then EUR; after
                                // that row 2 is requested, in BTC unless its code is "btc".
                                boolean hasBtcMonth = !data.get(initialPos).getPricesBtcMonth().isEmpty();
                                if (coin.equals("btc")) {
                                    hasBtcMonth = true;
                                }
                                if (!hasBtcMonth) {
                                    getPricesMonth(data.get(initialPos).getCode(), "btc", initialPos);
                                } else {
                                    boolean hasUsdMonth = !data.get(initialPos).getPricesUsdMonth().isEmpty();
                                    if (!hasUsdMonth) {
                                        getPricesMonth(data.get(initialPos).getCode(), "usd", initialPos);
                                    } else {
                                        boolean hasEurMonth = !data.get(initialPos).getPricesEurMonth().isEmpty();
                                        if (!hasEurMonth) {
                                            getPricesMonth(data.get(initialPos).getCode(), "eur", initialPos);
                                        } else {
                                            // On the last row the chain ends without another
                                            // request.
                                            if (initialPos < data.size() - 1) {
                                                int newPos = initialPos + 1;
                                                if (!data.get(newPos).getCode().equals("btc")) {
                                                    getPricesMonth(data.get(newPos).getCode(), "btc", newPos);
                                                } else {
                                                    getPricesMonth(data.get(newPos).getCode(), "usd", newPos);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // An error ends that chain: no later currency or row is requested.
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
     * Fetches one coin's series in one currency, stores the full list, the day window and the
     * price texts, and then requests the next currency. The order is BTC, USD, EUR; EUR ends the
     * chain.
     */
    private void getPrice(final String coin, final String type) {
        disposable.add(
                Observable.fromCallable(new Callable<PricesResponse>() {
                    @Override
                    public PricesResponse call() throws Exception {
                        List<Entry> prices = new ArrayList<>();
                        PricesResponse response = new PricesResponse();
                        JSONObject jsonObject = ServerApi.getCoinPrices(coin.toUpperCase(), type.toUpperCase());
                        try {
                            JSONArray array = jsonObject.getJSONArray("Data");
                            try {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    if (i == 0) {
                                        response.setInitialTime(object.getLong("time") / 1000);
                                    }
                                    prices.add(new Entry(
                                            (object.getLong("time") - response.getInitialTime() * 1000) / 1000,
                                            (float) object.getDouble("close"),
                                            new ChartMarkerItem(object.getLong("time"), type.toUpperCase())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                        }
                        response.setList(prices);
                        return response;
                    }
                }).
                        filter(new Predicate<PricesResponse>() {
                            @Override
                            public boolean test(@NonNull PricesResponse entries) throws Exception {
                                return !entries.getList().isEmpty();
                            }
                        }).
                        map(new Function<PricesResponse, PricesResponse>() {
                            @Override
                            public PricesResponse apply(@NonNull PricesResponse pricesResponse) throws Exception {
                                long currentTime = ((long) pricesResponse.getList().get(pricesResponse.getList().size() - 1).getX() + pricesResponse.getInitialTime()) * 1000;

                                for (int i = pricesResponse.getList().size() - 1; i >= 0; i--) {
                                    Entry e = pricesResponse.getList().get(i);
                                    long diff = currentTime - ((long) e.getX() + pricesResponse.getInitialTime()) * 1000;
                                    // Same arithmetic as the month window. An entry is kept when
                                    // (lastX - x)*1000 <= 86400, which means lastX - x <= 86.
                                    if (diff <= 86400) {
                                        pricesResponse.getListDay().add(e);
                                    }
                                }

                                Collections.reverse(pricesResponse.getListDay());

                                return pricesResponse;
                            }
                        }).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribeWith(new DisposableObserver<PricesResponse>() {
                            @Override
                            public void onNext(@NonNull PricesResponse resp) {
                                List<Entry> prices = resp.getList();
                                List<Entry> pricesDay = resp.getListDay();

                                int pos = getCoinPosition(coin);

                                if (pos != -1){
                                    // changed uses the whole series and changedDay uses only the
                                    // day window. Both follow the (1 - first/last)*100 rule.
                                    float changed = (1 - (prices.get(0).getY() / prices.get(prices.size() - 1).getY())) * 100;
                                    float changedDay = (1 - (pricesDay.get(0).getY() / pricesDay.get(pricesDay.size() - 1).getY())) * 100;

                                    data.get(pos).setChanged(changed);
                                    data.get(pos).setChangedDay(changedDay);

                                    // A follow-up is requested only from here. An empty (filtered)
                                    // or failed response leaves the later currencies of that coin
                                    // unfetched.
                                    if (type.equals("btc")) {
                                        setPrices(pos, resp, "btc");
                                        getPrice(coin, "usd");
                                    } else {
                                        if (type.equals("usd")) {
                                            setPrices(pos, resp, "usd");
                                            getPrice(coin, "eur");
                                        } else {
                                            setPrices(pos, resp, "eur");
                                        }
                                    }

                                    adapter.notifyItemChanged(pos);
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
     * Called from onNext on the main thread. The displayed price is the last close, formatted by
     * Utils.doubleToString. Any type other than "btc" or "usd" is stored as EUR.
     */
    private synchronized void setPrices(int pos, PricesResponse resp, String type) {
        List<Entry> prices = resp.getList();
        List<Entry> pricesDay = resp.getListDay();

        if (type.equals("btc")) {
            data.get(pos).setPriceBtc(Utils.doubleToString(Double.valueOf(prices.get(prices.size() - 1).getY()), 1, 6));
            data.get(pos).setPricesBtc(prices);

            data.get(pos).setPricesBtcDay(pricesDay);

            // Each currency writes the same field, so the item keeps the initial time of whichever
            // response arrived last.
            data.get(pos).setInitialTimeStamp(resp.getInitialTime());
        } else {
            if (type.equals("usd")) {
                data.get(pos).setPriceUsd(Utils.doubleToString(Double.valueOf(prices.get(prices.size() - 1).getY()), 1, 6));
                data.get(pos).setPricesUsd(prices);

                data.get(pos).setPricesUsdDay(pricesDay);

                data.get(pos).setInitialTimeStamp(resp.getInitialTime());
            } else {
                data.get(pos).setPriceEur(Utils.doubleToString(Double.valueOf(prices.get(prices.size() - 1).getY()), 1, 6));
                data.get(pos).setPricesEur(prices);

                data.get(pos).setPricesEurDay(pricesDay);

                data.get(pos).setInitialTimeStamp(resp.getInitialTime());
            }
        }
    }

    /**
     * Stores the month window only. The month change value is set by the caller before this runs.
     */
    private synchronized void setPricesMonth(int pos, PricesResponse resp, String type) {

        List<Entry> prices = resp.getListMonth();

        if (type.equals("btc")) {
            data.get(pos).setPricesBtcMonth(prices);
        } else {
            if (type.equals("usd")) {
                data.get(pos).setPricesUsdMonth(prices);
            } else {
                data.get(pos).setPricesEurMonth(prices);
            }
        }
    }

    /**
     * Returns the first row whose code equals the lower-cased argument, or -1 when there is none.
     */
    private synchronized int getCoinPosition(String code) {
        int pos = -1;

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCode().equals(code.toLowerCase())) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Stops every request chain still running. Their callbacks hold references to this fragment's
     * list and adapter.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unsubscribe();
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later. That is why
     * onViewCreated creates new groups before issuing requests.
     */
    private void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        if (monthDisposable != null && !monthDisposable.isDisposed()) monthDisposable.dispose();
    }

    /**
     * Renders each PricesItem as a card with a brief chart and a full chart. Per-row UI state such
     * as opened, period and animated is kept on the items, so recycled holders can be rebuilt from
     * them.
     */
    private class PricesAdapter extends RecyclerView.Adapter<PricesAdapter.MyHolder> {

        private List<PricesItem> data;
        private LayoutInflater inflater;
        private int colorLess, colorMore;

        public PricesAdapter(List<PricesItem> data, Context context) {
            this.data = data;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            colorLess = ContextCompat.getColor(context, R.color.colorChanges);
            colorMore = ContextCompat.getColor(context, R.color.colorChanges2);
        }

        /**
         * Sets the same currency index on every item and rebinds all rows.
         */
        public void changePriceType(int type) {
            for (PricesItem item : data) {
                item.setCurrentPrice(type);
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_prices, parent, false));
        }

        /**
         * Rebuilds all row UI from the item, because a recycled holder may still show another
         * row's state.
         */
        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            PricesItem item = data.get(position);

            // Week is checked first. The buttons never set week and month together; both false
            // means the 24h view.
            if (item.isUseWeekValues()) {
                holder.tv2.setText(MinerApplication.getAppContext().getString(R.string.last7));
                holder.btn24.setBackgroundResource(R.drawable.round_btn_gray);
                holder.btn7.setBackgroundResource(R.drawable.round_btn_green);
                holder.btn30.setBackgroundResource(R.drawable.round_btn_gray);
            } else {
                if (item.isUseMonthValues()) {
                    holder.tv2.setText(MinerApplication.getAppContext().getString(R.string.lastMonth));
                    holder.btn24.setBackgroundResource(R.drawable.round_btn_gray);
                    holder.btn7.setBackgroundResource(R.drawable.round_btn_gray);
                    holder.btn30.setBackgroundResource(R.drawable.round_btn_green);
                } else {
                    holder.tv2.setText(MinerApplication.getAppContext().getString(R.string.last24));
                    holder.btn24.setBackgroundResource(R.drawable.round_btn_green);
                    holder.btn7.setBackgroundResource(R.drawable.round_btn_gray);
                    holder.btn30.setBackgroundResource(R.drawable.round_btn_gray);
                }
            }

            // Restores the expanded or collapsed state that the holder's click listener saved on
            // the item.
            if (item.isOpened()) {
                holder.ivArrow.setRotation(180);
                holder.fullContent.setVisibility(View.VISIBLE);
                holder.fullContent.setAlpha(1);
                holder.briefContent.setVisibility(View.GONE);
            } else {
                holder.ivArrow.setRotation(0);
                holder.fullContent.setVisibility(View.GONE);
                holder.briefContent.setVisibility(View.VISIBLE);
                holder.fullContent.setAlpha(0);
            }

            holder.tvName.setText(item.getName() + " (" + item.getCode().toUpperCase() + ")");

            // Replaces any chart data a recycled holder still carries before this item's series is
            // applied.
            holder.chart.setData(new LineData());

            // getSizeSpan enlarges the integer part, and the same styled text is used in both the
            // brief and full views.
            holder.tvPrice.setText(getSizeSpan(item.getPrice()));
            holder.tvPrice2.setText(getSizeSpan(item.getPrice()));

            double changed = item.getChanged();

            String ch = Utils.doubleToString(changed, 1, 2);

            // Only a positive change gets a "+" and colorMore. Zero and negative values use
            // colorLess with no sign added.
            if (changed > 0) {
                holder.tvPercent.setTextColor(colorMore);
                ch = "+" + ch + "%";
            } else {
                holder.tvPercent.setTextColor(colorLess);
                ch = ch + "%";
            }

            holder.tvPercent.setText(ch);

            if (!item.getPrices().isEmpty()) {
                if (holder.chart.getData() != null && holder.chart.getData().getDataSetCount() > 0) {
                    LineDataSet lineDataSet =
                            (LineDataSet) holder.chart.getData().
                                    getDataSetByIndex(0);
                    lineDataSet.setLineWidth(1.5f);
                    lineDataSet.setDrawValues(false);
                    lineDataSet.setDrawFilled(false);
                    lineDataSet.setDrawCircles(false);
                    lineDataSet.setValues(item.getPrices());
                    holder.chart.getLineData().notifyDataChanged();
                    holder.chart.notifyDataSetChanged();
                    holder.chart.getLegend().setEnabled(false);
                    holder.chart.getAxisRight().setEnabled(false);
                    holder.chart.getAxisRight().setDrawAxisLine(false);
                    holder.chart.getAxisRight().setDrawGridLines(false);
                    holder.chart.getAxisLeft().setEnabled(false);
                    holder.chart.getAxisLeft().setDrawAxisLine(false);
                    holder.chart.getAxisLeft().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawAxisLine(false);
                    holder.chart.getXAxis().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawGridLines(false);

                    LineDataSet lineDataSet2 =
                            (LineDataSet) holder.chart2.getData().
                                    getDataSetByIndex(0);
                    lineDataSet2.setLineWidth(1.5f);
                    lineDataSet2.setDrawValues(false);
                    lineDataSet2.setDrawFilled(false);
                    lineDataSet2.setDrawCircles(false);
                    lineDataSet2.setValues(item.getPrices());
                    holder.chart2.getLineData().notifyDataChanged();
                    holder.chart2.notifyDataSetChanged();
                    holder.chart2.getLegend().setEnabled(true);
                    holder.chart2.getAxisLeft().setEnabled(true);
                    holder.chart2.getAxisLeft().setDrawAxisLine(true);
                    holder.chart2.getAxisLeft().setDrawGridLines(true);
                    holder.chart2.getXAxis().setDrawAxisLine(true);
                    holder.chart2.getXAxis().setDrawGridLines(true);
                    holder.chart2.getXAxis().setDrawGridLines(true);

                    IAxisValueFormatter xAxisFormatter = new DayAxisFormatter(item.getInitialTimeStamp(), item.isUseWeekValues());

                    XAxis xAxis = holder.chart2.getXAxis();

                    xAxis.setValueFormatter(xAxisFormatter);
                } else {
                    // Builds a new data set for each chart from the item's price list. The brief
                    // chart has no legend or axes; the full chart keeps its left axis and x-axis
                    // line.
                    LineDataSet lineDataSet = new LineDataSet(item.getPrices(), "");
                    lineDataSet.setDrawValues(false);
                    lineDataSet.setDrawFilled(true);
                    lineDataSet.setDrawCircles(false);
                    lineDataSet.setLineWidth(1.5f);

                    ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                    dataSets.add(lineDataSet);
                    LineData data = new LineData(dataSets);

                    holder.chart.setData(data);
                    holder.chart.getLegend().setEnabled(false);
                    holder.chart.getAxisRight().setEnabled(false);
                    holder.chart.getAxisRight().setDrawAxisLine(false);
                    holder.chart.getAxisRight().setDrawGridLines(false);
                    holder.chart.getAxisLeft().setEnabled(false);
                    holder.chart.getAxisLeft().setDrawAxisLine(false);
                    holder.chart.getAxisLeft().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawAxisLine(false);
                    holder.chart.getXAxis().setDrawGridLines(false);
                    holder.chart.getXAxis().setDrawGridLines(false);

                    LineDataSet lineDataSet2 = new LineDataSet(item.getPrices(), "");
                    lineDataSet2.setDrawValues(false);
                    lineDataSet2.setDrawFilled(true);
                    lineDataSet2.setDrawCircles(false);
                    lineDataSet2.setLineWidth(1.5f);

                    ArrayList<ILineDataSet> dataSets2 = new ArrayList<ILineDataSet>();
                    dataSets2.add(lineDataSet2);
                    LineData data2 = new LineData(dataSets2);

                    holder.chart2.setData(data2);
                    holder.chart2.getLegend().setEnabled(false);
                    holder.chart2.getAxisLeft().setEnabled(true);
                    holder.chart2.getAxisLeft().setDrawAxisLine(false);
                    holder.chart2.getAxisLeft().setDrawGridLines(false);
                    holder.chart2.getXAxis().setDrawAxisLine(true);
                    holder.chart2.getXAxis().setDrawGridLines(false);
                    holder.chart2.getXAxis().setDrawGridLines(false);

                    // The x labels are formatted from the item's initial timestamp and its week
                    // flag.
                    IAxisValueFormatter xAxisFormatter = new DayAxisFormatter(item.getInitialTimeStamp(), item.isUseWeekValues());

                    XAxis xAxis = holder.chart2.getXAxis();

                    xAxis.setValueFormatter(xAxisFormatter);
                }

                holder.rlLoading.setVisibility(View.GONE);
                // The brief chart animates once per item, because the flag is saved on the row.
                // The full chart animates on every bind.
                if (!item.isAnimated()) {
                    holder.chart.animateXY(750, 750);
                    data.get(position).setAnimated(true);
                }
                holder.chart2.animateXY(750, 750);
            } else {
                // The loading overlay stays until the item has a price list. The card's click
                // listener ignores taps while it is visible.
                holder.rlLoading.setVisibility(View.VISIBLE);
            }

            // When the first picker entry (BTC) is selected, the Bitcoin row is collapsed to zero
            // size. Every other row, or any other choice, gets its full size back.
            if (item.getCurrentPrice() == 0 && item.getCode().equals("btc")) {
                holder.showView(false);
            } else {
                holder.showView(true);
            }
        }

        /**
         * Applies a 1.5x size to the text before the first '.'. For example, in "0.123456" only
         * "0" is enlarged. A non-empty price is expected to contain a '.', and an empty one gets
         * no span.
         */
        private Spannable getSizeSpan(String price) {
            Spannable wordtoSpan = new SpannableString(price);

            if (price.length() > 0) {
                wordtoSpan.setSpan(new RelativeSizeSpan(1.5f), 0, price.indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return wordtoSpan;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds one card's views and wires its click handlers. The brief chart takes no touch
         * input; the full chart accepts touches and shows a MyMarkerView marker.
         */
        class MyHolder extends RecyclerView.ViewHolder {

            private CardView root;
            private LinearLayout.LayoutParams params;

            ImageView ivArrow;
            TextView tvName, tv2;
            TextView tvPercent, tvPrice;

            RelativeLayout rlLoading;

            int margin;

            // Brief view
            LineChart chart;
            private LinearLayout briefContent;

            // Full content
            LinearLayout fullContent;
            TextView tvPrice2;
            Button btn24, btn7, btn30;
            LineChart chart2;

            public MyHolder(View v) {
                super(v);
                root = (CardView) v.findViewById(R.id.root);
                ivArrow = (ImageView) v.findViewById(R.id.ivArrow);
                tvName = (TextView) v.findViewById(R.id.tvName);
                tv2 = (TextView) v.findViewById(R.id.tv2);
                tvPercent = (TextView) v.findViewById(R.id.tvPercent);
                rlLoading = (RelativeLayout) v.findViewById(R.id.rlLoading);
                tvPrice = (TextView) v.findViewById(R.id.tvPrice);

                briefContent = (LinearLayout) v.findViewById(R.id.briefContent);
                chart = (LineChart) v.findViewById(R.id.chart);
                chart.getDescription().setEnabled(false);
                chart.setTouchEnabled(false);
                chart.setDrawGridBackground(false);
                chart.setDragEnabled(false);
                chart.setScaleEnabled(false);
                chart.setDrawBorders(false);
                chart.setViewPortOffsets(10f, 0f, 10f, 0f);

                // The card's bottom margin from the layout is kept so showView(true) can put it
                // back on all four sides after a collapse set the margins to 0.
                margin = ((LinearLayout.LayoutParams) root.getLayoutParams()).bottomMargin;

                fullContent = (LinearLayout) v.findViewById(R.id.fullContent);
                tvPrice2 = (TextView) v.findViewById(R.id.tvPrice2);
                btn24 = (Button) v.findViewById(R.id.btn24);
                btn7 = (Button) v.findViewById(R.id.btn7);
                btn30 = (Button) v.findViewById(R.id.btn30);
                chart2 = (LineChart) v.findViewById(R.id.chart2);
                chart2.setTouchEnabled(true);
                chart2.getDescription().setEnabled(false);
                chart2.setDragEnabled(false);
                chart2.setPinchZoom(false);
                chart2.setScaleEnabled(false);
                MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.item_marker);
                mv.setChartView(chart2); // For bounds control
                chart2.setMarker(mv); // Set the marker to the chart

                // Tapping the card swaps the brief and full views and fades the full view in over
                // 1000 ms. The new state is then written to the item.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rlLoading.getVisibility() != View.VISIBLE) {
                            if (fullContent.getVisibility() == View.GONE) {
                                ivArrow.setRotation(180);
                                fullContent.setVisibility(View.VISIBLE);
                                fullContent.animate().alpha(1).setDuration(1000).start();
                                briefContent.setVisibility(View.GONE);
                            } else {
                                ivArrow.setRotation(0);
                                fullContent.setVisibility(View.GONE);
                                briefContent.setVisibility(View.VISIBLE);
                                fullContent.setAlpha(0);
                            }
                            data.get(getAdapterPosition()).setOpened(fullContent.getVisibility() == View.VISIBLE);
                        }
                    }
                });
                // Each period button sets the two flags on the item, recolors the buttons, and
                // rebinds the row so the label and charts follow.
                btn7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(true);
                        data.get(getAdapterPosition()).setUseMonthValues(false);

                        btn24.setBackgroundResource(R.drawable.round_btn_gray);
                        btn7.setBackgroundResource(R.drawable.round_btn_green);
                        btn30.setBackgroundResource(R.drawable.round_btn_gray);

                        notifyItemChanged(getAdapterPosition());
                    }
                });
                btn24.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(false);
                        data.get(getAdapterPosition()).setUseMonthValues(false);

                        btn24.setBackgroundResource(R.drawable.round_btn_green);
                        btn7.setBackgroundResource(R.drawable.round_btn_gray);
                        btn30.setBackgroundResource(R.drawable.round_btn_gray);

                        notifyItemChanged(getAdapterPosition());
                    }
                });
                btn30.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.get(getAdapterPosition()).setUseWeekValues(false);
                        data.get(getAdapterPosition()).setUseMonthValues(true);

                        btn24.setBackgroundResource(R.drawable.round_btn_gray);
                        btn7.setBackgroundResource(R.drawable.round_btn_gray);
                        btn30.setBackgroundResource(R.drawable.round_btn_green);

                        notifyItemChanged(getAdapterPosition());
                    }
                });
            }

            /**
             * false sets width, height and margins to 0 so the card takes no space. true restores
             * match-parent width, wrap-content height and the saved margin.
             */
            public void showView(boolean val){
                if (val) {
                    params = (LinearLayout.LayoutParams) root.getLayoutParams();

                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    params.setMargins(margin, margin, margin, margin);
                } else {
                    params = (LinearLayout.LayoutParams) root.getLayoutParams();
                    params.height = 0;
                    params.width = 0;
                    params.setMargins(0, 0, 0, 0);
                }

                root.setLayoutParams(params);
            }
        }
    }
}
