package com.valvomex.miner;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

/**
 * Slides the caret under the tab of the page being shown and dims the other tab. The caret is one
 * tab wide and starts under the first tab.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    static final float UNSELECTED_ALPHA = 0.5f;

    private final MainActivity activity;
    private final LinearLayout minerButton;
    private final LinearLayout walletButton;

    PageChangeListener(MainActivity activity, LinearLayout minerButton, LinearLayout walletButton) {
        this.activity = activity;
        this.minerButton = minerButton;
        this.walletButton = walletButton;
        // The pager opens on the miner page.
        onPageSelected(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Halfway between the pages the caret is half a tab to the right.
        activity.caret.setTranslationX((position + positionOffset) * activity.caret.getWidth());
    }

    @Override
    public void onPageSelected(int position) {
        minerButton.setAlpha(position == 0 ? 1f : UNSELECTED_ALPHA);
        walletButton.setAlpha(position == 1 ? 1f : UNSELECTED_ALPHA);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
