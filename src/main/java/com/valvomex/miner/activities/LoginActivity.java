/*
 * Runs a sign-in screen in login, sign-up, relogin or email-only mining mode, chosen from the
 * "mode" intent extra. Reactive field validation enables the go button, and pressing it either
 * launches reCAPTCHA or starts a Worker thread that calls ServerApi.loginOrRegister with the typed
 * values plus any challenge state held in the activity fields. The Worker posts an OnLoginComplete
 * runnable back to the main thread through a Handler. On success that runnable saves credentials
 * and leaves the screen. When the server asks for a captcha, a one-time code or a signed task, it
 * sets those challenges up and hands them to processLoginErrorResult, which waits for them and may
 * resubmit automatically.
 */
package com.valvomex.miner.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MyFirebaseInstanceIDService;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.utils.MyAccountManager;
import com.valvomex.miner.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Public so other screens can start this one for a result; onCreate rewrites it to LOGIN_MODE
     * and keeps the fact in mOriginalMode.
     */
    public static final int RELOGIN_MODE = 3;
    /**
     * Stays -1 except for a relogin; only the value RELOGIN_MODE is ever checked.
     */
    private int mOriginalMode = -1;
    private static final int REQUEST_GET_ACCOUNTS = 112;
    /**
     * Sent with every loginOrRegister call; empty until a captcha succeeds, and cleared again
     * whenever the server supplies a new captcha key.
     */
    private String reCaptchaToken = "";
    /**
     * While true, the go button launches the captcha instead of submitting; runCaptcha clears it
     * once a non-empty token arrives.
     */
    private boolean needCaptcha = false;
    private String reCaptchaApiKey = "";
    /**
     * Emits true when the captcha yields a token and false when it fails. It never completes, so
     * it can feed repeated attempts into the combined stream in processLoginErrorResult.
     */
    private PublishSubject<Boolean> captchaSubject = PublishSubject.create();
    private final CompositeDisposable challengeResults = new CompositeDisposable();
    /**
     * Tags telling the combined challenge stream which challenges produced an emission: the task
     * only, the captcha only, or both.
     */
    private static final int TYPE_TASK = 0;
    private static final int TYPE_CAPTCHA = 1;
    private static final int TYPE_BOTH = 2;

    static final int LOGIN_MODE = 0;
    static final int SIGN_UP_MODE = 1;
    static final int MINING_MODE = 2;
    /**
     * The server call treats only LOGIN_MODE as a login, so SIGN_UP_MODE is sent as a
     * registration.
     */
    private int mMode;
    private Button btnGo;
    private LottieAnimationView vEye;
    private EditText mail;
    private AppCompatEditText psw;
    private RelativeLayout rlLoading;
    private PopupMenu menu;
    private LinearLayout llPopup;
    private ImageView ivArrow;
    private TextView tvLogIn;
    /**
     * Non-null while a request is running, so further presses are ignored; OnLoginComplete.run
     * sets it back to null on the main thread.
     */
    private Thread workThread;
    /**
     * -1 means no solved task. solveTask stores the native result here, and the next Worker sends
     * it to the server together with task and diff.
     */
    private int nonce = -1;
    private String task = "";
    private int diff = -1;
    /**
     * Set when the server asks for a one-time code, which stops an automatic resubmit after the
     * task is solved because the user must type the code first.
     */
    private boolean totpRequested = false;

    private static native int solveTaskNative(String s, int diff);

    private static native void keccak(byte[] in, byte[] out);

    static {
        // Loads the native library that holds solveTaskNative and keccak when the class is
        // initialised; if it is absent, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("miner");
    }

    private static JSONObject readJson(InputStream is) throws IOException, JSONException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = is.read(buffer);
        while (len > -1) {
            baos.write(buffer, 0, len);
            len = is.read(buffer);
        }
        return new JSONObject(baos.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        workThread = null;

        // A missing "mode" extra defaults to a plain login.
        mMode = getIntent().getIntExtra("mode", LOGIN_MODE);

        btnGo = (Button) findViewById(R.id.btnGo);
        vEye = (LottieAnimationView) findViewById(R.id.vEye);
        tvLogIn = (TextView) findViewById(R.id.tvLogIn);
        llPopup = (LinearLayout) findViewById(R.id.llPopup);
        ivArrow = (ImageView) findViewById(R.id.ivArrow);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
        // The overlay starts hidden; goClick and the challenge handling show it while work is
        // pending.
        rlLoading.setVisibility(View.GONE);
        // swallow clicks while the loading overlay is shown
        rlLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        psw = (AppCompatEditText) findViewById(R.id.passwordEdit);
        mail = (EditText) findViewById(R.id.emailEdit);
        final EditText verif = (EditText) findViewById(R.id.verificationCodeEdit);
        initFieldValidation();


        // The last saved login prefills the email field in every mode except sign-up.
        String login = DBHelper.getLastLogin();

        if (mMode == SIGN_UP_MODE) {
            btnGo.setText(getString(R.string.SIGN_AND_START_MINING));
            tvLogIn.setText(getString(R.string.SIGN_UP));
            mail.setNextFocusDownId(R.id.passwordEdit);
        } else if (mMode == LOGIN_MODE) {
            mail.setText(login);
            btnGo.setText(getString(R.string.LOG_IN_AND_START_MINING));
            tvLogIn.setText(getString(R.string.LOG_IN));
            mail.setNextFocusDownId(R.id.passwordEdit);
        } else if (mMode == RELOGIN_MODE) {
            // The mode change below means the server sees a login, and initFieldValidation still
            // requires a password.
            mail.setText(login);
            // Relogin is sent to the server as a plain login. mOriginalMode remembers the relogin
            // so that a successful login returns a result to the caller instead of opening the main
            // screen.
            mMode = LOGIN_MODE;
            mOriginalMode = RELOGIN_MODE;
            btnGo.setText(getString(R.string.logwith));
            tvLogIn.setText(getString(R.string.LOG_IN));
            mail.setNextFocusDownId(R.id.passwordEdit);
        } else {
            // Any other mode value, including MINING_MODE, asks only for an email; the password
            // field is hidden and the validator accepts an empty password in MINING_MODE.
            mail.setText(login);
            tvLogIn.setText(getString(R.string.enterEmail));
            btnGo.setText(getString(R.string.startMining));
            psw.setVisibility(View.GONE);
            findViewById(R.id.tipPassword).setVisibility(View.GONE);
            findViewById(R.id.v2).setVisibility(View.GONE);
            findViewById(R.id.tv1).setVisibility(View.VISIBLE);
        }
        // The menu exists only after initMailsPopup, which is also the only place that makes this
        // row visible, so the row can't be clicked before the menu is built.
        llPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.show();
                ivArrow.setRotation(180f);
            }
        });

        // Pressing Done submits through goClick directly; returning false leaves the keyboard's
        // default handling in place.
        psw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    goClick(psw);
                }
                return false;
            }
        });
        verif.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    goClick(verif);
                }
                return false;
            }
        });
        // The code field's visibility comes from the layout here; when it is shown, focus moves
        // from the password field to the code field.
        if (verif.getVisibility() == View.VISIBLE) {
            psw.setNextFocusDownId(R.id.verificationCodeEdit);
        }

        // The button stays disabled until the validation stream reports valid input.
        enableLoginBtn(false);
        psw.setText("");
        llPopup.setVisibility(View.GONE);

        // Without the accounts permission the request is made, and onRequestPermissionsResult
        // fills the popup once the user answers.
        if (MyAccountManager.isGetAccountsAllowed(this)) {
            List<String> mails = MyAccountManager.getGoogleAccounts(this, REQUEST_GET_ACCOUNTS);
            if (mails.isEmpty()) {
                llPopup.setVisibility(View.GONE);
            } else {
                initMailsPopup(mails);
            }
        } else {
            MyAccountManager.askPermissionAccounts(this, REQUEST_GET_ACCOUNTS);
        }
        vEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The eye toggles between plain text and the password variation, and the cursor is
                // put back at the end of the text after each switch.
                if (psw.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    if (psw.length() > 0) {
                        psw.setSelection(psw.length());
                    }
                } else {
                    psw.setInputType(InputType.TYPE_CLASS_TEXT);
                    if (psw.length() > 0) {
                        psw.setSelection(psw.length());
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            // An empty result array, as for a cancelled request, is treated like a denial and
            // keeps the account row hidden.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                List<String> mails = MyAccountManager.getGoogleAccounts(this, REQUEST_GET_ACCOUNTS);
                if (mails.isEmpty()) {
                    llPopup.setVisibility(View.GONE);
                } else {
                    initMailsPopup(mails);
                }
            } else {
                llPopup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a themed popup of account emails anchored on the arrow. The arrow turns 180 degrees
     * when the row opens the menu and returns to 0 on dismiss. Choosing an entry fills the email
     * field and moves focus to the password.
     */
    private void initMailsPopup(List<String> mails) {
        llPopup.setVisibility(View.VISIBLE);
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        menu = new PopupMenu(wrapper, ivArrow);
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                ivArrow.setRotation(0f);
            }
        });
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mail.setText(menuItem.getTitle());
                psw.requestFocus();
                return false;
            }
        });
        for (String _mail : mails) {
            menu.getMenu().add(_mail);
        }
    }

    private void initFieldValidation() {
        // combineLatest emits once both the email and the password streams have emitted, and again
        // on every later change. For example, a valid email with an empty password gives true in
        // MINING_MODE but false in LOGIN_MODE.
        Observable.combineLatest(RxUtils.getEmailObs(RxUtils.getTextWatcherObs(mail)),
                RxUtils.getPaswordObs(RxUtils.getTextWatcherObs(psw)),
                new BiFunction<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Boolean validEmail, @NonNull Boolean validPsw) throws Exception {
                        return validEmail && (validPsw || mMode == MINING_MODE);
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean enable) throws Exception {
                        enableLoginBtn(enable);
                    }
                });
    }

    /**
     * A disabled button is also dimmed to 40% opacity.
     */
    private void enableLoginBtn(boolean enable) {
        btnGo.setEnabled(enable);
        btnGo.setAlpha(enable ? 1 : 0.4f);
    }

    public void onBackButton(View view) {
        finish();
    }

    /**
     * Called from the layout and from the automatic resubmit. While a captcha is pending, the
     * press only launches it; after a successful captcha the next press submits.
     */
    public void onGoButton(View view) {
        hideSoftKeyboard(view);
        if(needCaptcha) {
            runCaptcha();
        }else {
            goClick(view);
        }
    }

    private void goClick(View v) {
        // Mining mode contacts no server: it stores an empty token with the email and opens the
        // main screen with the "mining" extra set to true.
        if (mMode == MINING_MODE) {
            DBHelper.saveUserCredentials("", mail.getText().toString());
            openActivity(MainActivityNew.class, true);
        } else {
            if (workThread == null) {
                // Field values are read here on the main thread and handed to the Worker, so the
                // background thread never touches the views.
                String email = ((EditText) findViewById(R.id.emailEdit)).getText().toString();
                String password = ((EditText) findViewById(R.id.passwordEdit)).getText().toString();
                String verificationCode = ((EditText) findViewById(R.id.verificationCodeEdit)).getText().toString();
                // The Handler is created on the main thread, so OnLoginComplete runs on the main
                // thread and can update the views.
                workThread = new Thread(new Worker(mMode, new Handler(), email, password, verificationCode));
                rlLoading.setVisibility(View.VISIBLE);
                workThread.start();
            }
        }
    }

    private void runCaptcha() {
        // Shows reCAPTCHA using the site key the server returned. Because the listeners are
        // registered with this activity, they are dropped when it stops.
        SafetyNet.getClient(this).verifyWithRecaptcha(reCaptchaApiKey)
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                String userResponseToken = response.getTokenResult();
                                // An empty token leaves the state unchanged and emits nothing, so
                                // a pending combined stream keeps waiting.
                                if (!userResponseToken.isEmpty()) {
                                    reCaptchaToken = userResponseToken;
                                    needCaptcha = false;
                                    captchaSubject.onNext(true);
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure emits false, which hides the overlay through
                        // processLoginErrorResult; the status text is only logged.
                        captchaSubject.onNext(false);
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;

                            int statusCode = apiException.getStatusCode();
                            String mes = "Error: " + CommonStatusCodes
                                    .getStatusCodeString(statusCode);
                            Log.d("MIINE", mes);
                        } else {
                            String mes = "Error: " + e.getMessage();
                            Log.d("MIINE", mes);
                        }
                    }
                });
    }


    private byte[] getTempSolution() {
        byte[] solution = new byte[64];
        Arrays.fill(solution, (byte) 1);
        return solution;
    }

    /**
     * Runs on workThread with the values read when it was created. The challenge fields task,
     * nonce, reCaptchaToken and diff are read from the activity when it runs.
     */
    private class Worker implements Runnable {
        private final int mMode;
        private final String mEmail;
        private final String mPassword;
        private final String mVerificationCode;
        private final Handler mHandler;

        public Worker(int _mode, Handler _handler, String _email, String _password, String _verificationCode) {
            mMode = _mode;
            mHandler = _handler;
            mEmail = _email;
            mPassword = _password;
            mVerificationCode = _verificationCode;
        }

        @Override
        public void run() {
            // An empty verification code is sent as an empty string; either way the result is
            // posted to the main thread.
            if (mVerificationCode.isEmpty()) {
                ServerApi.AuthResult result = ServerApi.loginOrRegister(mEmail,
                        mPassword, "", mMode == LOGIN_MODE, task, nonce, reCaptchaToken, diff);
                mHandler.post(new OnLoginComplete(result, mEmail, result.token));
            } else {
                ServerApi.AuthResult result = ServerApi.loginOrRegister(mEmail,
                        mPassword, mVerificationCode, mMode == LOGIN_MODE, task, nonce, reCaptchaToken, diff);
                mHandler.post(new OnLoginComplete(result, mEmail, result.token));
            }
        }

        byte[] processTask(ServerApi.Task _task) {
            byte[] data = _task.data.getBytes();
            byte[] solution = new byte[64];
            for (int i = 0; i < _task.count; i++) {
                keccak(data, solution);
                data = solution;
            }
            return solution;
        }
    }

    /**
     * Its constructor runs on the worker thread and resets nonce, task, diff and totpRequested.
     * Every server reply therefore starts from a clean state, and run() sets them again only if a
     * new challenge arrives.
     */
    private class OnLoginComplete implements Runnable {
        private final String email;
        private final ServerApi.AuthResult result;
        private final String loginResult;
        private final String token;

        public OnLoginComplete(ServerApi.AuthResult _loginResult, String _email, String _token) {
            nonce = -1;
            task = "";
            diff = -1;
            totpRequested = false;
            // Only the presence of a token is logged, never its value.
            if (!_token.isEmpty()) {
                Log.d("LoginComplete", "token received");
            }
            loginResult = _loginResult.loginResult;
            email = _email;
            token = _token;
            result = _loginResult;
        }

        @Override
        public void run() {
            // Clearing workThread allows the next submission, and the used code is wiped so it is
            // not sent again.
            workThread = null;
            ((EditText) findViewById(R.id.verificationCodeEdit)).setText("");
            rlLoading.setVisibility(View.GONE);
            if (result.isOk()) {
                // Stores the token and email, sends the token through MyFirebaseInstanceIDService
                // and remembers the email for the next prefill. A relogin then returns a result,
                // and any other mode replaces the task with the main screen.
                DBHelper.saveUserCredentials(token, email);
                Log.d("Login", "token saved");
                if(token.isEmpty()) {
                    throw new AssertionError("no token");
                }
                MyFirebaseInstanceIDService.sendToken();
                DBHelper.setLastLogin(email);
                if (mOriginalMode == RELOGIN_MODE) {
                    deliverResult();
                } else {
                    openActivity(MainActivityNew.class);
                }
            } else if (result.needReCaptcha || result.needTotp || result.needSign) {
                // The code field is shown only when the server asks for a one-time code and hidden
                // for the other challenges.
                if (result.needTotp) {
                    totpRequested = true;
                    findViewById(R.id.verificationCodeEdit).setVisibility(View.VISIBLE);
                    EditText nextFocusDown = (EditText) findViewById(R.id.passwordEdit);
                    nextFocusDown.setNextFocusDownId(R.id.verificationCodeEdit);
                } else {
                    findViewById(R.id.verificationCodeEdit).setVisibility(View.GONE);
                }
                List<Observable<?>> tasks = new ArrayList<>();
                // The task data and its count (used as the difficulty) are kept, so the
                // resubmitted request carries them with the solved nonce.
                if (result.needSign) {
                    task = result.task.data;
                    diff = result.task.count;
                    tasks.add(solveTask(result.task.data, result.task.count));
                }
                // A captcha is required when the server sent a site key and either asks for one
                // explicitly or no token is held yet. The old token is cleared and the captcha
                // starts right away. Since the task observable is added first, a combined list
                // with both challenges is [task, captcha].
                if (!result.recapthcaId.isEmpty() && (result.needReCaptcha || reCaptchaToken.isEmpty())) {
                    tasks.add(captchaSubject);
                    reCaptchaApiKey = result.recapthcaId;
                    Toast.makeText(LoginActivity.this, "Please fill reCAPTCHA", Toast.LENGTH_SHORT).show();
                    needCaptcha = true;
                    reCaptchaToken = "";
                    runCaptcha();
                }
                workThread = null;
                // The overlay is shown only while a challenge is pending; with only a one-time
                // code requested it stays hidden so the user can type the code.
                if (!tasks.isEmpty()) {
                    rlLoading.setVisibility(View.VISIBLE);
                }
                processLoginErrorResult(tasks);
            } else {
                // Other failures show the server's message in a long toast, centred when the
                // toast's message view can be found.
                Toast toast = Toast.makeText(LoginActivity.this, loginResult, Toast.LENGTH_LONG);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }
        }
    }

    /**
     * Maps each combined emission to a type and a success flag. Examples: [nonce] gives
     * (TYPE_TASK, true); [false] from the captcha gives (TYPE_CAPTCHA, false); [nonce, true] gives
     * (TYPE_BOTH, true), because objects[0] is not Boolean and objects[1] is.
     */
    private void processLoginErrorResult(List<Observable<?>> tasks) {
        // combineLatest emits only after every source has emitted at least once. The captcha
        // subject never completes, so each new captcha attempt produces a new emission. It is
        // subscribed here on the main thread, so the captcha subject has its observer before the
        // captcha listeners can run; the task still solves on its computation thread. It is
        // disposed when the screen is destroyed.
        challengeResults.add(Observable.combineLatest(tasks, new Function<Object[], Pair<Integer, Boolean>>() {
            @Override
            public Pair<Integer, Boolean> apply(Object[] objects) throws Exception {
                if (objects.length == 1) {
                    if (objects[0] instanceof Boolean) {
                        return new Pair<>(TYPE_CAPTCHA, (Boolean) objects[0]);
                    } else if (objects[0] instanceof Integer) {
                        return new Pair<>(TYPE_TASK, true);
                    }
                } else {
                    if (objects[0] instanceof Boolean) {
                        return new Pair<>(TYPE_BOTH, (Boolean) objects[0]);
                    } else if (objects[1] instanceof Boolean) {
                        return new Pair<>(TYPE_BOTH, (Boolean) objects[1]);
                    }
                }
                return new Pair<>(TYPE_CAPTCHA, false);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Pair<Integer, Boolean>>() {
                    @Override
                    public void onNext(Pair<Integer, Boolean> success) {
                        // When a captcha is involved, the overlay is hidden and the user presses
                        // go to submit with both the token and the nonce. For a task alone, a
                        // solved nonce is resubmitted automatically unless a one-time code is
                        // still needed.
                        if (success.first == TYPE_BOTH || success.first == TYPE_CAPTCHA) {
                            rlLoading.setVisibility(View.GONE);
                        } else {
                            if (totpRequested || !success.second) {
                                rlLoading.setVisibility(View.GONE);
                            } else {
                                // rlLoading only serves as the view argument for hiding the
                                // keyboard.
                                onGoButton(rlLoading);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error the subscription ends, so later captcha emissions for
                        // this challenge are not handled.
                        rlLoading.setVisibility(View.GONE);
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops challenge callbacks from touching the views of a
        // destroyed screen.
        challengeResults.dispose();
        super.onDestroy();
    }

    /**
     * The new-task and clear-task flags remove this screen and everything below it, so Back does
     * not return to the login.
     */
    private void openActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same as the plain variant, but passes the mining-only flag to the started screen as the
     * "mining" extra.
     */
    private void openActivity(Class activity, boolean miningOnly) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("mining", miningOnly);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private int measureContentWidth(ListAdapter listAdapter) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        final ListAdapter adapter = listAdapter;
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(this);
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Ends a relogin by returning RESULT_OK to the caller with "data" set to true and the typed
     * password under "pass".
     */
    private void deliverResult() {
        Intent intent = new Intent();
        intent.putExtra("data", true);
        intent.putExtra("pass", psw.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The observable is cold, so the native solve starts only when processLoginErrorResult
     * subscribes, and it runs on the computation scheduler. Its parameters shadow the task and
     * diff fields. The result is stored in nonce for the next Worker and also emitted to the
     * combined stream.
     */
    private Observable<Integer> solveTask(final String task, final int diff) {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                nonce = solveTaskNative(task, diff);
                return nonce;
            }
        })
                .subscribeOn(Schedulers.computation());
    }

}
