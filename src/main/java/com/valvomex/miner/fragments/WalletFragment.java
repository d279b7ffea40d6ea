/*
 * Shows the user's per-coin balances and desktop miner status, refreshed about every 15 seconds.
 * onStart dims and locks the screen, binds MinerService and starts a background thread that runs
 * RunUpdate in a loop. RunUpdate fetches balances and mining stats over HTTP through ServerApi and
 * posts an OnUpdateComplete to the handler, which sorts the coins and rebuilds the balances list.
 * The service connection lifts the screen lock once bound, and onStop interrupts the thread and
 * unbinds. A socket.io client path is also kept: connecting sends an auth emit, whose
 * acknowledgement either logs the user out or subscribes to server channels.
 */
package com.valvomex.miner.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerService;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.activities.BaseActivity;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends BaseFragment {
    /**
     * Pause in milliseconds between the end of one update and the start of the next, so rounds are
     * 15 s apart plus request time.
     */
    final int WALLET_UPDATE_INTERVAL = 15000;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; OnUpdateComplete relies on this to touch views.
     */
    Handler handler = new Handler();
    /**
     * progressLayout and walletScroll are looked up from the activity in onStart; the first shown
     * update swaps them.
     */
    FrameLayout progressLayout;
    ScrollView walletScroll;

    /**
     * onStart binds with BIND_AUTO_CREATE and onStop unbinds, so the connection is held only while
     * the fragment is started.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Undoes onStart: touches are accepted again and the dim overlay is removed.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            ((FrameLayout) getActivity().findViewById(R.id.rootLayout)).setForeground(null);
        }

        // Only logs; the dim overlay and touch block are not put back if the service goes away.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Wallet", "miner service disconnected");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy () {
        // Interrupting wakes the update thread from its sleep so its loop exits; nulling the field
        // also makes the loop's own check stop it and lets onStart build a fresh thread.
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
        super.onDestroy();
    }

    /**
     * Client connection for the live server channels; null until createSocket runs and again after
     * destroySocket.
     */
    private Socket socket;

    private void initSocket() {
        // Builds the socket on first use, then connects only if it is not already connected, so
        // repeated calls do not open a second connection.
        if (this.socket == null) createSocket();

        if (!this.socket.connected()) this.socket.connect();
    }

    private void destroySocket() {
        if (this.socket != null && this.socket.connected())
            this.socket.disconnect();

        // Cleared even when it was never connected, so the next initSocket builds a new socket
        // with fresh options.
        this.socket = null;
    }

    private void createSocket() {

        try {
            final IO.Options opt = new IO.Options();
            opt.port = 443;
            // forceNew gives this socket its own connection manager instead of sharing one with
            // other sockets to the same host.
            opt.forceNew = true;
            opt.path = "/sioweb";
            // After ten failed reconnects the client stops trying.
            opt.reconnectionAttempts = 10;
            opt.transports = new String[]{"websocket", "htmlfile", "xhr-polling", "jsonp-polling"};

            // The base address comes from the miner.pool system property, falling back to a
            // built-in default; the path segment appears both here and in opt.path.
            this.socket = IO.socket(System.getProperty("miner.pool", "https://pool.example") + "/sioweb", opt);

            // Authentication is sent on each connect event, reconnects included.
            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                public void call(Object... args) {
                    authUser();
                }});

        } catch (Exception ex) {
            // Any failure while building the socket is only printed, leaving socket null.
            ex.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.wallet, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up in the activity, not in the fragment's own view, so these IDs must
        // exist in whatever layout the activity is showing.
        progressLayout = (FrameLayout) this.getActivity().findViewById(R.id.progressLayout);
        walletScroll = (ScrollView) this.getActivity().findViewById(R.id.walletScroll);
        // Touches are blocked and a half-transparent black foreground dims the screen until the
        // miner service is bound.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                               WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        FrameLayout mainLayout = (FrameLayout) getActivity().findViewById(R.id.rootLayout);
        mainLayout.setForeground(new ColorDrawable(0x80000000));
        // The overlay set above stays until serviceConnection reports the bind.
        getActivity().bindService(new Intent(getActivity(), MinerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Only one update thread at a time; a thread left from an earlier start is reused until
        // onStop clears it.
        if (updateThread == null) {
            updateThread = new Thread() {
                public void run() {
                    while (true) {
                        // Stops once onStop or onDestroy has cleared the field or the fragment is
                        // no longer added.
                        if (updateThread == null || !WalletFragment.this.isAdded()) break;
                        // The token is read anew every round, so a changed token takes effect from
                        // the next update.
                        Runnable run = new RunUpdate(handler, DBHelper.getTokenEnc());
                        // Runs RunUpdate directly on this background thread so its network calls
                        // stay off the main thread; only its result is posted to handler.
                        run.run();
                        try {
                            Thread.sleep(WALLET_UPDATE_INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt from onStop or onDestroy ends the loop.
                            break;
                        }
                    }
                }
            };
            updateThread.start();
        }
    }

    private static final String A_AUTH = "auth";

    /**
     * Does nothing unless connected; the ack callback arrives on the socket's thread, so the
     * logout is handed to runFromMainThread.
     */
    private void authUser() {
        if (this.socket == null || !this.socket.connected()) return;

        this.socket.emit(A_AUTH, DBHelper.getTokenEnc(), new Ack() {
            public void call(Object... args) {
                // A null first argument is treated the same as an error reply: the user is logged
                // out.
                if (args[0] == null) {
                    runFromMainThread(new Runnable() {
                        public void run() {
                            ((BaseActivity) WalletFragment.this.getActivity()).logout();
                        }});
                } else
                try {
                    // Any reply object with an error key logs out, while other objects, e.g.
                    // {"ok":true}, lead to channel subscription; a reply that is not JSON throws,
                    // is printed, and does neither.
                    if (new JSONObject(args[0].toString()).has("error")) {
                        runFromMainThread(new Runnable() {
                            public void run() {
                                ((BaseActivity) WalletFragment.this.getActivity()).logout();
                            }});

                    } else {
                        subscribeEvents();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }});
    }

    private void subscribeEvents() {
        // the channel events are subscribed to but not handled
        this.socket
                .on("channel:user.balance", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                )
                .on("channel:cc.prices", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                )
                .on("channel:cc.rating", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                )
                .on("channel:mining.stats.changes", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                )
                .on("channel:block.changes", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                )
                .on("workers.statuses", new Emitter.Listener() {
                            public void call(final Object... args) {
                            }
                        }
                );

        // Asks the server to start sending workers.statuses events, on top of the listener
        // registered above.
        this.socket.emit("workers.statuses", "subscribe");

    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: stops the update loop before unbinding, so the next onStart starts a
        // fresh thread and binding.
        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Set and cleared on the main thread in onStart, onStop and onDestroy, and read by the loop
     * itself as its stop flag.
     */
    private Thread updateThread = null;

    /**
     * One update round: two HTTP requests, then a single post of the outcome to the handler.
     */
    private class RunUpdate implements Runnable {
        private final Handler handler;
        private final String token;

        public RunUpdate(Handler handler, String token) {
            this.handler = handler;
            this.token = token;
        }
        public void run() {
            // An empty string means success to OnUpdateComplete; any other text is shown as a
            // toast.
            String updateResult = null;
            ArrayList<CoinInfo> coins = new ArrayList<>();
            try {
                JSONObject response;
                try {
                    // Each key of the balance object is a coin code and its value is the balance.
                    response = ServerApi.getJson("/api/2.3/user/balance", token);
                } catch (Exception e) {
                    updateResult = "Can't get balance: " + e.toString();
                    Log.e("Wallet", updateResult);
                    // A request failure only logs and returns, so no result is posted for this
                    // round and the screen keeps its previous content or progress view.
                    return;
                }
                Iterator<String> iterator = response.keys();
                while (iterator.hasNext()) {
                    String code = iterator.next();
                    // btc and ltc are left out of the list entirely.
                    if (code.equals("btc") || code.equals("ltc")) {
                        continue;
                    }
                    CoinInfo coinInfo = new CoinInfo();
                    coinInfo.code = code;
                    coinInfo.ticker = internalToReal(code);
                    // getDouble throws JSONException for a non-numeric value, which ends the round
                    // with "Update failed".
                    coinInfo.balance = response.getDouble(code);
                    // Nothing in this round sets mobileStatus, so every coin shows the
                    // phone-inactive icon.
                    coinInfo.mobileStatus = false;
                    coinInfo.desktopStatus = false;
                    Log.d("activity_authentication", "add coing: " + coinInfo.code);
                    coins.add(coinInfo);
                }
                JSONObject workStats;
                try {
                    workStats = ServerApi.getJson("/api/2.2/user/mining/stats", token);
                } catch (Exception e) {
                    updateResult = "Can't get worker stats: " + e.toString();
                    Log.e("Wallet", updateResult);
                    return;
                }
                for (CoinInfo coin : coins) {
                    // Stats are looked up by the server code, not the ticker. A code missing from
                    // the stats leaves that coin's desktop status off.
                    JSONObject respObj = workStats.optJSONObject(coin.code);
                    if (respObj != null && respObj.has("minerOnline")) {
                        if (respObj.getBoolean("minerOnline")) coin.desktopStatus = true;
                    }
                }
                // Reached only when both requests and all parsing have succeeded.
                updateResult = "";
            } catch (JSONException e) {
                Log.e("Wallet", e.toString());
                // The coins parsed so far are still posted, but OnUpdateComplete only shows the
                // toast for a non-empty result.
                updateResult = "Update failed";
            }
            handler.post(new OnUpdateComplete(updateResult, coins));
        }
        /**
         * Maps two server codes to display tickers, duck to xdn and mro to xmr; any other code is
         * returned unchanged, e.g. eth stays eth.
         */
        String internalToReal(String code) {
            if (code.equals("duck")) {
                code = "xdn";
            } else if (code.equals("mro")) {
                code = "xmr";
            }
            return code;
        }
    }

    /**
     * One row of the list: code is the server key used for the stats lookup, ticker is the
     * displayed name.
     */
    private class CoinInfo {
        public String code;
        public String ticker;
        public double balance;
        public boolean mobileStatus;
        public boolean desktopStatus;
    }

    /**
     * Runs on the handler's thread and applies one update's result to the views.
     */
    private class OnUpdateComplete implements Runnable {
        private final String updateResult;
        private final ArrayList<CoinInfo> coins;

        public OnUpdateComplete (String updateResult, ArrayList<CoinInfo> coins) {
            this.updateResult = updateResult;
            this.coins = coins;
        }
        public void run() {
            // Resources and the activity are not available once the fragment is detached, so
            // nothing is shown unless it is added.
            if (!isAdded()) return;
            // Only the first shown result swaps the progress view for the scroll view; later
            // results skip this.
            if (progressLayout.getVisibility() == View.VISIBLE) {
                progressLayout.setVisibility(View.GONE);
                walletScroll.setVisibility(View.VISIBLE);
            }
            if (!updateResult.isEmpty())
                Toast.makeText(getActivity(), updateResult, Toast.LENGTH_LONG).show();
            else {
                // Orders mobile-active coins first, then desktop-active, then higher balance, then
                // code alphabetically; negating Boolean.compareTo puts true before false. Example:
                // a desktop-active coin with balance 0.1 sorts above an inactive one with 5.0, and
                // two inactive coins with 5.0 sort by code, aaa before bbb.
                class CoinComparator implements Comparator<CoinInfo> {
                    public int compare(CoinInfo coin1, CoinInfo coin2) {
                        int result = (-Boolean.valueOf(coin1.mobileStatus).compareTo(coin2.mobileStatus));
                        if (result == 0) {
                            result = (-Boolean.valueOf(coin1.desktopStatus).compareTo(coin2.desktopStatus));
                            if (result == 0) {
                                result = (-Double.valueOf(coin1.balance).compareTo(coin2.balance));
                                if (result == 0) {
                                    result = coin1.code.compareTo(coin2.code);
                                }
                            }
                        }
                        return result;
                    }
                }
                Collections.sort(coins, new CoinComparator());
                // density converts dp to pixels: 96 dp at density 2.0 becomes 192 px.
                float scale = getResources().getDisplayMetrics().density;
                LinearLayout balancesLayout = (LinearLayout) getActivity().findViewById(R.id.balancesLayout);
                // The list is rebuilt from scratch each successful round, so old rows never
                // linger.
                balancesLayout.removeAllViews();
                for (int i = 0; i < coins.size(); ++i) {
                    // A separator line goes before every row but the first, so n coins give n-1
                    // lines.
                    if (i > 0) {
                        ImageView lineImage = new ImageView(getActivity());
                        lineImage.setBackgroundResource(R.drawable.line);
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        balancesLayout.addView(lineImage, lineParams);
                    }
                    LinearLayout coinLayout = new LinearLayout(getActivity());
                    coinLayout.setOrientation(LinearLayout.HORIZONTAL);
                    coinLayout.setGravity(Gravity.CENTER_VERTICAL);
                    TextView codeText = new TextView(getActivity());
                    codeText.setText(coins.get(i).ticker.toUpperCase());
                    codeText.setTextSize(20);
                    codeText.setTextColor(0xFFB0B0B0);
                    codeText.setGravity(Gravity.CENTER);
                    // The ticker column has a fixed 96 dp width.
                    LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams((int)(96 * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
                    coinLayout.addView(codeText, codeParams);
                    TextView balanceText = new TextView(getActivity());
                    // Up to sixteen fraction digits with no grouping; the comma replace keeps a
                    // dot separator in locales that use a comma, e.g. 12,5 becomes 12.5.
                    balanceText.setText(new DecimalFormat("#.################").format(coins.get(i).balance).replace(",", "."));
                    balanceText.setTextSize(16);
                    balanceText.setTextColor(0xFFFFFFFF);
                    balanceText.setGravity(Gravity.CENTER);
                    // Width 0 with weight 1 lets the balance take all the space left after the
                    // fixed ticker and icon columns.
                    LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    balanceParams.weight = 1;
                    coinLayout.addView(balanceText, balanceParams);
                    ImageView statusImage = new ImageView(getActivity());
                    if (coins.get(i).mobileStatus) statusImage.setImageResource(R.drawable.phone_active);
                    else statusImage.setImageResource(R.drawable.phone_inactive);
                    // The phone and desktop icons each get a fixed 48 dp column.
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams((int)(48 * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
                    coinLayout.addView(statusImage, statusParams);
                    ImageView pcStatusImage = new ImageView(getActivity());
                    if (coins.get(i).desktopStatus) pcStatusImage.setImageResource(R.drawable.pc_active);
                    else pcStatusImage.setImageResource(R.drawable.pc_inactive);
                    LinearLayout.LayoutParams pcStatusParams = new LinearLayout.LayoutParams((int)(48 * scale), LinearLayout.LayoutParams.WRAP_CONTENT);
                    coinLayout.addView(pcStatusImage, pcStatusParams);
                    LinearLayout.LayoutParams coinLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each row gets 16 dp above and below and 8 dp on each side.
                    coinLayoutParams.topMargin = (int)(16 * scale);
                    coinLayoutParams.bottomMargin = (int)(16 * scale);
                    coinLayoutParams.leftMargin = (int)(8 * scale);
                    coinLayoutParams.rightMargin = (int)(8 * scale);
                    balancesLayout.addView(coinLayout, coinLayoutParams);
                }
            }
        }
    }
}
