/*
 * Hosts the app's main screen: a navigation drawer whose rows switch the fragment in
 * content_frame, plus a closable banner. onCreate builds the drawer rows, adds a header view above
 * them, wires the drawer toggle and toolbar, and sets up the banner's close and open taps. A
 * drawer tap goes from onItemClick to selectDrawerItem, which maps the list position to a fragment
 * or to logout. A full wake lock is taken in onCreate and held until onDestroy.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valvomex.miner.R;
import com.valvomex.miner.adapters.DrawerAdapter;
import com.valvomex.miner.fragments.AffiliationFragment;
import com.valvomex.miner.fragments.ChatFragment;
import com.valvomex.miner.fragments.MiningFragment;
import com.valvomex.miner.fragments.WalletFragment;
import com.valvomex.miner.models.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView lvNavigation;
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout rlBannerLayout;
    private ImageView ivClose;
    private ImageView ivBanner;

    /**
     * Rows under the list header, so a row's list position is always its index here plus one.
     */
    private List<DrawerItem> data;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock keeps the screen and CPU awake from the moment the activity is created
        // until it is destroyed.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
        // Acquired without a timeout; onDestroy holds the only release, so the lock lasts as long
        // as the activity.
        wakeLock.acquire();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        lvNavigation = (ListView) findViewById(R.id.left_drawer);

        data = new ArrayList<>();

        // Once the header is added these become list positions 1 to 7: Miner 1, Chatt 2, Wallet 3,
        // Free coins 4, divider 5, Settings 6, Logout 7; selectDrawerItem depends on these
        // numbers.
        data.add(new DrawerItem("Miner", R.drawable.ic_miner, DrawerItem.TYPE.ITEM));
        data.add(new DrawerItem("Chatt", R.drawable.ic_chat, DrawerItem.TYPE.ITEM));
        data.add(new DrawerItem("Wallet", R.drawable.ic_wallet, DrawerItem.TYPE.ITEM));
        data.add(new DrawerItem("Free coins", R.drawable.ic_coins, DrawerItem.TYPE.ITEM));

        data.add(new DrawerItem(DrawerItem.TYPE.DIVIDER));

        data.add(new DrawerItem("Settings", R.drawable.settings, DrawerItem.TYPE.ITEM));
        data.add(new DrawerItem("Logout", R.drawable.logout, DrawerItem.TYPE.ITEM));

        DrawerAdapter adapter = new DrawerAdapter(data, this);
        lvNavigation.setAdapter(adapter);

        // Setting the ListView header
        LayoutInflater inflater = getLayoutInflater();
        View listHeaderView = inflater.inflate(R.layout.item_header, null);
        // The header takes list position 0 and pushes every data row down by one.
        lvNavigation.addHeaderView(listHeaderView);
        lvNavigation.setOnItemClickListener(this);

        // setSelection only moves the list to the first data row; it does not call onItemClick, so
        // no fragment is shown by it.
        lvNavigation.setSelection(1);
        // Add a toggle button to the drawer layout
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The title is blanked both when the drawer closes and when it opens.
                getSupportActionBar().setTitle("");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("");
            }
        };

        mDrawer.addDrawerListener(mDrawerToggle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These make the toolbar show the toggle's home button; its taps reach
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ivBanner = (ImageView) findViewById(R.id.ivBanner);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        rlBannerLayout = (RelativeLayout) findViewById(R.id.rlBannerLayout);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the banner but keeps its layout space, whereas openBannerUrl
                // uses GONE, which frees it.
                rlBannerLayout.setVisibility(View.INVISIBLE);
            }
        });

        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBannerUrl();
            }
        });
    }

    /**
     * Builds a toggle bound to the toolbar; onCreate creates its own toggle without the toolbar.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    public void selectDrawerItem(int position, DrawerItem menuItem) {
        Fragment fragment = null;
        // Position 6 (Settings) changes no fragment; only the title call and drawer close below
        // run.
        if (position != 6) {
            if (position == 7) {
                // Logout
                logout();
            } else {
                Class fragmentClass;
                switch(position) {
                    case 1:
                        fragmentClass = MiningFragment.class;
                        break;
                    case 2:
                        fragmentClass = ChatFragment.class;
                        break;
                    case 3:
                        fragmentClass = WalletFragment.class;
                        break;
                    case 4:
                        fragmentClass = AffiliationFragment.class;
                        break;
                    // Reached for position 0 (header) and 5 (divider), which both show
                    // MiningFragment.
                    default:
                        fragmentClass = MiningFragment.class;
                }

                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                // replace removes whatever fragment content_frame held before adding the new one.
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        }

        // Update the title and close the drawer
        setTitle(menuItem.getName());
        mDrawer.closeDrawers();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has a header view, so list positions are one ahead of the data
        selectDrawerItem(position, data.get(Math.max(position - 1, 0)));
    }

    private void openBannerUrl() {
        // The banner is removed from the layout before the browser intent starts.
        rlBannerLayout.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://freewallet.org/currency/xmr?pid=minergateapp&c=dark-mask")));
    }

    /**
     * Drops every title, so the toolbar keeps the blank title the drawer callbacks set.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the lock taken in onCreate before the superclass tears down.
        wakeLock.release();
        super.onDestroy();
    }
}
