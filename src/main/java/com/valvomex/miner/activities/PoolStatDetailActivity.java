/*
 * Shows one pool's recent blocks, using the PoolStatItem passed in the "data" extra for the title,
 * the header rates and the request code. On each connect, the socket sends a client-info message,
 * a subscribe message and a channel request. The acknowledgement of that request carries the block
 * list. The ack text is parsed on a computation thread, then bound to a fresh DetailedAdapter on
 * the main thread, and the header shows how long ago the first unlocked block was found. onStop
 * and onDestroy drop the socket, and onStart builds a new one, so the list reloads each time the
 * screen becomes visible.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.R;
import com.valvomex.miner.models.DetailedPoolItem;
import com.valvomex.miner.models.PoolStatItem;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Shows recent blocks for the pool item passed in the "data" extra. The list is fetched over a
 * socket.io connection that is opened in onStart and dropped in onStop and onDestroy.
 */
public class PoolStatDetailActivity extends BaseActivity {

    /**
     * The base URL comes from the "miner.pool" system property, with a fallback default, and the
     * same "/sioweb" path is also set in the socket options.
     */
    private static final String SOCKET_URL = System.getProperty("miner.pool", "http://pool.example") + "/sioweb";

    /**
     * Stays null when the extra is missing. The title is then empty, the header rates are left as
     * laid out, and the connect listener sends nothing.
     */
    private PoolStatItem item;
    private Socket socket;
    /**
     * Holds the parse subscription from the latest ack, so onDestroy can stop it before it touches
     * the views.
     */
    private Disposable parsing;
    /**
     * Block links are built as this base plus "<code>/block/<hash>". For example, code "xmr" and
     * hash "ab" give BLOCK_URL + "xmr/block/ab".
     */
    private String BLOCK_URL = "https://pool.example/blockchain/";

    private Toolbar toolbar;
    private RelativeLayout rlLoading;
    private RecyclerView recycler;

