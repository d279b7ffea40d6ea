/*
 * Runs the main screen in one of two modes chosen by the "mining" intent extra. In mining-only
 * mode it turns off notifications, swaps the toolbar for a bar with logout and settings buttons,
 * shows DashboardFragment, locks the drawer and returns from onCreate early. Otherwise it builds
 * the language popup and the drawer, then shows the screen stored by DBHelper, or Chat for a
 * "push" launch, or the position saved in the instance state. Drawer taps pass through onItemClick
 * to selectDrawerItem, which swaps fragments in content_frame and records titlePos for
 * onSaveInstanceState. A full wake lock is held from onCreate to onDestroy, and a banner's
 * visibility persists through DBHelper.
 */
package com.valvomex.miner.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MyAlarmReceiver;
import com.valvomex.miner.MyFirebaseInstanceIDService;
import com.valvomex.miner.R;
import com.valvomex.miner.adapters.DrawerAdapter;
import com.valvomex.miner.fragments.AffiliationFragment;
import com.valvomex.miner.fragments.HashRateFragment;
import com.valvomex.miner.fragments.ChatFragment;
import com.valvomex.miner.fragments.CloudMiningFragment;
import com.valvomex.miner.fragments.DashboardFragment;
import com.valvomex.miner.fragments.SupportFragment;
import com.valvomex.miner.models.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivityNew extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView lvNavigation;
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout rlBannerLayout;
    private ImageView ivClose;
    private RoundedImageView ivBanner;
    private ImageView ivLang;
    private TextView tvLang;
    private PercentRelativeLayout lLang;
    private View vUp;
    private View vDown;

    private List<DrawerItem> data;
    private PopupMenu popup;

    /**
     * Name and drawer position of the last row shown; titlePos is saved under "pos" and read back
     * in onCreate.
     */
    private String title = "";
    private int titlePos = 0;

    private MyAlarmReceiver alarm = new MyAlarmReceiver();

    /**
     * Both delegate to the alarm receiver, passing this activity as the context.
     */
    public void startAlarm() {
        alarm.setAlarm(this);
    }

    public void cancelAlarm() {
        if (alarm != null) alarm.cancelAlarm(this);
    }

    /**
     * Set from the "mining" extra; when true onCreate returns before initDrawer and initPopup, so
     * lvNavigation, popup and mDrawerToggle stay null and later callbacks check this flag before
     * touching them.
     */
    private boolean miningOnly = false;
    private PowerManager.WakeLock wakeLock;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ivBanner = (RoundedImageView) findViewById(R.id.ivBanner);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        rlBannerLayout = (RelativeLayout) findViewById(R.id.rlBannerLayout);
        // The banner starts hidden and transparent, then is restored from the stored flag: a
        // closed banner stays GONE at alpha 0, an open one is VISIBLE at alpha 1.
        rlBannerLayout.setVisibility(View.GONE);
        rlBannerLayout.setAlpha(0.0f);
        rlBannerLayout.setVisibility(DBHelper.isBannerClosed() ? View.GONE: View.VISIBLE);
        rlBannerLayout.setAlpha(DBHelper.isBannerClosed() ? 0.0f: 1.0f);


        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBannerLayout.setVisibility(View.GONE);
                // The drawer stays locked in mining-only mode, which has no navigation list.
                if(!miningOnly)
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                sendCloseBannerEvent();
                // Stored so the banner stays hidden on later launches.
                DBHelper.setBannerClosed();
            }
        });

        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked closed before opening, so the banner is not shown again even if the user
                // never returns.
                DBHelper.setBannerClosed();
                sendOpenBannerEvent();
                if(!miningOnly)
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                openBannerUrl(rlBannerLayout);
            }
        });

        // Consume clicks so they don't reach the views below the banner
        rlBannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock keeps the screen and CPU awake from the moment the activity is created
        // until it is destroyed.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
        // Acquired without a timeout; released only in onDestroy.
        wakeLock.acquire();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Missing extra means the full drawer mode.
        miningOnly = getIntent().getBooleanExtra("mining", false);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(miningOnly) {

            // Notifications are switched off in the stored settings as well as stopped here, so
            // the change outlasts this screen.
            DBHelper.setUseNotifcations(false);
            MyFirebaseInstanceIDService.stopSending();

            toolbar.setVisibility(View.GONE);
            // rlToolbar replaces the hidden toolbar and carries the logout and settings buttons
            // wired below.
            findViewById(R.id.rlToolbar).setVisibility(View.VISIBLE);

            findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutNoToast();
                }
            });
            findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivityNew.this, SettingsActivity.class));
                }
            });

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, new DashboardFragment()).commit();
            // Locked closed because this mode never fills the drawer list; the return skips the
            // drawer, language menu, action bar, screen restore and PIN prompt.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }


        if(savedInstanceState != null && savedInstanceState.containsKey("pos")) {
            // Read here so the restore step below can reopen the row that was showing before
            // recreation.
            titlePos = savedInstanceState.getInt("pos");
        }

        // Removes any click listener from the logo.
        findViewById(R.id.logo).setOnClickListener(null);

        lvNavigation = (ListView) findViewById(R.id.left_drawer);

        vUp = findViewById(R.id.vUp);
        vDown = findViewById(R.id.vDown);

        ivLang = (ImageView) findViewById(R.id.ivLang);
        tvLang = (TextView) findViewById(R.id.tvLang);
        lLang = (PercentRelativeLayout) findViewById(R.id.lLang);

        // initPopup must run first: initLangMenu reads titles from the popup's menu.
        initPopup();
        initLangMenu();

        lLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper shows the popup's own menu, so item taps still reach the listener set
                // in initPopup; it forces icons and aligns left on lLang.
                MenuPopupHelper menuHelper = new MenuPopupHelper(MainActivityNew.this, (MenuBuilder) popup.getMenu(), lLang);
                menuHelper.setForceShowIcon(true);
                menuHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        vUp.setVisibility(View.VISIBLE);
                        vDown.setVisibility(View.GONE);
                    }
                });
                menuHelper.setGravity(Gravity.LEFT);
                menuHelper.show();
                // While the menu is open vUp is hidden and vDown shown; both dismiss listeners
                // swap them back.
                vUp.setVisibility(View.GONE);
                vDown.setVisibility(View.VISIBLE);
            }
        });

        // initDrawer creates mDrawerToggle, so it must run before addDrawerListener.
        initDrawer();

        mDrawer.addDrawerListener(mDrawerToggle);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // Only positions 0 to 5 are ever stored, because onItemClick skips 6 and 7. The "push"
        // extra forces position 1, which is Chat. A recreated activity keeps the screen it showed.
        int pos = DBHelper.getLastScreen();

        if(getIntent().getBooleanExtra("push", false))
            pos = 1;

        if(savedInstanceState != null && savedInstanceState.containsKey("pos"))
            pos = titlePos;

        // This list has no header, so pos indexes data directly.
        selectDrawerItem(pos, data.get(pos));

        // Asks for a PIN only when none is stored and the user has not declined before.
        if(DBHelper.getPincode() == null && !DBHelper.getPincodeCanceled()) {
            showRequestPinDialog().show();
        }
    }

    private void initPopup() {
        popup = new PopupMenu(this, lLang);
        popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The menu title is shortened for the label, e.g. a title "English (US)" shows as
                // "English".
                tvLang.setText(getLangShortName(item.getTitle().toString()));
                ivLang.setImageResource(getLangIcon(item.getItemId()));
                saveNewLang(item.getItemId());
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                vUp.setVisibility(View.VISIBLE);
                vDown.setVisibility(View.GONE);
            }
        });
    }

    private void initLangMenu() {
        // The stored code may be in any case; both lookups below lowercase it.
        String lang = DBHelper.getUserSettings(false).getLangCode();
        ivLang.setImageResource(getLangIcon(lang));
        tvLang.setText(getLangNameText(lang));
    }

    private String getLangNameText(String code) {
        String s;
        // Codes are lowercased, so a stored "zh-rTW" matches "zh-rtw"; "zh-rhk" shares the
        // traditional entry and any unknown code falls back to the English item.
        switch (code.toLowerCase()) {
            case "ru":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_ru).getTitle().toString());
                break;
            case "en":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_en).getTitle().toString());
                break;
            case "pt":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_pt).getTitle().toString());
                break;
            case "zh-rtw":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_zh_t).getTitle().toString());
                break;
            case "zh-rhk":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_zh_t).getTitle().toString());
                break;
            case "zh-rcn":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_zh_s).getTitle().toString());
                break;
            case "hi":
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_hi).getTitle().toString());
                break;
            default:
                s = getLangShortName(popup.getMenu().findItem(R.id.pop_en).getTitle().toString());
                break;
        }
        return s;
    }

    private String getLangShortName(String s) {
        // The regex deletes everything from the first space that has text after it, so "English
        // (US)" becomes "English" and a title without such a space is returned unchanged.
        return s.replaceAll(" (.+)", "");
    }

    /**
     * Maps a menu item id to a code such as "zh-rTW", then stores and applies it lowercased,
     * matching the lowercase cases that getLangNameText and getLangIcon test.
     */
    private void saveNewLang(int id) {
        String lang;
        switch (id) {
            case R.id.pop_ru:
                lang = "ru";
                break;
            case R.id.pop_en:
                lang = "en";
                break;
            case R.id.pop_pt:
                lang = "pt";
                break;
            case R.id.pop_zh_t:
                lang = "zh-rTW";
                break;
            case R.id.pop_zh_s:
                lang = "zh-rCN";
                break;
            case R.id.pop_hi:
                lang = "hi";
                break;
            default:
                lang = "en";
                break;
        }
        // Saved before setNewLocal so the stored code is already in place when the locale is
        // applied.
        DBHelper.saveLang(lang.toLowerCase());
        setNewLocal(lang.toLowerCase());
    }

    /**
     * Same mapping as the id overload, keyed by stored code: all three Chinese codes share
     * ic_china2 and anything unknown gets ic_amer, which every branch writes over the initial
     * value.
     */
    private int getLangIcon(String code) {
        int icon = R.drawable.ic_amer;
        switch (code.toLowerCase()) {
            case "ru":
                icon = R.drawable.ic_rus;
                break;
            case "en":
                icon = R.drawable.ic_amer;
                break;
            case "pt":
                icon = R.drawable.ic_brazil;
                break;
            case "zh-rtw":
                icon = R.drawable.ic_china2;
                break;
            case "zh-rhk":
                icon = R.drawable.ic_china2;
                break;
            case "zh-rcn":
                icon = R.drawable.ic_china2;
                break;
            case "hi":
                icon = R.drawable.ic_hindi;
                break;
            default:
                icon = R.drawable.ic_amer;
                break;
        }
        return icon;
    }

    /**
     * Keyed by menu item id for a fresh popup choice; both traditional and simplified Chinese use
     * ic_china2.
     */
    private int getLangIcon(int id) {
        int icon = R.drawable.ic_amer;
        switch (id) {
            case R.id.pop_ru:
                icon = R.drawable.ic_rus;
                break;
            case R.id.pop_en:
                icon = R.drawable.ic_amer;
                break;
            case R.id.pop_pt:
                icon = R.drawable.ic_brazil;
                break;
            case R.id.pop_zh_t:
                icon = R.drawable.ic_china2;
                break;
            case R.id.pop_zh_s:
                icon = R.drawable.ic_china2;
                break;
            case R.id.pop_hi:
                icon = R.drawable.ic_hindi;
                break;
            default:
                icon = R.drawable.ic_amer;
                break;
        }
        return icon;
    }

    /**
     * No header view is added, so list positions equal the indexes noted on each row.
     */
    private void initDrawer() {
        data = new ArrayList<>();
        data.add(new DrawerItem(getString(R.string.itemWallet), R.drawable.dashboard, DrawerItem.TYPE.ITEM)); // 0
        data.add(new DrawerItem(getString(R.string.itemChat), R.drawable.ic_chat, DrawerItem.TYPE.ITEM)); // 1
        data.add(new DrawerItem(getString(R.string.itemCoins), R.drawable.ic_coins, DrawerItem.TYPE.ITEM)); // 2
        data.add(new DrawerItem(getString(R.string.itemCalculator), R.drawable.ic_calculator, DrawerItem.TYPE.ITEM)); // 3
        data.add(new DrawerItem(getString(R.string.itemCloudMining), R.drawable.ic_cloud, DrawerItem.TYPE.ITEM)); // 4

        data.add(new DrawerItem(DrawerItem.TYPE.DIVIDER)); // 5

        data.add(new DrawerItem(getString(R.string.itemSupport), R.drawable.ic_support, DrawerItem.TYPE.ITEM)); // 6
        data.add(new DrawerItem(getString(R.string.itemSettings), R.drawable.settings, DrawerItem.TYPE.ITEM)); // 7

        DrawerAdapter adapter = new DrawerAdapter(data, this);
        lvNavigation.setAdapter(adapter);
        lvNavigation.setOnItemClickListener(this);

        // Add a toggle button to the drawer layout
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the stored title on close and open, so the toolbar always shows the
                // current screen's name.
                getSupportActionBar().setTitle(title);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens, so it does not stay over the
                // drawer.
                hideSoftKeyboard(drawerView);
                getSupportActionBar().setTitle(title);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Support (6) and Settings (7) are not stored, so a later launch never reopens them; the
        // divider (5) is stored.
        if(position != 6 && position != 7) {
            DBHelper.setLastScreen(position);
        }
        selectDrawerItem(position, data.get(position));
    }

    /**
     * Position 7 opens SettingsActivity; every other position picks a fragment class, with 5 and
     * unknown values falling to DashboardFragment, and replaces content_frame only when a
     * different class is showing.
     */
    public void selectDrawerItem(int position, DrawerItem menuItem) {
        Fragment fragment = null;
        Class fragmentClass;

        if(position == 7) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {

            switch (position) {
                case 0:
                    fragmentClass = DashboardFragment.class;
                    break;
                case 1:
                    fragmentClass = ChatFragment.class;
                    break;
                case 2:
                    fragmentClass = AffiliationFragment.class;
                    break;
                case 3:
                    fragmentClass = HashRateFragment.class;
                    break;
                case 4:
                    fragmentClass = CloudMiningFragment.class;
                    break;
                case 6:
                    fragmentClass = SupportFragment.class;
                    break;
                default:
                    fragmentClass = DashboardFragment.class;
            }

            Fragment old = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // Skipping a same-class fragment means re-tapping the current row only closes the
            // drawer, and after recreation the fragment the FragmentManager restored is kept, not
            // rebuilt.
            if (old == null || old.getClass() != fragmentClass) {
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Slide-in and slide-out animations from the platform apply to this replace.
                transaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                transaction.replace(R.id.content_frame, fragment).commit();

                title = menuItem.getName();
            }
        }

        // refresh the title
        if(position != 7) {
            titlePos = position;
            title = data.get(titlePos).getName();
            setTitle(data.get(titlePos).getName());
        }

        mDrawer.closeDrawers();
    }

    /**
     * Shows a CloudMiningFragment that gets ccCode under the "data" argument; unlike
     * selectDrawerItem it always makes a new instance and leaves titlePos, title and the stored
     * last screen unchanged.
     */
    public void openCloudMiningFragment(String ccCode) {

        CloudMiningFragment f = new CloudMiningFragment();

        Bundle args = new Bundle();
        args.putString("data", ccCode);
        f.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f)
                .commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends titles to the action bar; in mining-only mode that bar belongs to the hidden
        // toolbar.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        wakeLock.release();
        super.onDestroy();
    }

    /**
     * The keep-screen flag is read again on each resume, so a changed setting applies when the
     * user comes back to this activity.
     */
    protected void onResume() {
        super.onResume();

        if(DBHelper.isKeepScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.

        if(!miningOnly)
            mDrawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the recreated activity shows the same row.
        outState.putInt("pos", titlePos);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggls
        if(!miningOnly)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if(!miningOnly && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. OK opens AuthenticationActivity with
     * MODE_FIRST_PASS, and Cancel stores the refusal so the prompt is not shown again.
     */
    private AlertDialog showRequestPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.setPinPlease))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(MainActivityNew.this, AuthenticationActivity.class).putExtra("data", AuthenticationActivity.MODE_FIRST_PASS));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        DBHelper.setPincodeCanceled();
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
