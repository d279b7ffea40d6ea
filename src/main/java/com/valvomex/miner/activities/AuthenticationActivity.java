/*
 * Shows a PIN pad to set, change or check a PIN code, with the mode taken from the launching
 * intent's "data" extra. onCreate sets up the toolbar, may ask for the fingerprint permission on
 * Android M and later, and then builds the PinView. The PinView's title, expected PIN and
 * fingerprint visibility depend on the mode. Listener callbacks then drive the flow. In first-pass
 * mode a confirmed new PIN is saved through DBHelper and the screen closes. In new-pass mode a
 * correct old PIN switches the screen to new-PIN entry. In any other mode success returns
 * RESULT_OK with a true "data" extra.
 */
package com.valvomex.miner.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.telritro.passcodeview.PinView;
import com.telritro.passcodeview.indicators.CircleIndicator;
import com.telritro.passcodeview.interfaces.AuthenticationListener;
import com.telritro.passcodeview.interfaces.NewPasswordListener;
import com.telritro.passcodeview.keys.RoundKey;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;

public class AuthenticationActivity extends AppCompatActivity {
    /**
     * Mode 1 sets a first PIN and mode 2 checks the stored PIN and then sets a new one. Any value
     * other than 1 or 2, including 3, falls into the else branches and only checks the stored PIN.
     */
    public static final int MODE_FIRST_PASS = 1;
    public static final int MODE_NEW_PASS = 2;
    public static final int MODE_TYPE_PASS = 3;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the fingerprint permission
     * answer.
     */
    private static final int REQUEST_FINGERPRINT = 112;
    /**
     * Changes at runtime: after the old PIN is verified, MODE_NEW_PASS becomes MODE_FIRST_PASS.
     */
    private int mode = 0;
    private PinView pinView;
    private ViewGroup root;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        root = (ViewGroup) findViewById(R.id.root);
        // A missing extra defaults to first-pass mode.
        mode = getIntent().getIntExtra("data", MODE_FIRST_PASS);
        initToolbar();
        // The permission is requested only when it is missing and the API level is at least M. In
        // that case the pad is built later in onRequestPermissionsResult, so it appears only after
        // the user answers.
        if (!isFingerPrintPermissionsGranted() && isFingerprintEnabled())
            askPermissions();
        else
            initFingerPrint();
    }

    private boolean isFingerPrintPermissionsGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isFingerprintEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void askPermissions() {
        if (isFingerprintEnabled()) {
            requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT},
                    REQUEST_FINGERPRINT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either answer leads to initFingerPrint, so the PIN pad is built whether or not the
        // permission was granted.
        if (requestCode == REQUEST_FINGERPRINT) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initFingerPrint();
            else
                initFingerPrint();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing through Up sets no result, so a caller waiting for one receives
            // RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the default display's width and height in pixels, as {x, y}.
     */
    private int[] getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point s = new Point();
        display.getSize(s);
        return new int[]{s.x, s.y};
    }

    private void initFingerPrint() {
        createFingerPrintBox();
    }

    private void createFingerPrintBox() {
        int[] size = getScreenSize();
        pinView = (PinView) findViewById(R.id.pin_view);
        // Shrinks the bound by 50dp horizontally and 105dp vertically before passing it to the
        // PinView. At 480dpi that is 150px and 315px, so a 1080x1920 screen gives a 930x1605
        // rectangle.
        size[0] -= convertDpToPixel(50f, this);
        size[1] -= convertDpToPixel(105f, this);
        pinView.setRootViewBound(new Rect(0, 0, size[0], size[1]));
        pinView.setErrors(getString(R.string.errorNotRecognized),
                getString(R.string.errorNotRecoverable), getString(R.string.errorRecoverable));
        String title;
        if (mode == MODE_FIRST_PASS) {
            title = getString(R.string.enterPin);
            // First-pass mode expects PinView.PIN_NEW instead of the stored code and hides
            // fingerprint entry. The other modes compare against DBHelper.getPincode() and enable
            // fingerprint only on API M and later.
            pinView.setCorrectPin(PinView.PIN_NEW);
            pinView.setIsFingerPrintHidden(true);
        } else if (mode == MODE_NEW_PASS) {
            title = getString(R.string.enterPin);
            pinView.setCorrectPin(DBHelper.getPincode());
            pinView.setIsFingerPrintEnable(isFingerprintEnabled());
        } else {
            title = getString(R.string.enterPin);
            pinView.setCorrectPin(DBHelper.getPincode());
            pinView.setIsFingerPrintEnable(isFingerprintEnabled());
        }

        pinView.setKey(new RoundKey.Builder(pinView)
                .setKeyPadding(R.dimen.lib_key_padding)
                .setKeyStrokeColorResource(R.color.colorTabIndicator)
                .setKeyStrokeWidth(R.dimen.lib_key_stroke_width)
                .setKeyTextColorResource(R.color.colorWhite)
                .setKeyTextSize(R.dimen.lib_key_text_size)
                .build());
        pinView.setIndicator(new CircleIndicator.Builder(pinView)
                .setIndicatorRadius(R.dimen.lib_indicator_radius)
                .setIndicatorFilledColorResource(R.color.colorTabIndicator)
                .setIndicatorStrokeColorResource(R.color.colorTabIndicator)
                .setIndicatorStrokeWidth(R.dimen.lib_indicator_stroke_width)
                .build());
        pinView.setDividerColor(ContextCompat.getColor(this, R.color.colorText1));
        pinView.setTitle(title);
        pinView.setTitleColor(ContextCompat.getColor(this, R.color.colorWhite));
        pinView.setAuthenticationListener(new AuthenticationListener() {
            @Override
            public void onAuthenticationSuccessful() {
                // The typed digits are captured before reset() so that first-pass mode can still
                // store them.
                int[] psw = pinView.getCurrentTypedPin();
                pinView.reset();
                if (mode == MODE_FIRST_PASS) {
                    DBHelper.setPincode(psw);
                    finish();
                } else if (mode == MODE_NEW_PASS) {
                    // Once the old PIN matches, the screen switches to first-pass mode, so the
                    // next successful entry is saved through DBHelper.setPincode and the activity
                    // finishes.
                    mode = MODE_FIRST_PASS;
                    pinView.setTitle(getString(R.string.enterNew));
                    pinView.reset();
                    pinView.setIsFingerPrintHidden(true);
                    pinView.setCorrectPin(PinView.PIN_NEW);
                    pinView.invalidate();
                } else {
                    // In the plain check mode, success reports RESULT_OK to the caller.
                    deliverResult();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A failure in first-pass mode restores the PIN_NEW expectation as well as the
                // title. The other modes only restore the title. Every mode clears the pad.
                if (mode == MODE_FIRST_PASS) {
                    pinView.setTitle(getString(R.string.enterPin));
                    pinView.setCorrectPin(PinView.PIN_NEW);
                } else if (mode == MODE_NEW_PASS) {
                    pinView.setTitle(getString(R.string.enterPin));
                } else {
                    pinView.setTitle(getString(R.string.enterPin));
                }
                pinView.reset();
            }
        });


        // Handles two-step entry of a new PIN. After the first entry the title asks for a repeat,
        // and a mismatch on the second entry restarts at the "enter new" prompt with PIN_NEW
        // expected again.
        pinView.setNewPasswordListener(new NewPasswordListener() {
            @Override
            public void newPasswordRepeat() {
                pinView.setTitle(getString(R.string.repeatPin));
            }

            @Override
            public void onWrongSecondPassword() {
                pinView.setTitle(getString(R.string.enterNew));
                pinView.reset();
                pinView.setCorrectPin(PinView.PIN_NEW);
            }
        });
    }

    /**
     * Result extra "data" set to true tells the caller the PIN check passed.
     */
    private void deliverResult() {
        Intent intent = new Intent();
        intent.putExtra("data", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * px = dp * densityDpi / 160, truncated toward zero. For example, 50dp at 320dpi gives 100px
     * and at 240dpi gives 75px.
     */
    private int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
}
