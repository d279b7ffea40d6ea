/*
 * Shows a fixed list of pools and fills it from two live feeds. One is an OkHttp WebSocket
 * subscribed to channel 2; the other is a socket.io connection subscribed to "_all.status". Both
 * feeds push raw payloads into one serialized subject. The stats pipeline parses arrays as pool
 * stats and other payloads as world stats, and closes a feed once one of its messages yields more
 * than five items. The parsed fields are merged into the shared PoolStatItem objects and the list
 * is refreshed. A 15-second timer runs between onResume and onPause and rewrites each item's shown
 * pool rate. Tapping a row opens PoolStatDetailActivity with that item.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.R;
import com.valvomex.miner.models.PoolStatItem;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoolStatsActivity extends BaseActivity {

    /**
     * Both URLs come from system properties with fallback defaults. The socket.io path "/ccsio" is
     * also set in the options.
     */
    private static final String WS_URL = System.getProperty("miner.feed", "wss://cwsa.pool.example") + "/";
    private static final String IO_URL = System.getProperty("miner.pool", "http://pool.example") + "/ccsio";

    /**
     * Sent as the first element of the subscribe message, giving [2,"sub"].
     */
    private static final int CHANNEL_STATS = 2;

    private WebSocket socketWS;
    /**
     * Set to null once the world feed has delivered enough items, which onDestroy relies on.
     */
    private Socket socketIO;

    /**
     * Shared with the adapter by reference. The merge, the rate timer and row binding all change
     * these items in place.
     */
    private List<PoolStatItem> data;
    /**
     * Holds the rate timer subscriptions. It is replaced in every onResume, because a disposed
     * composite cannot hold new ones.
     */
    private CompositeDisposable disposable;
    /**
     * Lives from onCreate to onDestroy and is unaffected by pause.
     */
    private Disposable stats;
    private Subject<Object> event;

    private StatsAdapter adapter;

    private Toolbar toolbar;
    private RelativeLayout rlLoading;

    private RecyclerView recycler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pool_stats);

        disposable = new CompositeDisposable();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        initToolbar();
        data = new ArrayList<>();

        initData();
        adapter = new StatsAdapter(data, getLayoutInflater());
        recycler.setAdapter(adapter);

        // onNext is called from the OkHttp listener thread and from the socket.io thread, and the
        // serialized wrapper keeps those calls from overlapping.
        event = PublishSubject.create().toSerialized();


        // Subject items are emitted on the caller's thread, so subscribeOn does not move them.
        // After observeOn the map runs on the main thread, which covers the parsing and the socket
        // closing below.
        stats = event.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Object, List<PoolStatItem>>() {
                    @Override
                    public List<PoolStatItem> apply(@NonNull Object o) throws Exception {
                        List<PoolStatItem> list = new ArrayList<>();
                        try {
                            if (o instanceof JSONArray) {

                                //parsing mstats socket
                                Utils.parseMarryPoolStats(list, ((JSONArray) o).getJSONObject(1));
                                // A message that yields six or more items ends the WebSocket and
                                // starts the rate timer. Smaller messages leave it open.
                                if (list.size() > 5) {
                                    socketWS.cancel();
                                    startRateTimer();
                                }
                            } else {
                                //parsing world
                                JSONObject response = new JSONObject(o.toString());
                                Utils.parseWorldPoolStats(list, response);

                                // In the same way, six or more world items disconnect socket.io
                                // and clear the field, so onDestroy skips it.
                                if (list.size() > 5) {
                                    if (socketIO != null && socketIO.connected()) {
                                        socketIO.disconnect();
                                    }

                                    socketIO = null;
                                }
                            }

                        } catch (Exception ex) {
                            // Items parsed before the failure are still returned and merged.
                            ex.printStackTrace();
                        }

                        return list;
                    }
                })
                .subscribeWith(new DisposableObserver<List<PoolStatItem>>() {
                    @Override
                    public void onNext(@NonNull List<PoolStatItem> list) {
                        for (PoolStatItem item : list) {
                            // A parsed item only updates an existing row. Codes that match no row
                            // are dropped.
                            PoolStatItem old = getItemByCode(item.getCode());
                            // A bound row carries the code that binding wrote (xmr, xdn).
                            if (old == null) old = getItemByCode(item.getCode().replace("mro", "xmr").replace("duck", "xdn"));
                            if (old != null) {
                                // Only fields the parser filled are copied: non-null rates, a
                                // non-empty rate list, and a worker count other than -1. A partial
                                // update does not blank values from the other feed.
                                if(item.getMarryPoolRates() != null && !item.getMarryPoolRates().isEmpty())
                                old.setMarryPoolRates(item.getMarryPoolRates());
                                if(item.getCurrentMarryPoolRate() != null)
                                old.setCurrentMarryPoolRate(item.getCurrentMarryPoolRate());
                                if(item.getCurrentWorldPoolRate() != null)
                                old.setCurrentWorldPoolRate(item.getCurrentWorldPoolRate());
                                if(item.getWorkers() != -1)
                                old.setWorkers(item.getWorkers());
                            }
                        }

                        // The loader is hidden only when the row found by code "mro" has a pool
                        // rate.
                        PoolStatItem mro = getItemByCode("mro");
                        if(mro != null && mro.getCurrentMarryPoolRate() != null)
                            showLoading(false);

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // After an error this subscription ends and no further feed updates are
                        // merged.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        showLoading(true);
        createSocketWS();
        createSocketIO();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This disposes the rate timer. The stats subscription lives until onDestroy.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three are closed in one place, because none of them is stopped by onPause.
        stats.dispose();
        socketWS.cancel();
        if (socketIO != null)
            socketIO.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A disposed CompositeDisposable also disposes anything added to it later, so a new one is
        // needed before startRateTimer can run.
        disposable = new CompositeDisposable();
        startRateTimer();
    }

    private void openDetailedActivity(PoolStatItem item) {
        startActivity(new Intent(this, PoolStatDetailActivity.class)
                .putExtra("data", item));
    }

    // Every 15 seconds replaces the shown pool rate with a randomized one for items that have rates
    private void startRateTimer() {
        // The initial delay is 0, so rates are rewritten as soon as the timer starts, then every
        // 15 seconds.
        disposable.add(Observable.interval(0, 15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                // The items are changed on the main thread, where updates are merged and rows bound.
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(@NonNull Long aLong) throws Exception {
                        for (PoolStatItem item : data) {
                            // Items without a rate list keep their current value.
                            if (item.getMarryPoolRates() != null && !item.getMarryPoolRates().isEmpty()) {
                                item.setCurrentMarryPoolRate(Utils.getRandomMRateAsString(item));
                            }
                        }
                        return aLong;
                    }
                })
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(@NonNull Long aLong) {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.poolStats));
    }

    /**
     * Codes are compared case-insensitively, and code must not be null. Returns null when no item
     * matches.
     */
    private PoolStatItem getItemByCode(String code) {
        // Linear scan that returns the first match in list order.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCode().toLowerCase().equals(code.toLowerCase())) {
                return data.get(i);
            }
        }
        return null;
    }

    private void createSocketIO() {
        // An existing socket is reused, so this only builds one when the field is null.
        if (socketIO == null) {
            try {
                IO.Options opt = new IO.Options();
                opt.port = 443;
                // forceNew gives a separate connection manager, and up to 1000 reconnection
                // attempts are made.
                opt.forceNew = true;
                opt.path = "/ccsio";
                opt.reconnectionAttempts = 1000;
                opt.transports = new String[]{"websocket", "htmlfile", "xhr-polling", "jsonp-polling"};

                socketIO = IO.socket(IO_URL, opt);
                socketIO.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The subscribe request is sent again on every connect, including
                        // reconnects.
                        socketIO.emit("subscribe", "_all.status");
                        // A reconnect replaces the listener that the last connect added.
                        socketIO.off("blockchainStatus");
                        socketIO.on("blockchainStatus", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // Only the first argument of a status event is forwarded. An event
                                // with no arguments is ignored.
                                if (args.length > 0)
                                    event.onNext(args[0]);
                            }
                        });
                    }
                }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!socketIO.connected())
            socketIO.connect();
    }

    private void createSocketWS() {
        // Reads and writes time out after 10 seconds, and failed connections are retried.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
        Request request = new Request.Builder().url(WS_URL).build();

        socketWS = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);

                // The subscribe message is the JSON text [2,"sub"].
                JSONArray a = new JSONArray();
                a.put(CHANNEL_STATS);
                a.put("sub");
                webSocket.send(a.toString());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                try {
                    // Runs on an OkHttp thread. Text that is not a JSON array throws here and is
                    // only printed, so it never reaches the subject.
                    event.onNext(new JSONArray(text));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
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

    private void initData() {
        // Rows appear in this order, 11 in all, with lowercase codes. "mro" and "duck" are
        // rewritten to "xmr" and "xdn" the first time their rows bind.
        data.add(new PoolStatItem("Zcash", "zec"));
        data.add(new PoolStatItem("Ethereum", "eth"));
        data.add(new PoolStatItem("Ethereum Classic", "etc"));
        data.add(new PoolStatItem("Bitcoin", "btc"));
        data.add(new PoolStatItem("Litecoin", "ltc"));
        data.add(new PoolStatItem("Bytecoin", "bcn"));
        data.add(new PoolStatItem("Monero", "mro"));
        data.add(new PoolStatItem("Monero Original", "xmo"));
        data.add(new PoolStatItem("FantomCoin", "fcn"));
        data.add(new PoolStatItem("DigitalNote", "duck"));
        data.add(new PoolStatItem("Aeon coin", "aeon"));
    }


    /**
     * The loader and the list are shown one at a time, never both.
     */
    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        recycler.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.MyHolder> {

        /**
         * The same list object as the activity's data field.
         */
        private List<PoolStatItem> data;
        private LayoutInflater inflater;

        public StatsAdapter(List<PoolStatItem> data, LayoutInflater inflater) {
            this.data = data;
            this.inflater = inflater;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_pool_stats, parent, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            PoolStatItem item = data.get(position);

            // This rewrites the code stored in the shared item, not just the text shown. Later
            // merges therefore need the xmr and xdn fallback, and the detail screen receives
            // "xmr".
            if(item.getCode().toLowerCase().equals("mro"))
                item.setCode("xmr");

            if(item.getCode().toLowerCase().equals("duck"))
                item.setCode("xdn");

            // For the Monero row this shows "Monero (XMR)".
            holder.tvName.setText(item.getName() + " (" + item.getCode().toUpperCase() + ")");

            if (item.getCurrentMarryPoolRate() != null) {
                holder.tvMPool.setText(item.getCurrentMarryPoolRate());
            } else {
                holder.tvMPool.setText("");
            }

            if (item.getCurrentWorldPoolRate() != null) {
                holder.tvWPool.setText(item.getCurrentWorldPoolRate());
            } else {
                holder.tvWPool.setText("");
            }

            // -1 means no worker count has arrived yet, and the cell is left blank.
            if (item.getWorkers() != -1) {
                holder.tvWorkers.setText(item.getWorkers() + "");
            } else {
                holder.tvWorkers.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            TextView tvName;
            TextView tvMPool;
            TextView tvWPool;
            TextView tvWorkers;

            public MyHolder(View v) {
                super(v);

                tvName = (TextView) v.findViewById(R.id.tvName);
                tvMPool = (TextView) v.findViewById(R.id.tvMPool);
                tvWPool = (TextView) v.findViewById(R.id.tvWPool);
                // The worker count view has the id tv5.
                tvWorkers = (TextView) v.findViewById(R.id.tv5);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, and the item itself is passed, which
                        // the detail screen reads as a Serializable extra.
                        openDetailedActivity(data.get(getAdapterPosition()));
                    }
                });
            }
        }
    }
}
