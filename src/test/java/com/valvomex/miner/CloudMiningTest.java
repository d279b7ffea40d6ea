/*
 * Drives the cloud-mining screen under Robolectric against StandInServer. Each test creates an
 * account on the server and buys or pays contracts there directly. It then signs in through
 * openCloudMining and reads and taps the two pager tabs that page returns. The account field is
 * shared with openCloudMining, so each test sets it before opening the screen. Views fill in from
 * server replies after each tap, so checks wait through AppRunner.await. Coin choice goes through
 * pick, which carries the coin picker's result back by hand.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvomex.miner.activities.HistoryActivity;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.valvomex.miner.AppRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud mining (drawer item 4): the contracts tab, the buy tab and the public way in with a coin. */
@RunWith(RobolectricTestRunner.class)
public class CloudMiningTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to shift the expected start and reward
     * dates.
     */
    private static final long DAY = 86400000L;
    /**
     * Set by each test before openCloudMining signs this account in.
     */
    private StandInServer.Account account;

    @Test
    public void contractsTabListsTheChosenCoinsContractsAndHandsThemToTheBuyTab() throws Exception {
        StandInServer server = AppRunner.server();
        account = server.addAccount("list@cloud.example", "pw");
        // Three XMR contracts are bought through the API. By the rows asserted below,
        // server.cloud.of lists them newest first: index 0 is the 200 contract, 1 the 300 and 2
        // the 500.
        for (String hr : new String[]{"500", "300", "200"})
            ServerApi.buyContract(account.token, hr, "xmr");
        List<JSONObject> xmr = server.cloud.of(account, "xmr");
        // The second argument to pay sets how many days ago the contract started. 2 gives an
        // Active row dated two days back, and 0 gives a row started today whose reward is expected
        // tomorrow. The unpaid 200 contract stays Incomplete with no start date.
        server.cloud.pay(xmr.get(2), 2);
        server.cloud.pay(xmr.get(1), 0);
        Activity main = openCloudMining();
        View contracts = page(main, 0);
        // The first enabled coin, Bitcoin, has no contracts: the empty text links to the help page.
        assertTrue(await(() -> contracts.findViewById(R.id.rlEmpty).isShown()));
        assertEquals("No Bitcoin contracts yet.\nTap here to learn how cloud mining works.", text(contracts, R.id.tv2));
        // The empty-state text is itself the link; its click must start a browser view intent,
        // which Robolectric records instead of launching.
        contracts.findViewById(R.id.tv2).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pool.example/faq/how-to-mine-btc-ltc", browser.getDataString());

        // Row 2 of this tab's coin picker is Monero; the buy tab's picker has it at row 1.
        pick(main, contracts, 2, "Monero (XMR)");
        RecyclerView list = contracts.findViewById(R.id.recycler);
        // The recycler fills only after the contract reply arrives, hence the wait for three
        // children.
        assertTrue(await(() -> list.getChildCount() == 3));
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy");
        // now is read once so the expected dates agree with each other. Row cost follows 0.25 XMR
        // per unit of rate and $0.001 per unit per day: 200 gives 50.0 XMR and $0.2/day, and 500
        // gives 125.0 XMR and $0.5/day.
        long now = System.currentTimeMillis();
        assertRow(list.getChildAt(0), "200.0 GH/s", "Incomplete", "0 XMR ($ 0)", "$0.2/day", "50.0 XMR", null);
        assertRow(list.getChildAt(1), "300.0 GH/s", "Reward expected\n" + day.format(now + DAY), "0 XMR ($ 0)",
                "$0.3/day", "75.0 XMR", day.format(now));
        assertRow(list.getChildAt(2), "500.0 GH/s", "Active", "0.01000000 XMR ($1.50)", "$0.5/day", "125.0 XMR",
                day.format(now - 2 * DAY));

        // The unpaid contract opens on the buy tab with its pay-in address.
        ViewPager pager = main.findViewById(R.id.pager);
        // The buy tab is fetched before the row click so its fields can be watched as they fill.
        View buy = page(main, 1);
        // Tapping the unpaid row moves the pager itself to index 1 and loads that contract's
        // pay-in address and its 50.0 XMR cost.
        list.getChildAt(0).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The expected address is asked of the server directly for the same coin and token, so it
        // must match what the tab shows.
        String address = ServerApi.getPaynAddr("xmr", account.token);
        assertTrue(await(() -> address.equals(text(buy, R.id.tvAddress))));
        assertEquals("50.0 XMR", text(buy, R.id.tvCost));

        // "Buy" takes the filtered coin to the buy form.
        pager.setCurrentItem(0);
        // The contracts tab's Buy button carries the coin chosen here into the buy form, which
        // then shows Monero's 25.00 XMR price instead of the default coin's.
        contracts.findViewById(R.id.btnBuy).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(await(() -> "25.00 XMR".equals(text(buy, R.id.tvPrice1))));
        assertTrue(buy.findViewById(R.id.llBuy).isShown());
        assertEquals("Monero", text(buy, R.id.tvName));
    }

    @Test
    public void buyTabPricesTheHashRateBuysShowsTheAddressAsQrAndDeletes() throws Exception {
        StandInServer server = AppRunner.server();
        account = server.addAccount("buy@cloud.example", "pw");
        Activity main = openCloudMining();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        View buy = page(main, 1);
        // The buy tab opens on the first coin, priced in BTC.
        assertTrue(await(() -> "0.001 BTC".equals(text(buy, R.id.tvPrice1))));
        assertEquals("100.0 GH/s", text(buy, R.id.tvPrice4));

        // After Monero is picked, the figures keep 4 H/s per unit of tvPrice3 and 0.001 USD of
        // daily profit per H/s: 125.00 gives 500.0 H/s and 0.50 USD.
        pick(main, buy, 1, "Monero (XMR)");
        assertTrue(await(() -> "25.00 XMR".equals(text(buy, R.id.tvPrice1))));
        assertEquals("500.0 XMR", text(buy, R.id.tvPrice2));
        assertEquals("125.00", text(buy, R.id.tvPrice3));
        assertEquals("500.0 H/s", text(buy, R.id.tvPrice4));
        assertEquals("0.50 USD", text(buy, R.id.tvProfit2));

        // Half way round the dial (its bottom) is half of the 2000 H/s that 500 XMR buys.
        View seek = buy.findViewById(R.id.seek);
        // The tap lands on the dial's horizontal centre, 97 pixels below its vertical centre; a
        // down and an up at the same point and time make a single tap.
        float x = seek.getWidth() / 2f, y = seek.getHeight() / 2f + 97;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("250.00", text(buy, R.id.tvPrice3));
        assertEquals("1000 H/s", text(buy, R.id.tvPrice4));
        assertEquals("1.00 USD", text(buy, R.id.tvProfit2));
        ((TextView) buy.findViewById(R.id.tvPrice3)).setText("50");
        assertEquals("200.00 H/s", text(buy, R.id.tvPrice4));
        assertEquals("0.20 USD", text(buy, R.id.tvProfit2));

        // Go buys at the 200 H/s just typed, so the server then holds exactly one xmr contract at
        // that rate.
        buy.findViewById(R.id.btnGo).performClick();
        String address = ServerApi.getPaynAddr("xmr", account.token);
        ImageView qr = buy.findViewById(R.id.ivQr);
        assertTrue(await(() -> address.equals(text(buy, R.id.tvAddress)) && qr.getDrawable() != null));
        List<JSONObject> bought = server.cloud.of(account, null);
        assertEquals(1, bought.size());
        assertEquals(200.0, bought.get(0).getDouble("hr"), 0);
        assertEquals("xmr", bought.get(0).getString("cc"));
        assertEquals("200.0 H/s", text(buy, R.id.tvHashPower));
        assertEquals("Please transfer 50.0 XMR to the address below to activate the contract.", text(buy, R.id.tvMessage));
        // The QR bitmap is read back into ARGB pixels and decoded with ZXing, proving the image
        // encodes the pay-in address and not merely that a drawable was set.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals(address, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        // Copy puts the address on the system clipboard as the first item of the primary clip.
        buy.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Cancel deletes the unpaid contract on the server and returns to the buy form.
        buy.findViewById(R.id.tvCancel).performClick();
        assertTrue(await(() -> buy.findViewById(R.id.llBuy).isShown()));
        assertTrue(server.cloud.of(account, null).isEmpty());
    }

    @Test
    public void aContractPaidBeforeItIsListedLeavesTheBuyForm() throws Exception {
        StandInServer server = AppRunner.server();
        account = server.addAccount("paid@cloud.example", "pw");
        View buy = openBuyTab();
        buy.findViewById(R.id.btnGo).performClick();
        // The contract exists on the server once Go's request has gone through; paying it at once
        // means the screen next finds it already paid.
        assertTrue(await(() -> !server.cloud.of(account, null).isEmpty()));
        server.cloud.pay(server.cloud.of(account, null).get(0), 0);
        // Loading must end with the buy form back, not the pay-in screen for a contract that needs
        // no payment.
        assertTrue(await(() -> !buy.findViewById(R.id.rlLoading).isShown()));
        assertTrue(buy.findViewById(R.id.llBuy).isShown());
    }

    @Test
    public void aPayInAddressThatIsNotReadyYetIsAskedForAgain() throws Exception {
        StandInServer server = AppRunner.server();
        account = server.addAccount("later@cloud.example", "pw");
        // Key the server's endpoint map uses for pay-in address requests; the real handler is kept
        // so every other call falls through to it.
        String route = "GET /api/2.4/user/payin_addr/";
        StandInServer.Endpoint real = server.endpoints.get(route);
        AtomicInteger asked = new AtomicInteger();
        // The server has no address ready for this account's first two requests.
        server.endpoints.put(route, (m, p, q, b, t) -> t.equals(account.token) && asked.incrementAndGet() <= 2
                ? new StandInServer.Reply(200, new JSONObject().put("address", "")) : real.handle(m, p, q, b, t));
        View buy = openBuyTab();
        buy.findViewById(R.id.btnGo).performClick();
        // A count above two shows the tab asked again after the blank replies instead of stopping
        // at one.
        assertTrue(await(() -> asked.get() > 2 && !text(buy, R.id.tvAddress).isEmpty()));
        // This call also passes through the wrapper, but the count is already past two, so it
        // reaches the real handler.
        assertEquals(ServerApi.getPaynAddr("btc", account.token), text(buy, R.id.tvAddress));
    }

    @Test
    public void refusedPurchaseShowsTheServersReasonAndARefusedDeleteKeepsTheContract() throws Exception {
        StandInServer server = AppRunner.server();
        account = server.addAccount("refused@cloud.example", "pw");
        View buy = openBuyTab();
        ((TextView) buy.findViewById(R.id.tvPrice3)).setText("0.0001");
        buy.findViewById(R.id.btnGo).performClick();
        assertTrue(await(() -> "Hash rate must be between 10 and 1000".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(buy.findViewById(R.id.llBuy).isShown());
        assertTrue(server.cloud.of(account, null).isEmpty());

        // Paid (on the stand-in) while on screen: the server refuses to delete it.
        ((TextView) buy.findViewById(R.id.tvPrice3)).setText("0.01");
        buy.findViewById(R.id.btnGo).performClick();
        assertTrue(await(() -> buy.findViewById(R.id.llShow).isShown() && !buy.findViewById(R.id.rlLoading).isShown()));
        // Paying the contract after the screen is shown makes the delete behind Cancel fail.
        server.cloud.pay(server.cloud.of(account, null).get(0), 0);
        buy.findViewById(R.id.tvCancel).performClick();
        // A refused delete shows the generic request-error string and keeps both the pay-in screen
        // and the contract.
        assertTrue(await(() -> buy.getContext().getString(R.string.errorRequest).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(buy.findViewById(R.id.llShow).isShown());
        assertEquals(1, server.cloud.of(account, null).size());
    }

    @Test
    public void openCloudMiningFragmentWithACoinLandsOnTheBuyTabWithIt() throws Exception {
        account = AppRunner.server().addAccount("open@cloud.example", "pw");
        AppRunner.signIn(account);
        MainActivityNew main = (MainActivityNew) AppRunner.launch();
        // "mro" is the code the wallet uses for Monero; by the asserts it selects Monero and its
        // 500.0 XMR figure on the buy tab.
        main.openCloudMiningFragment("mro");
        // idle(0) runs the queued main-looper work, so the fragment and its pager exist before
        // page reads them.
        AppRunner.idle(0);
        View buy = page(main, 1);
        assertTrue(await(() -> "500.0 XMR".equals(text(buy, R.id.tvPrice2))));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Monero", text(buy, R.id.tvName));
    }

    /** The buy tab, once it has priced the first coin. */
    private View openBuyTab() throws Exception {
        Activity main = openCloudMining();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        View buy = page(main, 1);
        // Waiting for the default coin's BTC price means later taps act on a loaded form.
        assertTrue(await(() -> "0.001 BTC".equals(text(buy, R.id.tvPrice1))));
        return buy;
    }

    /**
     * Signs in the current account, launches the main activity and opens drawer item 4; account
     * must already be set.
     */
    private Activity openCloudMining() throws Exception {
        AppRunner.signIn(account);
        Activity main = AppRunner.launch();
        AppRunner.openDrawerItem(main, 4);
        return main;
    }

    /** The view of the cloud-mining tab at index (0 contracts, 1 buy). */
    private static View page(Activity main, int index) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Pages are the adapter's fragments; getView stays null until a fragment's view exists, so
        // this is called only after the screen is open.
        return ((HistoryActivity.HistoryPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String text(View root, int id) {
        // The id must name a TextView or the cast throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the tab's coin row, chooses the row of the coin picker and returns its result to the tab. */
    private static void pick(Activity main, View tab, int row, String name) throws Exception {
        // Tapping rlCoins starts the coin picker for a result.
        tab.findViewById(R.id.rlCoins).performClick();
        // peek leaves the request queued; its intent is kept so the result can be addressed back
        // to main.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity coins = AppRunner.follow();
        ListView list = coins.findViewById(R.id.list);
        // The name check guards that the row index still points at the expected coin.
        assertEquals(name, text(list.getChildAt(row), R.id.tvName));
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric does not return the result by itself, so the picker's result code and intent
        // are handed to main as an activity result.
        shadowOf(main).receiveResult(request, shadowOf(coins).getResultCode(), shadowOf(coins).getResultIntent());
    }

    private static void assertRow(View row, String hash, String status, String earned, String dayCost, String price, String start) {
        // All fields are joined with bars into one string so a failing row shows every value at
        // once. The coin column is always XMR, and the last field compares only whether a start
        // date is shown.
        assertEquals(hash + "|XMR|" + status + "|" + earned + "|" + dayCost + "|" + price + "|" + (start != null),
                text(row, R.id.tvHash) + "|" + text(row, R.id.tvId) + "|" + text(row, R.id.tv1) + "|" + text(row, R.id.tv2)
                        + "|" + text(row, R.id.tv3) + "|" + text(row, R.id.tv4) + "|" + row.findViewById(R.id.llStartDate).isShown());
        // The date itself is checked only when one is expected.
        if (start != null)
            assertEquals(start, text(row, R.id.tv5));
    }
}
