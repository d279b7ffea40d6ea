package com.valvomex.miner;

import android.view.View;
import android.widget.EditText;

import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Support (drawer item 6): the form, its Send rule, the request, its confirmation and its refusal. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static void type(MainActivityNew main, int id, String text) throws Exception {
        ((EditText) main.findViewById(id)).setText(text);
        // Idling the main looper lets the form's text listeners update Send before the test reads
        // its state.
        AppRunner.idle(0);
    }

    private static void fill(MainActivityNew main, String email) throws Exception {
        type(main, R.id.etName, "Ann");
        type(main, R.id.etSubj, "Payout");
        type(main, R.id.etDesc, "My payout is late");
        type(main, R.id.etEmail, email);
    }

    @Test
    public void requestIsSentAndConfirmedAndARefusedOneShowsItsError() throws Exception {
        StandInServer server = AppRunner.server();
        AppRunner.signIn(server.addAccount("support@example.com", "secret1"));
        MainActivityNew main = (MainActivityNew) AppRunner.launch();
        AppRunner.openDrawerItem(main, 6);
        View send = main.findViewById(R.id.btnGo);
        assertFalse(send.isEnabled());
        fill(main, "ann@example");
        assertFalse(send.isEnabled());
        type(main, R.id.etEmail, "ann@example.com");
        assertTrue(send.isEnabled());
        type(main, R.id.etName, "");
        assertFalse(send.isEnabled());
        type(main, R.id.etName, "Ann");

        int before = server.affiliate.supportRequests.size();
        send.performClick();
        // The screen is left before the reply comes; the reply is shown on return.
        AppRunner.controller(main).pause().stop();
        assertTrue(AppRunner.await(() -> server.affiliate.supportRequests.size() > before));
        AppRunner.controller(main).start().resume();
        assertTrue(AppRunner.await(() -> main.findViewById(R.id.rlContent2).isShown()));
        assertFalse(main.findViewById(R.id.rlLoading).isShown());
        assertTrue(main.findViewById(R.id.btnBack).isShown());
        assertFalse(send.isShown());
        // The request just added sits at index before, and its four fields must match what was
        // typed.
        JSONObject kept = server.affiliate.supportRequests.get(before);
        assertEquals("Ann|ann@example.com|Payout|My payout is late", kept.getString("name") + "|" + kept.getString("email")
                + "|" + kept.getString("subject") + "|" + kept.getString("description"));

        // Back returns from the confirmation to the form.
        main.findViewById(R.id.btnBack).performClick();
        assertTrue(send.isShown());
        fill(main, "ann@example.com");
        send.performClick();
        String error = main.getString(R.string.supportError);
        // The second request is refused: the error toast shows, the form keeps its text, and the
        // server's count stays one above before.
        assertTrue(AppRunner.await(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(main.findViewById(R.id.rlContent2).isShown());
        assertEquals("Ann", ((EditText) main.findViewById(R.id.etName)).getText().toString());
        assertEquals(before + 1, server.affiliate.supportRequests.size());
    }
}
