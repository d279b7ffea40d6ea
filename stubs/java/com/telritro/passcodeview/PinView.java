// Stand-in for the PIN-view library com.telritro.passcodeview (a fork of the PasscodeView
// library): a PIN pad with digit keys and back space, a row of circles showing the typed count, a
// check of the typed PIN against the correct one, two-step entry of a new PIN and an optional
// fingerprint prompt. It reads no XML attributes: the callers set everything in code.
package com.telritro.passcodeview;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telritro.passcodeview.indicators.CircleIndicator;
import com.telritro.passcodeview.interfaces.AuthenticationListener;
import com.telritro.passcodeview.interfaces.NewPasswordListener;
import com.telritro.passcodeview.keys.RoundKey;

import java.util.Arrays;

/**
 * Turns taps on a 3x4 key grid into a PIN entry, checks it, and optionally listens for a
 * fingerprint as an alternative. Every key shares one click listener, which reads the integer tag
 * set in setKey and either drops the last digit or appends one to typedPin. The indicator is
 * redrawn after each change. Once the entry reaches correctPin's length, onPinTyped compares the
 * digits by content, but it tells new-PIN mode apart by reference identity with PIN_NEW, so a
 * separate four-zero array is checked as an ordinary PIN. Further digits are ignored until reset
 * or setCorrectPin clears the count. Fingerprint listening runs only while it is enabled, not
 * hidden and on API 23 or later. Only one CancellationSignal is held at a time, it is cancelled on
 * detach, and callbacks from an older signal never clear the current one.
 */
public class PinView extends LinearLayout {
    /**
     * Passed to setCorrectPin (compared by reference) to take a new PIN of this length, typed
     * twice, instead of checking one.
     */
    public static final int[] PIN_NEW = new int[4];

