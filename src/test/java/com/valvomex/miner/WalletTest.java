package com.valvomex.miner;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvomex.miner.activities.HistoryActivity;
import com.valvomex.miner.fragments.HistoryFragment;
import com.valvomex.stubs.StandInServer;
import com.valvomex.stubs.WalletApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static com.valvomex.miner.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Withdraw, withdrawal history, coin picker and QR reader: HistoryActivity from the dashboard's menu. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * The toast text that each refused server request is expected to show.
     */
    private static final String FAILED = "Request failed. Please try again.";
    /**
     * The intent of the last activity HistoryActivity started; receiveResult needs this same
     * intent to deliver a result to it.
     */
    private Intent request;
    /**
     * The controller of the first activity next() builds, which open() makes HistoryActivity;
     * later children do not replace it.
     */
    private ActivityController<? extends Activity> wallet;

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent started() throws Exception {
        // A one-element array lets the lambda store the intent, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        AppRunner.await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Brings up the next activity started, from its intent parcelled as between processes; HistoryActivity pauses meanwhile. */
    private Activity next() throws Exception {
        request = started();
        // The intent is written to a parcel and read back, so only extras that survive
        // serialisation reach the child, as between processes.
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // HistoryActivity pauses before the child is set up, mirroring the order on a device; on
        // the first call there is nothing yet to pause.
        if (wallet != null)
            wallet.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(request.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup();
        AppRunner.idle(0);
        if (wallet == null)
            wallet = controller;
        return controller.get();
    }

    /** Hands a result for the last started activity back to HistoryActivity, and resumes it. */
    private void back(int code, Intent data) throws Exception {
        // receiveResult matches on the started intent, so request must still hold the intent of
        // the child that answers.
        shadowOf(wallet.get()).receiveResult(request, code, data);
        wallet.resume();
        AppRunner.idle(0);
    }

    private void back(Activity child) throws Exception {
        // A child that has not finished has no result to return, so the test fails here first.
        assertTrue(child.isFinishing());
        back(shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Starts the app signed in and opens HistoryActivity from the dashboard's menu. */
    private Activity open(StandInServer.Account account) throws Exception {
        AppRunner.signIn(account);
        Activity main = AppRunner.launch();
        // The dashboard shows a balance before its menu is used.
        AppRunner.await(() -> text(main.getWindow().getDecorView(), R.id.tvCurBalance1).length() > 0);
        Thread.sleep(1500); // a push of the profile (TOTP, e-mail check) after the subscription
        AppRunner.idle(0);
        // next() here builds HistoryActivity, and wallet takes its controller.
        shadowOf(main).clickMenuItem(R.id.actionHistory);
        return next();
    }

    /** The view of HistoryActivity's history tab, once turned to. */
    private static View historyTab(Activity h) {
        ((ViewPager) h.findViewById(R.id.pager)).setCurrentItem(1);
        // HistoryFragment's view is found among the manager's fragments; tab stays null if none is
        // attached.
        View tab = null;
        for (Fragment f : ((HistoryActivity) h).getSupportFragmentManager().getFragments())
            tab = f instanceof HistoryFragment ? f.getView() : tab;
        return tab;
    }

    /** In CoinsListActivity: checks the rows and the marked one, and picks one. */
    private void pickCoin(int count, String rows, int marked, int pick) throws Exception {
        Activity coins = next();
        ListView list = coins.findViewById(R.id.list);
        // The picker's row count and leading labels are checked, with newlines turned into "|" so
        // one prefix test covers the first rows.
        assertEquals(count, list.getCount());
        assertTrue(AppRunner.visibleText(coins).replace('\n', '|').startsWith(rows));
        assertTrue(list.getChildAt(marked).findViewById(R.id.ivSelected).isShown());
        // Clicking by position both selects and returns; back() then passes the picker's result to
        // HistoryActivity.
        list.performItemClick(list.getChildAt(pick), pick, pick);
        back(coins);
    }

    @Test
    public void withdrawsToAQrAddressAfterThePinAndTheTotpCode() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("pay@example.com", "secret");
        WalletApi.Wallet w = AppRunner.server().wallet.of(account);
        w.balances.put("mro", 1.5);
        account.totp = "424242";
        w.emailVerif = true;
        DBHelper.setPincode(new int[]{1, 2, 3, 4});
        Activity h = open(account);
        h.findViewById(R.id.rlCoins).performClick();
        // The withdraw picker has 11 rows with row 0 marked; picking row 6 brings up the coin
        // holding mro's 1.5 balance.
        pickCoin(11, "Change coin|Zcash (ZEC)|Ethereum (ETH)|", 0, 6);
        View form = h.getWindow().getDecorView();
        assertTrue(AppRunner.await(() -> text(form, R.id.tvBalance).equals("1.5")));
        assertEquals("xmr 0.01", text(form, R.id.tvName) + " " + text(form, R.id.etFee));
        type(h, R.id.etSend, "1");
        type(h, R.id.etPayment, "pid-7");
        h.findViewById(R.id.bExclude).performClick();

        // the address from a QR code before the back camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A CameraInfo left at its defaults registers camera 0 as a back camera, as the reader
        // expects.
        ShadowCamera.addCameraInfo(0, info);
        h.findViewById(R.id.ivQr).performClick();
        Activity reader = next();
        SurfaceView surface = reader.findViewById(R.id.surface);
        // Robolectric creates no real surface, so the holder's callbacks are fired by hand to let
        // the reader attach its preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 with a granted camera permission lets the reader open the camera.
        reader.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera camera = ReflectionHelpers.getField(reader, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is drawn at the preview size so each frame pixel maps to one matrix cell.
        BitMatrix code = new QRCodeWriter().encode("4AdUndXHHZ9pfQj27iMAjAb", BarcodeFormat.QR_CODE, size.width, size.height);
        // The frame is sized as NV21: w*h luminance bytes and then w*h/2 chroma bytes left at
        // zero. For example, a 4×2 preview gives 12 bytes, of which the first 8 are luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Byte i is cell (i % width, i / width), with 0 for a dark module and 255 for a light one.
        for (int i = 0; i < size.width * size.height; i++)
            frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        AppRunner.await(reader::isFinishing);
        back(reader);
        // The decoded text must land in the address field once the reader's result is delivered.
        assertEquals("4AdUndXHHZ9pfQj27iMAjAb", text(form, R.id.etAddress));

        // the PIN (the fingerprint permission is granted at install), then the TOTP code
        h.findViewById(R.id.btnGo).performClick();
        // The fingerprint permission is granted before the PIN screen is built, as at install.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Activity pin = next();
        // The send opens the PIN screen in mode 3.
        assertEquals(3, pin.getIntent().getIntExtra("data", 0));
        for (int digit = 1; digit <= 4; digit++)
            pin.findViewById(R.id.pin_view).findViewWithTag(digit).performClick();
        back(pin);
        // After the PIN, a dialog asks for the TOTP code; its input is the first child of the
        // dialog's custom panel.
        AlertDialog totp = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) totp.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("424242");
        totp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.await(() -> h.findViewById(R.id.rlDone).isShown()));
        // 1.5 minus the 1.0 sent and the 0.01 fee leaves 0.49.
        assertEquals(0.49, w.balances.get("mro"), 1e-9);
        JSONObject sent = w.withdrawals.get(0);
        assertEquals("mro 4AdUndXHHZ9pfQj27iMAjAb 1.0 0.01 pid-7 unconfirmed", sent.get("cc") + " " + sent.get("address") + " "
                + sent.get("amount") + " " + sent.get("fee") + " " + sent.get("paymentId") + " " + sent.get("status"));

        // Done empties the form; leaving the emptied amount brings back no sent amount
        h.findViewById(R.id.btnDone).performClick();
        // Moving focus into the emptied amount and out again must leave "0.0" rather than the 1
        // sent.
        h.findViewById(R.id.etSend).requestFocus();
        h.findViewById(R.id.etAddress).requestFocus();
        assertEquals("0.0", text(form, R.id.etSend));
    }

    @Test
    public void aReloginWithdrawalIsRefusedForAWrongPasswordAndSentForTheRightOne() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("relog@example.com", "secret");
        WalletApi.Wallet w = AppRunner.server().wallet.of(account);
        w.balances.put("mro", 1.5);
        w.balances.put("bcn", 5.0);
        // Coin 6 holds 5 BCN, below the 10 BCN minimum, so the notice shows and the main form
        // stays hidden.
        DBHelper.setLastSelectedCoin(6);
        Activity h = open(account);
        View form = h.getWindow().getDecorView();
        assertTrue(AppRunner.await(() -> text(form, R.id.tvMinText).equals("The minimum withdrawal amount is 10.0 BCN.")));
        assertFalse(h.findViewById(R.id.lMain).isShown());
        // the history tab picked Monero meanwhile
        DBHelper.setLastSelectedCoin(7);
        ((ViewPager) h.findViewById(R.id.pager)).setCurrentItem(1);
        ((ViewPager) h.findViewById(R.id.pager)).setCurrentItem(0);
        assertTrue(AppRunner.await(() -> text(form, R.id.tvBalance).equals("1.5") && h.findViewById(R.id.lMain).isShown()));
        type(h, R.id.etSend, "0.5");
        type(h, R.id.etAddress, "4Typed");
        // Each pass confirms the send, answers the re-login with the given password, and resumes
        // HistoryActivity.
        for (String password : new String[]{"wrong", "secret"}) {
            h.findViewById(R.id.btnGo).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // LoginActivity mode 3 answers as its deliverResult does after a good log-in
            request = started();
            assertEquals(".activities.LoginActivity 3", request.getComponent().getShortClassName() + " " + request.getIntExtra("mode", 0));
            // There is no next() here, so HistoryActivity is paused by hand before the result
            // arrives.
            wallet.pause();
            back(Activity.RESULT_OK, new Intent().putExtra("data", true).putExtra("pass", password));
            // A wrong password must leave the balance at 1.5 and show the failure toast.
            if (password.equals("wrong")) {
                assertTrue(AppRunner.await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast())));
                assertFalse(h.findViewById(R.id.rlDone).isShown());
                assertEquals(1.5, w.balances.get("mro"), 0);
            }
        }
        assertTrue(AppRunner.await(() -> h.findViewById(R.id.rlDone).isShown()));
        // The right password sends 0.5, leaving 1.0.
        assertEquals(1.0, w.balances.get("mro"), 1e-9);
    }

    @Test
    public void aSendWithoutTheCoinsSettingsEndsAndOneWithAHigherFeeSendsThatFee() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("fee@example.com", "secret");
        WalletApi.Wallet w = AppRunner.server().wallet.of(account);
        w.balances.put("bcn", 50.0);
        DBHelper.setLastSelectedCoin(1); // Zcash, which the pool's withdrawal settings leave out
        Activity h = open(account);
        View form = h.getWindow().getDecorView();
        // The first pass sends on Zcash, which has no withdrawal settings, so the send must end
        // without a record. The second pass switches to coin 6 and raises the fee from its default
        // 1.0 to 2.
        for (String fee : new String[]{"", "2"}) {
            // the overlay goes once the settings are in, and again after a send that had none
            assertTrue(AppRunner.await(() -> !h.findViewById(R.id.rlLoading).isShown()));
            if (!fee.isEmpty()) {
                DBHelper.setLastSelectedCoin(6);
                ((ViewPager) h.findViewById(R.id.pager)).setCurrentItem(1);
                ((ViewPager) h.findViewById(R.id.pager)).setCurrentItem(0);
                assertTrue(AppRunner.await(() -> text(form, R.id.etFee).equals("1.0")));
                type(h, R.id.etFee, fee);
            }
            type(h, R.id.etSend, "20");
            type(h, R.id.etAddress, "2Typed");
            h.findViewById(R.id.btnGo).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            request = started();
            wallet.pause();
            back(Activity.RESULT_OK, new Intent().putExtra("data", true).putExtra("pass", "secret"));
        }
        assertTrue(AppRunner.await(() -> h.findViewById(R.id.rlDone).isShown()));
        // Only the second send reaches the server, and it must carry the typed fee 2.0.
        assertEquals("2.0 1", w.withdrawals.get(0).get("fee") + " " + w.withdrawals.size());
    }

    @Test
    public void historyListsCopiesSharesResendsAndCancels() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("hist@example.com", "secret");
        WalletApi.Wallet w = AppRunner.server().wallet.of(account);
        w.balances.put("bcn", 5.0);
        // Index 0 is the newest record: the unconfirmed BCN one is inserted ahead of the finished
        // mro one.
        w.withdrawals.add(new JSONObject().put("cc", "mro").put("address", "4Old").put("amount", "0.5").put("fee", "0.01")
                .put("transactionHash", "ab12").put("status", "finished").put("created", 1700000000).put("opHash", "op1"));
        w.withdrawals.add(0, new JSONObject().put("cc", "bcn").put("address", "2New").put("amount", "20").put("fee", "1")
                .put("transactionHash", "").put("status", "unconfirmed").put("created", 1700000100).put("opHash", "op2"));
        Activity h = open(account);
        View tab = historyTab(h);
        RecyclerView list = tab.findViewById(R.id.recycler);
        assertTrue(AppRunner.await(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null));
        View done = list.findViewHolderForAdapterPosition(1).itemView;
        // A finished record shows its status, coin XMR, amount with the fee line, address and
        // hash, and has no action row.
        assertEquals("Finished|XMR|0.5\n+ fee 0.01|4Old|ab12", text(done, R.id.tvStatus2) + "|" + text(done, R.id.tvName2) + "|"
                + text(done, R.id.tvSum2) + "|" + text(done, R.id.tvAddress2) + "|" + text(done, R.id.tvTrans2));
        assertFalse(done.findViewById(R.id.rlAction).isShown());
        done.findViewById(R.id.tvAddress2).performClick();
        ClipboardManager clipboard = (ClipboardManager) h.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4Old", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        done.findViewById(R.id.iv2).performClick();
        // The share starts a chooser, and the link is read from its wrapped intent; it ends in the
        // transaction hash.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://valvomex.com/blockchain/xmr/transaction/ab12", share.getStringExtra(Intent.EXTRA_TEXT));

        // confirmed by its e-mail meanwhile: the cancel is refused
        w.withdrawals.get(0).put("status", "pending");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCancel).performClick();
        assertTrue(AppRunner.await(() -> FAILED.equals(ShadowToast.getTextOfLatestToast())));
        w.withdrawals.get(0).put("status", "unconfirmed");
        View waiting = list.findViewHolderForAdapterPosition(0).itemView;
        waiting.findViewById(R.id.tvResend).performClick();
        // Resend must send exactly one e-mail, after which the list reloads.
        assertTrue(AppRunner.await(() -> w.emailsSent == 1));
        Thread.sleep(300); // the list it reloads
        AppRunner.idle(0);
        // Under a Turkish default locale, case mapping of the letter i differs, so the reloaded
        // list must still handle its status and coin text.
        Locale.setDefault(new Locale("tr", "TR")); // a phone set to Turkish reads the reloaded list
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCancel).performClick();
        assertTrue(AppRunner.await(() -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvStatus2).equals("Failed")));
        // The cancel refunds the 20 sent and the 1 fee: 5 + 20 + 1 = 26.
        assertEquals(26.0, w.balances.get("bcn"), 0);

        tab.findViewById(R.id.rlCoins).performClick();
        // The history picker has 12 rows, with "All" ahead of the coins, and row 1 picks Zcash.
        pickCoin(12, "Change coin|All|Zcash (ZEC)|", 0, 1);
        TextView empty = tab.findViewById(R.id.tvEmpty);
        assertTrue(AppRunner.await(() -> empty.isShown() && empty.getText().toString().equals("No ZEC withdrawals yet.")));
    }

    @Test
    public void aCoinPickedWhileACancelIsUnderWayShowsThatCoin() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("hist2@example.com", "secret");
        WalletApi.Wallet w = AppRunner.server().wallet.of(account);
        w.withdrawals.add(new JSONObject().put("cc", "bcn").put("address", "2New").put("amount", "20").put("fee", "1")
                .put("transactionHash", "").put("status", "unconfirmed").put("created", 1700000100).put("opHash", "op3"));
        Activity h = open(account);
        View tab = historyTab(h);
        RecyclerView list = tab.findViewById(R.id.recycler);
        assertTrue(AppRunner.await(() -> list.findViewHolderForAdapterPosition(0) != null));
        // The tab loads twice, first its list and then its selected coin, and both must finish
        // before the race below.
        Thread.sleep(300); // the second load, of the tab's selection
        AppRunner.idle(0);
        // Zcash picked before the cancel's answer is in; an error left uncaught on the main thread ends the app, as on a phone
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError("the app crashed", e);
        });
        try {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCancel).performClick();
            tab.findViewById(R.id.rlCoins).performClick();
            // The picker's result is delivered straight to HistoryActivity without building the
            // picker, so Zcash is chosen before the cancel's answer comes.
            shadowOf(h).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("data", HistoryFragment.coins.get(1)));
            TextView empty = tab.findViewById(R.id.tvEmpty);
            // The cancel must still refund 20 + 1 = 21, and the empty Zcash view must show.
            assertTrue(AppRunner.await(() -> w.balances.get("bcn") == 21.0 && empty.isShown()));
            // After the late answer has been handled, the empty text must still name ZEC, so the
            // cancel's reload does not bring back the coin it started with.
            AppRunner.idle(500);
            assertEquals("No ZEC withdrawals yet.", empty.getText().toString());
        } finally {
            // The handler is reset even when an assertion fails, so it does not affect later
            // tests.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }
}
