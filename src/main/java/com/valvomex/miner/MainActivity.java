/*
 * Hosts the main pager screen with miner and wallet tabs, a promotional banner and affiliate
 * buttons. Each view gets its own listener object, which is given this activity so it can call
 * back into it. A full wake lock taken in onCreate is held until onDestroy, so the screen stays on
 * for the whole life of the activity. The pager keeps every page in memory, and one page-change
 * listener receives both tab buttons so it can update them together.
 */
package com.valvomex.miner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MainActivity extends android.support.v4.app.FragmentActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    LinearLayout affiliateButton;
    private LinearLayout affiliateButton2;
    View caret;
    PercentRelativeLayout caretLayout;
    private ImageView banner;
    private ImageView closeButton;
    RelativeLayout bannerLayout;
    private String text="";
    private PowerManager.WakeLock wl;

    /**
     * Hides the banner first, then opens a fixed wallet web page in whichever app handles
     * ACTION_VIEW for that URI.
     */
    final void hideBannerAndOpenWallet() {
        bannerLayout.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://freewallet.org/currency/xmr?pid=PARTNER_ID&c=dark-mask")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the CPU running and the screen at full brightness from the moment
        // the activity is created until it is destroyed.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
        wl.acquire();

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        pager = (ViewPager)findViewById(R.id.pager);
        caret = findViewById(R.id.caret);

        caretLayout = (PercentRelativeLayout) findViewById(R.id.lCaret);
        banner = (ImageView) findViewById(R.id.ivBanner);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        bannerLayout = (RelativeLayout) findViewById(R.id.rlBannerLayout);
        // The banner is made visible on every creation; hideBannerAndOpenWallet is the method here
        // that hides it again.
        bannerLayout.setVisibility(View.VISIBLE);

        LinearLayout minerButton = (LinearLayout) findViewById(R.id.btnMiner);
        minerButton.setOnClickListener(new MinerClickListener(this));
        LinearLayout walletButton = (LinearLayout)findViewById(R.id.btnWallet);
        walletButton.setOnClickListener(new WalletClickListener(this));
        affiliateButton = (LinearLayout)findViewById(R.id.btnAffil);
        affiliateButton.setOnClickListener(new AffiliateClickListener(this));
        affiliateButton2 = (LinearLayout)findViewById(R.id.btnAffil2);
        affiliateButton2.setOnClickListener(new AffiliateCopyClickListener(this));
        pager.setAdapter(pagerAdapter);
        // An off-screen limit equal to the page count keeps every page alive, so switching tabs
        // does not recreate their fragments.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.addOnPageChangeListener(new PageChangeListener(this, minerButton, walletButton));
        closeButton.setOnClickListener(new CloseBannerListener(this));
        banner.setOnClickListener(new BannerClickListener(this));
        Log.d("MINE", "onstart");
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // Balances the acquire in onCreate; without this release the screen would stay on after
        // the activity is gone.
        wl.release();
        super.onDestroy();
    }
}
