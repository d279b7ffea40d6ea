/*
 * Shows the pool site's withdraw page in a WebView, with a bottom bar for back, forward, reload,
 * opening the site in an outside browser, and closing. Before the first load every cookie is
 * cleared, and the token from DBHelper.getTokenEnc plus a hidePanel flag are set for the withdraw
 * URL. The WebViewClient rewrites the URL label on each page start and finish, and on finish it
 * also updates the back and forward buttons. The WebView's history is written into and read back
 * from the activity's saved-instance bundle.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Each URL takes its host from the "miner.site" system property or the default; with no
     * property set, SITE_URL is the default host plus /withdraw and is both the loaded page and
     * the cookie target, and SITE_URL_INTENT is the bare host opened externally.
     */
    private static final String SITE_URL_M = System.getProperty("miner.site", "https://m.pool.example") + "/?url=/internal";
    private static final String SITE_URL_INTENT = System.getProperty("miner.site", "https://m.pool.example");
    private static final String SITE_URL = System.getProperty("miner.site", "https://m.pool.example") + "/withdraw";

    private WebView wv;
    private TextView tvUrl;
    private ImageView ivPrev;
    private ImageView ivNext;
    private ImageView ivRefresh;
    private ImageView ivBrowser;
    private ImageView ivClose;

    private CookieManager cookieManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();

        // JavaScript is on, and pinch zoom works through the built-in controls while the on-screen
        // zoom buttons stay hidden.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // removeAllCookie clears every cookie in the app's WebView store, not just this site's,
        // before the two cookies are added. Each setCookie call adds a single name=value pair for
        // SITE_URL.
        cookieManager.removeAllCookie();
        cookieManager.setCookie(SITE_URL, "token=" + DBHelper.getTokenEnc());
        cookieManager.setCookie(SITE_URL, "hidePanel=1");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                // Posting to the main looper keeps the label update on the UI thread whatever
                // thread the callback arrives on.
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        tvUrl.setText(url);
                    }
                });
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        tvUrl.setText(url);
                        // Back is enabled only when the history index is above 0, meaning a page
                        // exists before the current one; the ivPrev click checks the same
                        // condition.
                        enableButton(wv.copyBackForwardList().getCurrentIndex() > 0, ivPrev);
                        enableButton(wv.canGoForward(), ivNext);
                    }
                });
                super.onPageFinished(view, url);
            }
        });

        wv.loadUrl(SITE_URL);
    }

    private void runOnUI(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void initView() {
        wv = (WebView) findViewById(R.id.wv);
        tvUrl = (TextView) findViewById(R.id.tvUrl);
        ivPrev = (ImageView) findViewById(R.id.ivPrev);
        ivNext = (ImageView) findViewById(R.id.ivNext);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        ivBrowser = (ImageView) findViewById(R.id.ivBrowser);
        ivClose = (ImageView) findViewById(R.id.ivClose);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wv.reload();
            }
        });

        ivPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wv.copyBackForwardList().getCurrentIndex() > 0) {
                    wv.goBack();
                }
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wv.canGoForward()) {
                    wv.goForward();
                }
            }
        });

        ivBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIntentUrl();
            }
        });

        // consume clicks so they don't reach the web view below the bottom bar
        findViewById(R.id.rlBot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        // Both navigation buttons start disabled and are first re-evaluated in onPageFinished.
        enableButton(false, ivNext);
        enableButton(false, ivPrev);
    }

    private void enableButton(boolean enable, ImageView button) {
        button.setEnabled(enable);
        // A disabled button is drawn at 40% opacity and ignores clicks through setEnabled.
        button.setAlpha(enable ? 1.0f : 0.4f);
    }

    /**
     * Opens the site's root URL in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no such app exists.
     */
    private void openIntentUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SITE_URL_INTENT));
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState writes the WebView's back/forward list into the same bundle, and
        // onRestoreInstanceState reads it back with restoreState after recreation.
        wv.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        wv.restoreState(savedInstanceState);
    }
}
