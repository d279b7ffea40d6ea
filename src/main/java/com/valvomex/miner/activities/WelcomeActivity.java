/*
 * Serves as the entry screen and decides where the user goes next. It may migrate the stored
 * token, then reads the user settings: a stored login plus token goes straight to MainActivityNew,
 * a login alone goes there with the "mining" extra set, and anything else stays here with buttons
 * that open LoginActivity. It also shows a banner whose closed state DBHelper keeps across
 * launches. It records whether it was opened from a notification so that the next screen gets it
 * as the "push" extra.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.models.CurrencyModel;
import com.valvomex.miner.models.UserSettings;

public class WelcomeActivity extends BaseActivity {

    private ImageView ivBanner;
    private ImageView ivClose;
    private RelativeLayout rlBannerLayout;
    /**
     * Set in onCreate before either openActivity overload can run, because both copy it into the
     * "push" extra.
     */
    private boolean fromPush = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!"https://rest.coinpool.example".contains("coinpool"))
            Toast.makeText(this, "Used stage server!", Toast.LENGTH_SHORT).show();

        setContentView(R.layout.welcome);

        // Asks Firebase for the instance ID token; the returned value is discarded here.
        FirebaseInstanceId.getInstance().getToken();

        if (!DBHelper.getUserSettings(false).isUseNotific())
            disableNotifications();

        // Only an intent whose "click_action" extra equals "OPEN_DASH" counts as coming from a
        // push.
        if (getIntent() != null && getIntent().hasExtra("click_action") && getIntent().getStringExtra("click_action").equals("OPEN_DASH"))
            fromPush = true;

        Log.d("MIINE2", "start welcome");


        TextView welcomeText = (TextView) findViewById(R.id.welcomeText);
        Typeface ralewayFont = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        welcomeText.setTypeface(ralewayFont);

        CurrencyModel.instance.reset(); // reset Stats


        ivBanner = (ImageView) findViewById(R.id.ivBanner);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        rlBannerLayout = (RelativeLayout) findViewById(R.id.rlBannerLayout);


        // The banner is first reset to hidden and transparent, then shown fully opaque unless
        // DBHelper reports it was closed earlier.
        rlBannerLayout.setVisibility(View.GONE);
        rlBannerLayout.setAlpha(0.0f);


        rlBannerLayout.setVisibility(!DBHelper.isBannerClosed() ? View.VISIBLE : View.GONE);
        rlBannerLayout.setAlpha(!DBHelper.isBannerClosed() ? 1.0f : 0.0f);

        // When no encrypted token is stored, setTokenEnc runs before deleteUnsafeToken, so the
        // deletion only happens after the new value has been written.
        if (DBHelper.getTokenEnc().isEmpty()) {
            DBHelper.setTokenEnc();
            DBHelper.deleteUnsafeToken();
        }

        // Settings are read again after the token step. Login plus token opens the main screen;
        // login without a token opens it with mining set to true; no login leaves this screen in
        // place. Even after openActivity calls finish(), onCreate keeps running and still wires
        // the listeners below.
        UserSettings userSetting = DBHelper.getUserSettings(false);
        if (!userSetting.getLogin().isEmpty() && !userSetting.getToken().isEmpty()) {
            openActivity(MainActivityNew.class);
        } else if (!userSetting.getLogin().isEmpty()) {
            openActivity(MainActivityNew.class, true);
        }

        // The listener does nothing, but setting one makes the banner clickable, so taps on its
        // empty area are consumed and do not reach the views behind it.
        rlBannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        // Hides the banner for this session and persists the closed flag, which the check in
        // onCreate reads on the next launch.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCloseBannerEvent();
                rlBannerLayout.setVisibility(View.GONE);
                DBHelper.setBannerClosed();
            }
        });

        // Opening the banner also marks it closed, so it will not show again after the user has
        // followed it once.
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOpenBannerEvent();
                DBHelper.setBannerClosed();
                openBannerUrl(rlBannerLayout);
            }
        });


        TextView tvSignUp = (TextView) findViewById(R.id.tvSignUp);
        tvSignUp.setText(getText(R.string.singUp));


        View.OnClickListener listenerLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButton();
            }
        };
        View btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(listenerLogin);


        View.OnClickListener listenerSignUp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpButton();
            }
        };

        findViewById(R.id.tvSignUp).setOnClickListener(listenerSignUp);
    }

    private void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        // These flags clear the existing task, so Back from the next screen does not return to
        // this one; finish() also removes this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push", fromPush);
        startActivity(intent);
        finish();
    }

    /**
     * Same as the one-argument overload, with an extra boolean stored under "mining".
     */
    private void openActivity(Class activity, boolean miningOnly) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("mining", miningOnly);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push", fromPush);
        startActivity(intent);
        finish();
    }

    /**
     * Opens LoginActivity in LOGIN_MODE; onSignUpButton passes SIGN_UP_MODE.
     */
    public void onLoginButton() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mode", LoginActivity.LOGIN_MODE);
        startActivity(intent);
    }

    public void onSignUpButton() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mode", LoginActivity.SIGN_UP_MODE);
        startActivity(intent);
    }
}
