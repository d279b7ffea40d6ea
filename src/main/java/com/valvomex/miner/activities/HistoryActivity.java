package com.valvomex.miner.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.valvomex.miner.R;
import com.valvomex.miner.UpdateSelectedCoin;
import com.valvomex.miner.fragments.HistoryFragment;
import com.valvomex.miner.fragments.WithdrawFragment;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.views.TabLayoutShadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Wallet screen with two tabs, the withdraw form and the withdrawal history. The "data" extra
 * (the dashboard rows) and the "totp", "verified" and "emailVerif" flags go to the withdraw form.
 * Both tabs share the coin last selected in DBHelper, so the tab being shown re-reads it.
 */
public class HistoryActivity extends BaseActivity {
    private Toolbar toolbar;
    private ViewPager pager;
    private TabLayoutShadow tabLayout;
    private HistoryPagerAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayoutShadow) findViewById(R.id.tabs);
        initToolbar();

        ArrayList<BoardCurrencyItem> data = (ArrayList<BoardCurrencyItem>) getIntent().getSerializableExtra("data");
        boolean totp = getIntent().getBooleanExtra("totp", false);
        boolean emailVerif = getIntent().getBooleanExtra("emailVerif", false);
        boolean verified = getIntent().getBooleanExtra("verified", false);

        adapter = new HistoryPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(WithdrawFragment.getInstance(data, totp, verified, emailVerif), getString(R.string.tabWithdraw).toUpperCase());
        adapter.addFragment(new HistoryFragment(), getString(R.string.menuHistory).toUpperCase());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The other tab may have changed the selected coin meanwhile.
                Fragment f = adapter.getItem(position);
                if (f instanceof UpdateSelectedCoin) {
                    ((UpdateSelectedCoin) f).updateCoin();
                }
            }
        });
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.itemWallet));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages in the order they were added, each with its tab title. getItem returns the page's
     * fragment itself, so callers can reach the live page through it.
     */
    public static class HistoryPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * After a restart the fragment manager hands back the page it restored instead of the one
         * added here; that one is kept from then on, so getItem returns the page on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