    private TextView tvMarry;
    private TextView tvWorld;
    private TextView tvLastBLock;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pool_stat_detailed);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The list does not dispatch nested scrolling to a scrolling parent.
        recycler.setNestedScrollingEnabled(false);

        if (getIntent() != null && getIntent().hasExtra("data")) {
            item = (PoolStatItem) getIntent().getSerializableExtra("data");
        }


        tvMarry = (TextView) findViewById(R.id.tvMarry);
        tvWorld = (TextView) findViewById(R.id.tvWorld);
        tvLastBLock = (TextView) findViewById(R.id.tvLastBLock);
        if(item != null){
            // Both rates must be present. If either is null, neither is set and both views keep
            // their layout text.
            if(item.getCurrentMarryPoolRate() != null && item.getCurrentWorldPoolRate() != null) {
                tvMarry.setText(item.getCurrentMarryPoolRate());
                tvWorld.setText(item.getCurrentWorldPoolRate());
            }
        }

        initToolbar();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(item != null ? item.getName() : "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop has normally cleared the socket already, so this call only matters if onStop did
        // not run first.
        destroySocket();
        // Stops a parse still running, so its onNext cannot bind views of a destroyed activity.
        if (parsing != null) parsing.dispose();
    }

    @Override
    protected void onStop() {
        super.onStop();
        destroySocket();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loader stays up until the parse completes or fails, or until the socket reports an
        // error.
        initSocket();
        showLoading(true);
    }

    private void initSocket() {
        // After onStop the field is null, so each start builds a fresh socket rather than reusing
        // the old one.
        if (socket == null) {
            createSocket();
        }
        if (!socket.connected()) {
            socket.connect();
        }
    }

    private void destroySocket() {
        // A socket still connecting or reconnecting is closed too, which stops its attempts.
        if (socket != null) {
            socket.disconnect();
        }
        // The field is cleared, so the next onStart always builds a new socket.
        socket = null;
    }

    private void createSocket() {
        try {
            IO.Options opt = new IO.Options();
            opt.port = 443;
            // forceNew gives this socket its own connection manager instead of sharing a cached
            // one for the same host.
            opt.forceNew = true;
            opt.path = "/sioweb";
            opt.reconnectionAttempts = 1000;
            opt.transports = new String[]{"websocket", "htmlfile", "xhr-polling", "jsonp-polling"};

            socket = IO.socket(SOCKET_URL, opt);
            // Runs on every connect, including reconnects, so the block request is sent again
            // after each one.
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (item != null) {
                        if (socket != null) {
                            // Sends {"name":"web"}, built by getClientString.
                            socket.emit("client.info", getClientString());
                            socket.emit("block.changes", "subscribe");
                            // The code is lowercased and "xmr" is replaced with "mro" (and "xdn"
                            // with "duck") before sending. For example, an item whose code was
                            // shown as "XMR" requests "mro".
                            socket.emit("channel:block.changes", getJsonString(item.getCode().toLowerCase().replace("xmr", "mro").replace("xdn", "duck")), new Ack() {
                                @Override
                                public void call(Object... args) {
                                    // Only the first ack argument is used, as text. An empty ack
                                    // leaves the loader showing.
                                    if (args != null && args.length > 0) {
                                        parsePoolDetails(args[0].toString());
                                    }
                                }
                            });
                        }
                    }
                }
            }).on("channel:block.changes", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on("block.changes", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            }).on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Socket events arrive on the socket's thread; views change on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                        }
                    });
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            });
        } catch (Exception ex) {
            // Construction failures are only printed.
            ex.printStackTrace();
        }
    }

    /**
     * fromCallable emits exactly one list and then completes, so onNext runs once and onComplete
     * then hides the loader.
     */
    private void parsePoolDetails(final String resp) {
        parsing = Observable.fromCallable(new Callable<List<DetailedPoolItem>>() {
            @Override
            public List<DetailedPoolItem> call() throws Exception {
                // The localized hrsAgo string is handed to the parser along with the raw response.
                return Utils.parseDetailedItems(resp, getString(R.string.hrsAgo));
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<DetailedPoolItem>>() {
                    @Override
                    public void onNext(@NonNull List<DetailedPoolItem> list) {
                        // Each response gets a new adapter rather than an update to the old one.
                        DetailedAdapter adapter = new DetailedAdapter(list, getLayoutInflater());
                        // When no block is unlocked, getLastFoundItem returns "", so the header
                        // reads " " followed by the hrsAgo text.
                        tvLastBLock.setText(getLastFoundItem(list) + " " + getString(R.string.hrsAgo));
                        recycler.setAdapter(adapter);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        // A parse failure only hides the loader, so the previous list and header
                        // stay.
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {
                        showLoading(false);
                    }
                });
    }

    /**
     * Returns the hrsAgo value of the first Unlocked item in list order. The request asks for
     * "desc" order, so this is the first unlocked entry the server sent. It returns "" when none
     * are unlocked or the list is empty.
     */
    private String getLastFoundItem(List<DetailedPoolItem> list) {
        for(DetailedPoolItem item : list){
            if(item.getStatus().equals(DetailedPoolItem.STATUS.Unlocked)){
                return item.getHrsAgo();
            }
        }

        return "";
    }

    private String getJsonString(String code) {
        // For code "mro" this yields {"cc":"mro","count":30,"order":"desc"}, which requests 30
        // blocks.
        JSONObject obj = new JSONObject();
        try {
            obj.put("cc", code);
            obj.put("count", 30);
            obj.put("order", "desc");
        } catch (Exception e) {

        }

        return obj.toString();
    }

    private String getClientString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "web");
        } catch (Exception e) {

        }
        return obj.toString();
    }

    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the parsed blocks to the item_block_detail rows. The list reference is kept, not
     * copied.
     */
    class DetailedAdapter extends RecyclerView.Adapter<DetailedAdapter.MyHolder> {

        private List<DetailedPoolItem> data;
        private LayoutInflater inflater;

        public DetailedAdapter(List<DetailedPoolItem> data, LayoutInflater inflater) {
            this.data = data;
            this.inflater = inflater;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(inflater.inflate(R.layout.item_block_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            DetailedPoolItem item = data.get(position);
            // Height is prefixed with "#", so height 1500 shows "#1500".
            holder.tvId.setText("#" + item.getHeight());
            holder.tvStatus.setText(item.getStatus().toString());
            // Both the label and the color come from the status enum value.
            holder.tvStatus.setTextColor(item.getStatus().getColor());
            // Pending blocks hide the time row, so only other statuses set tvTime.
            if (item.getStatus().equals(DetailedPoolItem.STATUS.Pending)) {
                holder.llTime.setVisibility(View.GONE);
            } else {
                holder.llTime.setVisibility(View.VISIBLE);
                holder.tvTime.setText(item.getTimeStamp());
            }
            holder.tvHash.setText(item.getHash());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView tvId;
            TextView tvStatus;
            TextView tvTime;
            TextView tvHash;
            LinearLayout llTime;
            RelativeLayout rlHash;

            public MyHolder(View v) {
                super(v);

                tvId = (TextView) v.findViewById(R.id.tvId);
                // The row's ids are tv1 for the status, tv3 for the time and tvTrans2 for the
                // hash.
                tvStatus = (TextView) v.findViewById(R.id.tv1);
                tvTime = (TextView) v.findViewById(R.id.tv3);
                tvHash = (TextView) v.findViewById(R.id.tvTrans2);

                llTime = (LinearLayout) v.findViewById(R.id.llTime);
                rlHash = (RelativeLayout) v.findViewById(R.id.rlHash);

                // The listener is set once per holder and reads the position at click time, so a
                // recycled holder links to the row it currently shows.
                rlHash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // This item is the activity's PoolStatItem, not the block row. Its request
                        // codes mro and duck are mapped back to xmr and xdn for the link, and the
                        // hash comes from the clicked block.
                        String link = item.getCode().replace("mro", "xmr").replace("duck", "xdn") + "/block/" + data.get(getAdapterPosition()).getHash();
                        intent.setData(Uri.parse(BLOCK_URL + link));
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