    private static final int BACK_SPACE = -1;
    private static final int NO_KEY = -2;
    private static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, NO_KEY, 0, BACK_SPACE};

    private final TextView titleView;
    private final LinearLayout indicatorFrame;
    private final View divider;
    private final LinearLayout keyPad;
    private final TextView fingerPrintView;
    private CircleIndicator indicator;
    private Rect rootViewBound;

    private int[] correctPin = PIN_NEW;
    private int[] typedPin = new int[PIN_NEW.length];
    private int typedCount;
    private int[] firstNewPin;

    private AuthenticationListener authenticationListener;
    private NewPasswordListener newPasswordListener;

    private String errorNotRecognized;
    private String errorNotRecoverable;
    private String errorRecoverable;
    private boolean fingerPrintEnable;
    private boolean fingerPrintHidden;
    private CancellationSignal fingerPrintSignal;

    private final OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View key) {
            key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            int value = (Integer) key.getTag();
            if (value == BACK_SPACE) {
                onBackSpace();
            } else {
                onDigit(value);
            }
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(margin, margin, margin, margin / 2);
        addView(titleView, titleParams);

        indicatorFrame = new LinearLayout(context);
        indicatorFrame.setGravity(Gravity.CENTER);
        indicatorFrame.setPadding(0, margin / 2, 0, margin / 2);
        addView(indicatorFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.max(1, (int) getResources().getDisplayMetrics().density));
        dividerParams.setMargins(margin, margin / 2, margin, margin / 2);
        addView(divider, dividerParams);

        keyPad = new LinearLayout(context);
        keyPad.setOrientation(VERTICAL);
        addView(keyPad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        fingerPrintView = new TextView(context);
        fingerPrintView.setGravity(Gravity.CENTER);
        fingerPrintView.setPadding(margin, margin / 2, margin, margin / 2);
        fingerPrintView.setVisibility(GONE);
        addView(fingerPrintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setKey(new RoundKey.Builder(this).build());
        setIndicator(new CircleIndicator.Builder(this).build());
    }

    /**
     * Sets the PIN a full entry is checked against, or PIN_NEW to take a new PIN. Clears the typed
     * digits and any half-entered new PIN.
     */
    public void setCorrectPin(int[] correctPin) {
        this.correctPin = correctPin;
        typedPin = new int[correctPin.length];
        firstNewPin = null;
        typedCount = 0;
        indicator.setPinLength(correctPin.length);
        indicator.setTypedCount(0);
    }

    /**
     * The digits typed so far.
     */
    public int[] getCurrentTypedPin() {
        return Arrays.copyOf(typedPin, typedCount);
    }

    /**
     * Clears the typed digits.
     */
    public void reset() {
        typedCount = 0;
        indicator.setTypedCount(0);
    }

    /**
     * The view is measured no larger than this rectangle, and fills it where its parent allows.
     */
    public void setRootViewBound(Rect rootViewBound) {
        this.rootViewBound = rootViewBound;
        requestLayout();
    }

    /**
     * Fingerprint status texts: a finger that was read but not recognised, an error that ends
     * fingerprint reading, and a hint after which reading goes on.
     */
    public void setErrors(String errorNotRecognized, String errorNotRecoverable, String errorRecoverable) {
        this.errorNotRecognized = errorNotRecognized;
        this.errorNotRecoverable = errorNotRecoverable;
        this.errorRecoverable = errorRecoverable;
    }

    public void setIsFingerPrintEnable(boolean fingerPrintEnable) {
        this.fingerPrintEnable = fingerPrintEnable;
        updateFingerPrint();
    }

    public void setIsFingerPrintHidden(boolean fingerPrintHidden) {
        this.fingerPrintHidden = fingerPrintHidden;
        updateFingerPrint();
    }

    /**
     * Rebuilds the 3x4 key grid (digits, then an empty cell, 0 and back space) with the given
     * style.
     */
    public void setKey(RoundKey.Builder keyBuilder) {
        keyPad.removeAllViews();
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(getContext());
            for (int column = 0; column < 3; column++) {
                int value = KEYS[row * 3 + column];
                View key;
                if (value == NO_KEY) {
                    key = new View(getContext());
                } else {
                    key = keyBuilder.buildKey(value == BACK_SPACE ? "\u232B" : String.valueOf(value));
                    key.setTag(value);
                    key.setOnClickListener(keyClickListener);
                }
                line.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            keyPad.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    /**
     * Replaces the typed-count indicator with one of the given style.
     */
    public void setIndicator(CircleIndicator.Builder indicatorBuilder) {
        indicator = indicatorBuilder.buildIndicator();
        indicator.setPinLength(correctPin.length);
        indicator.setTypedCount(typedCount);
        indicatorFrame.removeAllViews();
        indicatorFrame.addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDividerColor(@ColorInt int dividerColor) {
        divider.setBackgroundColor(dividerColor);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(@ColorInt int titleColor) {
        titleView.setTextColor(titleColor);
    }

    public void setAuthenticationListener(AuthenticationListener authenticationListener) {
        this.authenticationListener = authenticationListener;
    }

    public void setNewPasswordListener(NewPasswordListener newPasswordListener) {
        this.newPasswordListener = newPasswordListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rootViewBound != null) {
            widthMeasureSpec = boundSpec(widthMeasureSpec, rootViewBound.width());
            heightMeasureSpec = boundSpec(heightMeasureSpec, rootViewBound.height());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFingerPrint();
        super.onDetachedFromWindow();
    }

    private static int boundSpec(int measureSpec, int bound) {
        if (MeasureSpec.getMode(measureSpec) != MeasureSpec.UNSPECIFIED) {
            bound = Math.min(bound, MeasureSpec.getSize(measureSpec));
        }
        return MeasureSpec.makeMeasureSpec(bound, MeasureSpec.EXACTLY);
    }

    private void onDigit(int digit) {
        if (typedCount == typedPin.length) {
            return;
        }
        typedPin[typedCount++] = digit;
        indicator.setTypedCount(typedCount);
        if (typedCount == typedPin.length) {
            onPinTyped();
        }
    }

    private void onBackSpace() {
        if (typedCount > 0) {
            typedCount--;
            indicator.setTypedCount(typedCount);
        }
    }

    /**
     * A full PIN is typed: check it, or in new-PIN mode keep the first entry and compare the
     * second with it. The typed digits stay until the listener calls reset().
     */
    private void onPinTyped() {
        int[] typed = getCurrentTypedPin();
        if (correctPin != PIN_NEW) {
            if (Arrays.equals(typed, correctPin)) {
                notifySuccess();
            } else if (authenticationListener != null) {
                authenticationListener.onAuthenticationFailed();
            }
        } else if (firstNewPin == null) {
            firstNewPin = typed;
            reset();
            if (newPasswordListener != null) {
                newPasswordListener.newPasswordRepeat();
            }
        } else if (Arrays.equals(typed, firstNewPin)) {
            notifySuccess();
        } else {
            firstNewPin = null;
            if (newPasswordListener != null) {
                newPasswordListener.onWrongSecondPassword();
            }
        }
    }

    private void notifySuccess() {
        if (authenticationListener != null) {
            authenticationListener.onAuthenticationSuccessful();
        }
    }

    private void updateFingerPrint() {
        if (fingerPrintEnable && !fingerPrintHidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startFingerPrint();
        } else {
            stopFingerPrint();
        }
    }

    /**
     * Listens to the fingerprint sensor when the permission is granted and a finger is enrolled;
     * a recognised finger counts as a correct PIN.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerPrint() {
        if (fingerPrintSignal != null) {
            return;
        }
        Context context = getContext();
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null
                || context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        fingerPrintSignal = signal;
        fingerPrintView.setText(null);
        fingerPrintView.setVisibility(VISIBLE);
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (fingerPrintSignal == signal) {
                    fingerPrintSignal = null;
                }
                notifySuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                fingerPrintView.setText(errorNotRecognized);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                fingerPrintView.setText(errorRecoverable);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (fingerPrintSignal == signal) {
                    fingerPrintSignal = null;
                    fingerPrintView.setText(errorNotRecoverable);
                }
            }
        }, null);
    }

    private void stopFingerPrint() {
        if (fingerPrintSignal != null) {
            fingerPrintSignal.cancel();
            fingerPrintSignal = null;
        }
        fingerPrintView.setVisibility(GONE);
    }
}
