/*
 * Shows the chat rooms as swipeable tabs, one ChatRoomFragment per room, fed by the chat service
 * reached through MinerApplication.getChatBinder(). onCreate subscribes to the user-auth and
 * room-list streams and starts the socket. A null user name logs the user out. Each room list
 * replaces chats, and setAdapterUI rebuilds the adapter, tabs and listeners on the views found in
 * onViewCreated, then opens the last saved room or the user's language room. Choosing a tab moves
 * the service's selected channel, hands the room subscription from the old page's fragment to the
 * new one and saves the room as the last chat. Both subscriptions are disposed in onDestroy.
 */
package com.valvomex.miner.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.activities.BaseActivity;
import com.valvomex.miner.models.RoomItem;
import com.valvomex.miner.tracker.AnswersEventHelper;
import com.valvomex.miner.tracker.CustomEventFabric;
import com.valvomex.miner.views.ChatUserInfo;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseFragment {

    /**
     * Tab positions in onTabSelected index straight into this list, which matches the adapter's
     * order because the adapter is built from it in setAdapterUI.
     */
    private List<RoomItem> chats;
    private ChatPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RelativeLayout rlLoading;

    /**
     * Both consumers are assigned in onCreate before subscribeUserAuth and subscribeRooms run,
     * because those calls pass the field's value at the time of the call.
     */
    private Consumer<List<RoomItem>> onRooms;
    private Consumer<ChatUserInfo> onUserAuth;
    private Disposable roomsSubscription;
    private Disposable authSubscribtion;
    /**
     * Position of the room whose fragment currently holds the subscription; onTabSelected
     * unsubscribes that fragment before moving to the new position.
     */
    private int selectedChat = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendEnterChatEvent();
        chats = new ArrayList<>();
        onUserAuth = new Consumer<ChatUserInfo>() {
            @Override
            public void accept(@NonNull ChatUserInfo chatUserInfo) throws Exception {
                // A null name is treated as not logged in; logout touches the activity, so it is
                // posted to the main thread.
                if (chatUserInfo.getName() == null){
                    runFromMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)getActivity()).logout();
                        }
                    });
                }
                else{
                    Log.d("MIINE", "got auth");
                }
            }
        };
        onRooms = new Consumer<List<RoomItem>>() {
            @Override
            public void accept(@NonNull final List<RoomItem> roomItems) throws Exception {
                Log.d("MIINE", "got rooms");
                // Each emission replaces the whole room list rather than adding to it, and
                // setAdapterUI then builds a fresh adapter from it. The list is replaced on the
                // main thread, which reads it.
                runFromMainThread(new Runnable() {
                    @Override
                    public void run() {
                        chats.clear();
                        chats.addAll(roomItems);
                        setAdapterUI();
                    }
                });
            }
        };
        subscribeUserAuth();
        subscribeRooms();
        // Without a binder nothing is subscribed and the socket is not started, so the loading
        // view shown in onViewCreated is never hidden.
        if (MinerApplication.getChatBinder()!= null)
            MinerApplication.getChatBinder().getService().startSocket();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item is removed, so no options menu shows while the chat is open.
        menu.clear();
    }

    private void sendEnterChatEvent(){
        Map<String, String> atrs = new HashMap<>();
        // The language comes from the system configuration rather than from the app's own
        // settings.
        atrs.put("lang", Resources.getSystem().getConfiguration().locale.getLanguage());
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("chatOpened", atrs));
    }

    /**
     * The room code is sent under the "lang" attribute, the same key the chat-opened event uses
     * for the device language.
     */
    private void sendOpenRoomEvent(String code){
        Map<String, String> atrs = new HashMap<>();
        atrs.put("lang", code);
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("openRoom", atrs));
    }

    /**
     * The Disposable is kept for onDestroy; it stays null when there is no binder, which onDestroy
     * checks for.
     */
    private void subscribeUserAuth(){
        if (MinerApplication.getChatBinder()!= null){
            authSubscribtion = MinerApplication.getChatBinder().getService().subscribeUserAuth(onUserAuth);
        }
    }

    private void subscribeRooms(){
        if (MinerApplication.getChatBinder()!= null){
            roomsSubscription = MinerApplication.getChatBinder().getService().subscribeGetRooms(onRooms);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rlLoading = (RelativeLayout)view.findViewById(R.id.rlLoading);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        Log.d("MIINE", "start loading");
        // The loading view stays up until setAdapterUI runs for a room list.
        showLoading(true);
    }

    private void showLoading(boolean show){
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // Disposal happens in onDestroy rather than onDestroyView, matching the subscriptions made
        // in onCreate, so room lists keep arriving while the view is rebuilt.
        if (authSubscribtion != null && !authSubscribtion.isDisposed()){
            authSubscribtion.dispose();
        }
        if (roomsSubscription != null && !roomsSubscription.isDisposed()){
            roomsSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Keeps the page fragment and its room at the same index in two lists; addFragment is the only
     * way to add, so both lists stay the same length and getCount can read either.
     */
    class ChatPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<RoomItem> mRoomList = new ArrayList<>();


        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, RoomItem item) {
            mFragmentList.add(fragment);
            mRoomList.add(item);
        }

        public RoomItem getRoomAtPosition(int pos){
            return mRoomList.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mRoomList.get(position).getName();
        }

        /**
         * Builds the tab's own view with the room name and its flag icon; it is inflated without a
         * parent and attached later by setCustomView.
         */
        public View getCustomTabView(int position) {
            RoomItem item =  mRoomList.get(position);

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, null);
            TextView name = (TextView) v.findViewById(R.id.tvName);
            name.setText(item.getName());

            ImageView icon = (ImageView) v.findViewById(R.id.ivIcon);
            icon.setImageResource(getRoomIcon(item.getCode()));
            return v;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try{
                super.finishUpdate(container);
            } catch (NullPointerException nullPointerException){
                System.out.println ("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            }
        }

        private int getRoomIcon(String code) {
            // Codes not listed keep this default; for example "jp" gets ic_rus. "pt" and "br"
            // share the same icon.
            int result = R.drawable.ic_rus;
            switch (code){
                case "ru":
                    result = R.drawable.ic_rus;
                    break;
                case "pl":
                    result = R.drawable.ic_polish;
                    break;
                case "en":
                    result = R.drawable.ic_amer;
                    break;
                case "cn":
                    result = R.drawable.ic_china;
                    break;
                case "cz":
                    result = R.drawable.ic_czech;
                    break;
                case "fr":
                    result = R.drawable.ic_french;
                    break;
                case "de":
                    result = R.drawable.ic_german;
                    break;
                case "it":
                    result = R.drawable.ic_italian;
                    break;
                case "rs":
                    result = R.drawable.ic_serb;
                    break;
                case "es":
                    result = R.drawable.ic_espan;
                    break;
                case "pt":
                    result = R.drawable.ic_brazil;
                    break;
                case "ua":
                    result = R.drawable.ic_ukr;
                    break;
                case "br":
                    result = R.drawable.ic_brazil;
                    break;
            }

            return result;
        }
    }

    private void setAdapterUI() {
        Log.d("MIINE", "setAdapterUI");
        runFromMainThread(new Runnable() {

            @Override
            public void run() {
                // With an empty list or a detached fragment no adapter is built, but the loading
                // view is still hidden below.
                if (!chats.isEmpty() && isAdded()){

                    // A fresh adapter on the child fragment manager nests the room pages inside
                    // this fragment.
                    adapter = new ChatPagerAdapter(getChildFragmentManager());
                    for(RoomItem room : chats){
                        adapter.addFragment(ChatRoomFragment.newInstance(room.getCode()), room);
                    }
                    // The restored room is made the selected channel before its page is created,
                    // so that page subscribes to the service's events.
                    if (MinerApplication.getChatBinder()!= null)
                        MinerApplication.getChatBinder().getService().setSelectedChannelId(adapter.getRoomAtPosition(getLastChatPosition()).getCode());
                    // Listeners from an earlier room list are dropped, so each is added only once.
                    tabLayout.clearOnTabSelectedListeners();
                    viewPager.clearOnPageChangeListeners();
                    viewPager.setAdapter(adapter);
                    // setupWithViewPager makes one tab per adapter page, so tab i shows room i and
                    // the loop below can pair them by index.
                    tabLayout.setupWithViewPager(viewPager);
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        tab.setCustomView(adapter.getCustomTabView(i));
                    }
                    // getLastChatPosition reads the new adapter, so it only works once the loop
                    // above has filled it.
                    int page = getLastChatPosition();
                    selectedChat = page;
                    // ViewPager raises limits below 1 to 1, so the neighbouring pages are still
                    // created.
                    viewPager.setOffscreenPageLimit(0);
                    viewPager.setCurrentItem(page);
                    // The listener is not attached yet, so the first tab's custom view is marked
                    // selected here by hand.
                    tabLayout.getTabAt(page).getCustomView().setSelected(true);


                    // Added after the first page is set, so that initial choice does not fire this
                    // listener, send an open-room event or save a last chat.
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {

                            // The service's channel moves first, then the old page's fragment is
                            // unsubscribed and the new one subscribed.
                            if (MinerApplication.getChatBinder()!= null)
                                MinerApplication.getChatBinder().getService().setSelectedChannelId(chats.get(tab.getPosition()).getCode());

                            if (adapter != null) {
                                // selectedChat still holds the previous position at this point.
                                ChatRoomFragment f = (ChatRoomFragment) adapter.getItem(selectedChat);
                                if (f != null) {
                                    f.unsubscibe();
                                }
                            }
                            selectedChat = tab.getPosition();
                            ((ChatRoomFragment) adapter.getItem(selectedChat)).subscribe();
                            sendOpenRoomEvent(chats.get(tab.getPosition()).getCode());
                            // Saved so that getLastChatPosition reopens this room the next time a
                            // room list arrives.
                            DBHelper.setLastChat(chats.get(tab.getPosition()).getCode());
                            viewPager.setCurrentItem(tab.getPosition(), true);

                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Runs on swipes as well as tab taps, so the channel joined always
                            // follows the visible page.
                            joinSelectedChannel();
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    // The first page was set before this listener existed, so its channel is
                    // joined here directly.
                    joinSelectedChannel();


                }
                // Runs whether or not the adapter was rebuilt, so an empty room list also ends the
                // loading state.
                showLoading(false);
            }
        });
    }

    private int getLastChatPosition() {
        // With no saved chat, the user's language code is used instead. For example, with nothing
        // saved and language "de", the page whose room code is "de" opens. The Chinese languages
        // ("zh-rcn", "zh-rtw", "zh-rhk") open the "cn" room. If no room matches, page 0 opens.
        String code =  DBHelper.getLastChat().isEmpty() ?  DBHelper.getUserSettings(false).getLangCode() :  DBHelper.getLastChat();
        if (code.startsWith("zh")) code = "cn";
        int padge = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getRoomAtPosition(i).getCode().equals(code)) {
                padge = i;
                break;
            }
        }
        return padge;
    }

    private void joinSelectedChannel() {
        if (MinerApplication.getChatBinder()!= null){
            // The channel is the room code of the page the ViewPager currently shows.
            String channel = adapter.getRoomAtPosition(viewPager.getCurrentItem()).getCode();
            MinerApplication.getChatBinder().getService().joinChannel(channel);
        }
    }
}
