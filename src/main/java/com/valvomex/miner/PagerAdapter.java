/*
 * Supplies the main screen's pager with its two pages, building a new miner fragment for position
 * 0 and a wallet fragment for any other position.
 */
package com.valvomex.miner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvomex.miner.fragments.MiningFragment;
import com.valvomex.miner.fragments.WalletFragment;

/**
 * The two pages of the main screen: the miner (0) and the wallet (1).
 */
class PagerAdapter extends FragmentPagerAdapter {

    PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new MiningFragment();
        return new WalletFragment();
    }

    @Override
    public int getCount() {
        // Must match the positions getItem tells apart; any extra position would also get a wallet
        // page.
        return 2;
    }
}
