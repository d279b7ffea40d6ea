package com.valvomex.miner;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.stubs.AffiliateApi;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Affiliation (drawer item 2): the referral link and the profit from referred accounts. */
@RunWith(RobolectricTestRunner.class)
public class AffiliationTest {

    /**
     * Signing in must come first, because launch starts at the splash screen and the app starts
     * signed in only if the credentials are already stored.
     */
    private static MainActivityNew open(StandInServer.Account account) throws Exception {
        AppRunner.signIn(account);
        MainActivityNew main = (MainActivityNew) AppRunner.launch();
        AppRunner.openDrawerItem(main, 2);
        return main;
    }

    @Test
    public void linkIsCopiedAndSharedAndProfitsAreListedHighestFirst() throws Exception {
        StandInServer server = AppRunner.server();
        StandInServer.Account me = server.addAccount("referrer@example.com", "secret1");
        StandInServer.Account a = server.addAccount("friend1@example.com", "secret1");
        StandInServer.Account b = server.addAccount("friend2@example.com", "secret1");
        // Both accounts name me as referrer, so their balances count toward my affiliation profit.
        a.referrer = me;
        b.referrer = me;
        // Per coin, the expected profits below are 5% of the referred balances summed: BCN 100
        // gives 5.0, MRO 2 + 1 gives 0.15, and DUCK 0.5 gives 0.025.
        AppRunner.server().wallet.of(a).balances.put("mro", 2.0);
        AppRunner.server().wallet.of(a).balances.put("bcn", 100.0);
        AppRunner.server().wallet.of(b).balances.put("mro", 1.0);
        AppRunner.server().wallet.of(b).balances.put("duck", 0.5);
        MainActivityNew main = open(me);
        String link = "https://affiliates.example/a/" + AffiliateApi.linkCode(me);
        TextView tvLink = main.findViewById(R.id.tvLink);
        // The link and the profit list load separately, so all three conditions are awaited; DUCK
        // has the lowest profit and is the last row in highest-first order.
        assertTrue(AppRunner.await(() -> tvLink.getText().toString().equals(link)
                && main.findViewById(R.id.llProfits).isShown() && AppRunner.visibleText(main).contains("DUCK")));
        String text = AppRunner.visibleText(main);
        // visibleText ends each TextView with a newline, so a coin name followed by its amount
        // (twelve decimals) shows that the two appear in adjacent text views.
        int bcn = text.indexOf("BCN\n5.000000000000"), mro = text.indexOf("MRO\n0.150000000000"), duck = text.indexOf("DUCK\n0.025000000000");
        // The window text is the failure message; because mro > bcn >= 0 and duck > mro, this one
        // check also proves that all three rows were found.
        assertTrue(text, bcn >= 0 && bcn < mro && mro < duck);

        main.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.linkCopied), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent it carries is read from
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));
    }

    @Test
    public void aLinkThatCannotBeLoadedDisablesCopyAndShare() throws Exception {
        StandInServer server = AppRunner.server();
        StandInServer.Account gone = server.addAccount("gone@example.com", "secret1");
        AppRunner.signIn(gone);
        MainActivityNew main = (MainActivityNew) AppRunner.launch();
        // Removing the account after launch lets sign-in succeed, while the later link request
        // fails.
        server.accounts.remove(gone.email);
        AppRunner.openDrawerItem(main, 2);
        assertTrue(AppRunner.await(() -> "There was an error while loading a link.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!main.findViewById(R.id.btnCopy).isEnabled() && !main.findViewById(R.id.btnShare).isEnabled());
        // After the failure the progress layout stays shown; it is not replaced by content.
        assertTrue(main.findViewById(R.id.progressLayout).isShown());
    }

    @Test
    public void withoutReferralProfitTheNoProfitTextShows() throws Exception {
        // A new account has no referred accounts, so it has no profit to list.
        MainActivityNew main = open(AppRunner.server().addAccount("alone@example.com", "secret1"));
        TextView title = main.findViewById(R.id.tvTextProfit);
        assertTrue(AppRunner.await(() -> title.getText().toString().equals(main.getString(R.string.affilNPRofit))));
        assertEquals(View.GONE, main.findViewById(R.id.llProfits).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressLayout).getVisibility());
    }
}
