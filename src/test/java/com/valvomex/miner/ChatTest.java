package com.valvomex.miner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.miner.activities.WelcomeActivity;
import com.valvomex.miner.services.ChatService;
import com.valvomex.stubs.ChatServer;
import com.valvomex.stubs.StandInServer;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat from the drawer or a push, against the socket.io stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ChatService> service;
    private ChatServer chat;
    /**
     * Set by openChat; the room and list helpers read through it and fail if it is not set.
     */
    private Activity main;

    @Before
    public void connectChatService() throws Exception {
        chat = AppRunner.server().chat;
        service = AppRunner.runChatService();
    }

    @After
    public void stopChatService() {
        service.destroy();
    }

    private StandInServer.Account user(String name) throws Exception {
        return AppRunner.server().addAccount(name + "@example.com", "secret-" + name);
    }

    /** Signs in, launches the app and taps drawer item 1 (Chat); returns the room tabs. */
    private TabLayout openChat(StandInServer.Account account) throws Exception {
        AppRunner.signIn(account);
        main = AppRunner.launch();
        AppRunner.openDrawerItem(main, 1);
        // Room pages attach after the chat fragment, so both the page and its adapter are awaited
        // before callers read rows.
        assertTrue(AppRunner.await(() -> room() != null && list().getAdapter() != null));
        return main.findViewById(R.id.sliding_tabs);
    }

    /** The view of the shown room page. */
    private View room() {
        // Room pages are child fragments of the chat fragment in content_frame.
        Fragment chat = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (chat == null)
            return null;
        // Takes the first child fragment whose user-visible hint is true and that has a view as
        // the shown page.
        for (Fragment f : chat.getChildFragmentManager().getFragments())
            if (f != null && f.getUserVisibleHint() && f.getView() != null)
                return f.getView();
        // Null until the chat fragment and a visible page exist; callers poll this through await.
        return null;
    }

    private RecyclerView list() {
        return room().findViewById(R.id.rvChat);
    }

    /**
     * Assumes a room page is shown; calling it before openChat has succeeded throws a
     * NullPointerException.
     */
    private int count() {
        return list().getAdapter().getItemCount();
    }

    /** The row at pos, scrolled into view. */
    private View row(int pos) throws Exception {
        // The holder exists only once the scrolled row is laid out, so the 100 ms idle comes
        // before the lookup; a position still off screen gives a NullPointerException.
        list().scrollToPosition(pos);
        AppRunner.idle(100);
        return list().findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvMessage)).getText().toString();
    }

    /**
     * The y coordinate of the view within the window, which is compared against the banner's top
     * edge.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /**
     * Posts n messages whose text is the room name plus a counter, such as en1 to en45.
     */
    private void post(StandInServer.Account from, String room, int n) {
        for (int i = 1; i <= n; i++)
            chat.post(from, room, room + i, null);
    }

    @Test
    public void chatLogsInAndShowsTheRoomsAsTabsWithTheFirstJoined() throws Exception {
        StandInServer.Account ann = user("ann");
        TabLayout tabs = openChat(ann);
        assertEquals(chat.rooms.size(), tabs.getTabCount());
        assertEquals("English", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tvName)).getText().toString());
        assertEquals("Deutsch", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tvName)).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(AppRunner.await(() -> chat.joined.containsValue("en")));
    }

    @Test
    public void refusedChatLoginFromAPushLogsOutToWelcome() throws Exception {
        StandInServer.Account gone = user("gone");
        // The account is removed before sign-in, so the stored token is refused when the chat logs
        // in.
        AppRunner.server().accounts.remove(gone.email);
        AppRunner.signIn(gone);
        // The OPEN_DASH action and extra imitate a push; the screen Welcome follows to is expected
        // to carry push=true.
        AppRunner.start(WelcomeActivity.class, new Intent("OPEN_DASH").putExtra("click_action", "OPEN_DASH"));
        assertTrue(AppRunner.follow().getIntent().getBooleanExtra("push", false));
        // The refused chat login leads to a second follow back to Welcome, with a token-expired
        // toast and a cleared login.
        Activity welcome = AppRunner.follow();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals(app.getString(R.string.errTokenExpired), ShadowToast.getTextOfLatestToast());
        assertEquals("", DBHelper.getUserSettings(false).getLogin());
    }

    @Test
    public void roomFeedPagesBackUntilNoneAreLeftAndSwitchesRooms() throws Exception {
        StandInServer.Account bob = user("feedbob");
        chat.messages.get("en").clear();
        chat.messages.get("ru").clear();
        post(bob, "en", 45);
        post(bob, "ru", 3);
        TabLayout tabs = openChat(user("feedann"));
        // Pages hold 20 messages, oldest first: the first page is en26 to en45, so row 19 is en45.
        assertTrue(AppRunner.await(() -> count() == 20));
        assertEquals("en45", text(row(19)));
        // Each scroll to the top loads one page further back, so the count goes 20, 40, then 45,
        // when the 5 oldest are left.
        for (int expected : new int[]{40, 45}) {
            list().scrollToPosition(0);
            assertTrue(AppRunner.await(() -> count() == expected));
        }
        // With nothing older left, another scroll to the top must not change the count, and the
        // 500 ms idle gives any stray request time to land.
        list().scrollToPosition(0);
        AppRunner.idle(500);
        assertEquals(45, count());
        assertEquals("en1", text(row(0)));
        assertEquals(View.GONE, room().findViewById(R.id.rlLoading).getVisibility());

        tabs.getTabAt(1).select();
        // Switching to tab 1 joins ru and shows its three messages; a live post there adds a
        // fourth row.
        assertTrue(AppRunner.await(() -> chat.joined.containsValue("ru") && count() == 3));
        assertEquals("ru3", text(row(2)));
        chat.post(bob, "ru", "live in ru", null);
        assertTrue(AppRunner.await(() -> count() == 4));
        tabs.getTabAt(0).select();
        // Coming back to en starts again from the newest page of 20, so scrolling to the top
        // reloads to 40 rather than keeping 45.
        assertTrue(AppRunner.await(() -> count() == 20 && "en45".equals(text(row(19)))));
        list().scrollToPosition(0);
        assertTrue(AppRunner.await(() -> count() == 40));
    }

    @Test
    public void postedMessageReachesTheRoomsOtherClientsAndNotTheSenderTwice() throws Exception {
        StandInServer.Account bob = user("postbob");
        List<String> bobGot = new CopyOnWriteArrayList<>();
        boolean[] bobJoined = new boolean[1];
        // A second client with its own connection (forceNew) over websocket only; it collects the
        // first argument of each s19 event.
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.forceNew = true;
        Socket bobSocket = IO.socket(AppRunner.server().settings().get("miner.chat"), options);
        bobSocket.on("s19", args -> bobGot.add(args[0].toString()));
        // On connect, the client emits s24 with bob's token, and on its ack emits s32 with the
        // room en, whose ack marks the join.
        bobSocket.on(Socket.EVENT_CONNECT, args -> bobSocket.emit("s24", bob.token,
                (Ack) a -> bobSocket.emit("s32", "en", (Ack) b -> bobJoined[0] = true)));
        bobSocket.connect();
        try {
            StandInServer.Account ann = user("postann");
            openChat(ann);
            // At least two joined entries means both ann and bob are in the room before anything
            // is sent.
            assertTrue(AppRunner.await(() -> bobJoined[0] && chat.joined.size() >= 2));
            int before = count();
            EditText input = room().findViewById(R.id.etMessage);
            View send = room().findViewById(R.id.ivSend);
            int[] at = new int[2];
            send.getLocationInWindow(at);
            int bannerTop = top(main.findViewById(R.id.rlBannerLayout));
            // Input and Send must lie above the banner's top, or the tap below would reach the
            // banner instead of Send.
            assertTrue(top(input) + input.getHeight() <= bannerTop && at[1] + send.getHeight() <= bannerTop);
            input.setText("hello from ann");
            // A tap at the centre of Send, through the window, as a finger gives it.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                        at[0] + send.getWidth() / 2f, at[1] + send.getHeight() / 2f, 0));
            // One new row of type 1, an emptied input, and the text reaching bob together confirm
            // the send.
            assertTrue(AppRunner.await(() -> count() == before + 1));
            assertEquals("", input.getText().toString());
            View mine = row(before);
            assertEquals("hello from ann", text(mine));
            assertEquals(1, list().getChildViewHolder(mine).getItemViewType());
            assertTrue(AppRunner.await(() -> bobGot.toString().contains("hello from ann")));

            // A message from bob arrives for ann as a row of type 0.
            bobSocket.emit("s47", "en", "hi ann");
            assertTrue(AppRunner.await(() -> count() == before + 2));
            assertEquals("hi ann", text(row(before + 1)));
            assertEquals(0, list().getChildViewHolder(row(before + 1)).getItemViewType());
            // After a further 300 ms there is still no extra row and bob has exactly one message,
            // so neither sender got their own message back.
            AppRunner.idle(300);
            assertEquals(before + 2, count());
            assertEquals(1, bobGot.size());

            // A send that the server refuses (a mute not pushed yet) adds no row.
            chat.sanctions.put(ann.token, new long[]{System.currentTimeMillis() + 600000, 0});
            input.setText("refused");
            room().findViewById(R.id.ivSend).performClick();
            AppRunner.idle(500);
            assertEquals(before + 2, count());
            assertEquals(1, bobGot.size());
        } finally {
            // Disconnects in finally so bob's socket cannot feed later tests even when an
            // assertion fails.
            bobSocket.disconnect();
        }
    }

    @Test
    public void messageMenuCopiesQuotesAndMentions() throws Exception {
        StandInServer.Account bob = user("menubob");
        chat.messages.get("en").clear();
        chat.post(bob, "en", "copy me", null);
        openChat(user("menuann"));
        assertTrue(AppRunner.await(() -> count() == 1));
        EditText input = room().findViewById(R.id.etMessage);
        // Each long-click opens a new menu dialog; item 2 is asserted to be Copy, and items 1 and
        // 0 together leave both a quote and a mention in the input.
        for (int item : new int[]{2, 1, 0}) {
            row(0).findViewById(R.id.tvMessage).performLongClick();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Copy", menu.getAdapter().getItem(2).toString());
            shadowOf(menu).performItemClick(item);
            AppRunner.idle(0);
        }
        ClipboardManager clip = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.textCopied), ShadowToast.getTextOfLatestToast());
        // The anchor is the base-36 hashCode of the message's first stored field joined to the
        // author's name with a dash.
        String anchor = Integer.toString((chat.messages.get("en").get(0).get(0) + "-menubob").hashCode(), 36);
        assertEquals(" [" + anchor + "]  @menubob ", input.getText().toString());
    }

    @Test
    public void mentionAfterQuotesIsMarkedAndATappedQuoteStaysHighlightedThroughAFlush() throws Exception {
        StandInServer.Account bob = user("quotebob");
        chat.messages.get("en").clear();
        chat.post(bob, "en", "first", null);
        // The message quotes "first" by its anchor, quotes [x] as well, then mentions quoteann.
        String anchor = Integer.toString((chat.messages.get("en").get(0).get(0) + "-quotebob").hashCode(), 36);
        chat.post(bob, "en", "[" + anchor + "] [x] @quoteann hi", null);
        openChat(user("quoteann"));
        assertTrue(AppRunner.await(() -> count() == 2));
        TextView quoting = row(1).findViewById(R.id.tvMessage);
        Spanned shown = (Spanned) quoting.getText();
        // Each bracketed quote shows as #quote followed by two spaces.
        assertEquals("#quote  #quote  @quoteann hi", shown.toString());
        StyleSpan mention = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        // The mention span starts after two quotes (6 + 2 + 6 + 2 = 16) and ends 9 characters
        // later, at 25, after "@quoteann".
        assertEquals(16, shown.getSpanStart(mention));
        assertEquals(25, shown.getSpanEnd(mention));

        // Tapping the quoting message colours the quoted row 0 with colorQuote.
        quoting.performClick();
        int quote = ContextCompat.getColor(app, R.color.colorQuote);
        assertTrue(AppRunner.await(() -> ((ColorDrawable) row(0).getBackground()).getColor() == quote));
        // Flushed within the highlight's second, which then ends on an empty list.
        chat.flush("en");
        Thread.sleep(500);
        assertTrue(AppRunner.await(() -> count() == 0));
        // This idle lets the highlight's delayed end run, so any error it raises on the empty list
        // fails this test.
        AppRunner.idle(1000);
    }

    @Test
    public void deletesFlushesMutesAndBansPushedByTheServer() throws Exception {
        StandInServer.Account bob = user("modbob");
        StandInServer.Account ann = user("modann");
        chat.messages.get("en").clear();
        post(bob, "en", 3);
        TabLayout tabs = openChat(ann);
        assertTrue(AppRunner.await(() -> count() == 3));
        // Deletes the second message, en2, by its numeric first field; row 1 is then en3.
        chat.delete("en", ((Number) chat.messages.get("en").get(1).get(0)).longValue());
        assertTrue(AppRunner.await(() -> count() == 2));
        assertEquals("en3", text(row(1)));
        chat.flush("en");
        assertTrue(AppRunner.await(() -> count() == 0));

        View input = room().findViewById(R.id.etMessage);
        View send = room().findViewById(R.id.ivSend);
        assertTrue(input.isEnabled() && send.isEnabled());
        chat.mute(ann, System.currentTimeMillis() + 600000);
        // A mute in the future disables both input and Send, and a mute time of 0 enables them
        // again; a ban behaves the same way below.
        assertTrue(AppRunner.await(() -> !input.isEnabled() && !send.isEnabled()));
        chat.mute(ann, 0);
        assertTrue(AppRunner.await(() -> input.isEnabled() && send.isEnabled()));
        chat.ban(ann, System.currentTimeMillis() + 600000);
        assertTrue(AppRunner.await(() -> !input.isEnabled() && !send.isEnabled()));
        ViewPager pager = main.findViewById(R.id.pager);
        // The current pager adapter is kept so the unban can be seen to rebuild the pages; the
        // rebuilt page's views are looked up again through room().
        Object pages = pager.getAdapter();
        chat.ban(ann, 0);
        assertTrue(AppRunner.await(() -> pager.getAdapter() != pages && room() != null
                && room().findViewById(R.id.etMessage).isEnabled() && room().findViewById(R.id.ivSend).isEnabled()));

        // The room list came again with the re-login after the unban: a tab tap still counts once.
        ShadowLog.clear();
        tabs.getTabAt(1).select();
        AppRunner.idle(300);
        // Counts the log lines under tag Answers that contain openRoom.
        assertEquals(1, ShadowLog.getLogsForTag("Answers").stream().filter(l -> l.msg.contains("openRoom")).count());
    }

    @Test
    public void chatServiceStoppedWhileConnectingNeverLogsIn() throws Exception {
        StandInServer.Account cat = user("stopcat");
        AppRunner.signIn(cat);
        // Destroys the service right after starting the socket; the sleep gives the socket's own
        // threads wall time, then no sanctions entry may exist for the token.
        service.get().startSocket();
        service.destroy();
        Thread.sleep(1500);
        assertFalse(chat.sanctions.containsKey(cat.token));
    }

    @Test
    public void chatServiceRunsInTheForegroundOnChannel2() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("2"));
        // Channel 2 must exist, and the service's foreground notification must use it and still be
        // in force.
        assertEquals("2", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }
}
