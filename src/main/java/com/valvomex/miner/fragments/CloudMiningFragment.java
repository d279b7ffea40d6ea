/*
 * Hosts a two-tab pager of a contracts list and a hash-buying page, built with HistoryActivity's
 * pager adapter. The contracts page reports back through OnBuyContractListener, and each callback
 * switches to the buy page and passes on the chosen coin or contract. A non-empty "data" argument
 * opens the buy page at once with that currency preset.
 */
package com.valvomex.miner.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.valvomex.miner.OnBuyContractListener;
import com.valvomex.miner.R;
import com.valvomex.miner.activities.HistoryActivity;
import com.valvomex.miner.models.CloudContract;
import com.valvomex.miner.views.TabLayoutShadow;

public class CloudMiningFragment extends BaseFragment implements OnBuyContractListener {
    private ViewPager pager;
    private TabLayoutShadow tabLayout;
    /**
     * Stays empty without a "data" argument; getString can return null, which is why the check in
     * onViewCreated tests for both null and empty.
     */
    private String cloudCC = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            if(getArguments().containsKey("data")){
                cloudCC = getArguments().getString("data");
            }
        }
        pager = (ViewPager) view.findViewById(R.id.pager);

        HistoryActivity.HistoryPagerAdapter adapter = new HistoryActivity.HistoryPagerAdapter(getChildFragmentManager());
        AllContractsFragment f = new AllContractsFragment();
        // Lets the contracts page call onBuyContract and onIncompleteContract here.
        f.setListener(this);
        adapter.addFragment(f, getString(R.string.fContracts).toUpperCase());
        adapter.addFragment(new BuyHashFragment(), getString(R.string.fBuyHash).toUpperCase());

        pager.setAdapter(adapter);
        // With two pages this keeps both created, so getItem(1) returns a live BuyHashFragment.
        pager.setOffscreenPageLimit(2);
        tabLayout = (TabLayoutShadow) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        if(cloudCC != null && !cloudCC.isEmpty()){
            openBuyFragment();
        }

    }

    private void openBuyFragment(){
        try{
            // Page 1 is the buy page because it was added second; any exception is printed and the
            // pager stays where it is.
            Fragment f = ((HistoryActivity.HistoryPagerAdapter) pager.getAdapter()).getItem(1);
            if(f instanceof BuyHashFragment){
                ((BuyHashFragment)f).setCC(cloudCC, true);
                pager.setCurrentItem(1);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onBuyContract(String coin) {
        try {
            Fragment f = ((HistoryActivity.HistoryPagerAdapter) pager.getAdapter()).getItem(1);
            if (f instanceof BuyHashFragment) {
                ((BuyHashFragment) f).setNewSelectedCC(coin);
                // The coin is set before switching pages; exceptions here are swallowed.
                pager.setCurrentItem(1);
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onIncompleteContract(CloudContract contract) {
        try {
            Fragment f = ((HistoryActivity.HistoryPagerAdapter) pager.getAdapter()).getItem(1);
            if (f instanceof BuyHashFragment) {
                // Here the page switches before the contract is shown, the reverse of
                // onBuyContract.
                pager.setCurrentItem(1);
                ((BuyHashFragment) f).showContract(contract);
            }
        }catch (Exception e){

        }
    }
}
