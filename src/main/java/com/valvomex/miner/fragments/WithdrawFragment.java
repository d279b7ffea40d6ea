/*
 * Drives a coin withdrawal form: the user picks a coin, enters an amount, address, optional
 * payment id and fee, and the received amount is recomputed as those fields change. On resume the
 * per-coin server configuration is loaded into data, and changeCoin then shows the balance, checks
 * the minimum, presets the fee and loads recent withdrawals. Pressing Send passes through a PIN or
 * re-login activity and an optional verification-code dialog before startWithdrawProcess hands off
 * to makeWithdraw, which after the request calls updateBalance to refresh the stored balance and
 * show the done panel or an error. Each request stores its Disposable in the one disposable field,
 * so only the latest request is held there, and onPause disposes it.
 */
package com.valvomex.miner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.UpdateSelectedCoin;
import com.valvomex.miner.activities.AuthenticationActivity;
import com.valvomex.miner.activities.CoinsListActivity;
import com.valvomex.miner.activities.LoginActivity;
import com.valvomex.miner.activities.QRReaderActivity;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.models.ConfigItem;
import com.valvomex.miner.models.SimpleCurrency;
import com.valvomex.miner.models.WithdrawalItem;
import com.valvomex.miner.models.WithdrawalsResponse;
import com.valvomex.miner.utils.RxUtils;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Besides its own lifecycle, updateCoin from UpdateSelectedCoin lets the host re-read the stored
 * coin index and refresh the screen without reloading configuration.
 */
public class WithdrawFragment extends BaseFragment implements UpdateSelectedCoin {
    /**
     * Extra keys shared with CoinsListActivity: the full list and the current coin go out under
     * these names.
     */
    public static final String LIST_P = "list";
    public static final String SELECTED_P = "selected";
    /**
     * Request codes that onActivityResult uses to tell which started activity returned.
     */
    private static final int REQUEST_QR_CODE = 1;
    private static final int REQUEST_ENTER_PIN = 111;
    private static final int REQUEST_NEW_WALLET = 112;
    private static final int REQUEST_RE_LOGIN = 110;
    /**
     * DBHelper stores an index into this list; index 0 is an entry with an empty name and code,
     * and both onCreate and updateCoin turn a stored 0 into 1.
     */
    private static final ArrayList<SimpleCurrency> coins = new ArrayList<SimpleCurrency>() {
        {
            add(new SimpleCurrency("", ""));
            add(new SimpleCurrency("Zcash", "zec"));
            add(new SimpleCurrency("Ethereum", "eth"));
            add(new SimpleCurrency("Ethereum Classic", "etc"));
            add(new SimpleCurrency("Bitcoin", "btc"));
            add(new SimpleCurrency("Litecoin", "ltc"));
            add(new SimpleCurrency("Bytecoin", "bcn"));
            add(new SimpleCurrency("Monero", "xmr"));
            add(new SimpleCurrency("Monero Original", "xmo"));
            add(new SimpleCurrency("FantomCoin", "fcn"));
            add(new SimpleCurrency("DigitalNote", "xdn"));
            add(new SimpleCurrency("Aeon coin", "aeon"));
        }
    };
    private RecyclerView recycler;
    private RelativeLayout rlDone, rlEmpty, rlLoading;
    private EditText etSend, etGet, etFee, etAddress, etPayment;
    private TextView tvBalance, tvName, tvMinText, tv2;
    private Button btnGo, btnDone;
    private LinearLayout llLast, rlCoins, lMain;
    private AppCompatRadioButton bInclude, bExclude;
    /**
     * Last amount that parsed from the send field; it only changes when parsing succeeds, and
     * clearFields resets it to 0.
     */
    private Double amountToSend = 0d;
    /**
     * totp and emailVerif decide whether Send asks for a PIN and whether a verification code is
     * requested; verified only chooses the note text in tv2.
     */
    private boolean totp, emailVerif, verified;
    /**
     * Server configuration per coin, replaced by getConfig; while it is empty, every fee and
     * received-amount calculation is skipped because getCurrentCoinConfig returns null.
     */
    private List<ConfigItem> data;
    /**
     * onResume reloads configuration only while this is true; any OK or cancelled activity result
     * clears it, and a coin change or any finished or failed withdrawal sets it again.
     */
    private boolean updateConfig = true;
    /**
     * Board entries from the arguments; the lookup methods rewrite their names in place and
     * updateBalance writes new balances into them.
     */
    private ArrayList<BoardCurrencyItem> balance;
    private SimpleCurrency selectedCoin;
    /**
     * Every request method overwrites disposable, so it holds only the most recent one;
     * textChanges lives until onDestroyView.
     */
    private Disposable disposable, textChanges;
    private String send = "", get = "", fee = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        data = new ArrayList<>();
        balance = new ArrayList<>();
        // A stored index of 0 would pick the empty first entry, so it is mapped to 1.
        int i = DBHelper.getLastSelectedCoin() == 0 ? 1 : DBHelper.getLastSelectedCoin();
        selectedCoin = coins.get(i);

        // Arguments are read only when the "data" key exists; getInstance always sets it, and the
        // flags fall back to false.
        if (getArguments() != null && getArguments().containsKey("data")) {
            balance = (ArrayList<BoardCurrencyItem>) getArguments().getSerializable("data");
            totp = getArguments().getBoolean("totp", false);
            emailVerif = getArguments().getBoolean("emailVerif", false);
            verified = getArguments().getBoolean("verified", false);
        }
    }

    /**
     * Builds the fragment with its arguments; the flags are stored boxed under the same keys that
     * onCreate reads back with getBoolean.
     */
    public static WithdrawFragment getInstance(ArrayList<BoardCurrencyItem> data, boolean totp, boolean verified, boolean emailVerif) {
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        b.putSerializable("totp", totp);
        b.putSerializable("verified", verified);
        b.putSerializable("emailVerif", emailVerif);
        WithdrawFragment f = new WithdrawFragment();
        f.setArguments(b);
        return f;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_withdraw, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        btnGo = (Button) view.findViewById(R.id.btnGo);
        btnDone = (Button) view.findViewById(R.id.btnDone);
        rlDone = (RelativeLayout) view.findViewById(R.id.rlDone);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        rlCoins = (LinearLayout) view.findViewById(R.id.rlCoins);

        lMain = (LinearLayout) view.findViewById(R.id.lMain);

        // Starts on the form, with the done panel hidden.
        showDone(false);

        // Done returns from the success panel to an empty form.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFields();
                showDone(false);
            }
        });

        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager((new LinearLayoutManager(getContext())));
        recycler.setNestedScrollingEnabled(false);
        llLast = (LinearLayout) view.findViewById(R.id.llLast);
        rlEmpty = (RelativeLayout) view.findViewById(R.id.rlEmpty);
        tvMinText = (TextView) view.findViewById(R.id.tvMinText);
        tv2 = (TextView) view.findViewById(R.id.tv2);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvBalance = (TextView) view.findViewById(R.id.tvBalance);
        etSend = (EditText) view.findViewById(R.id.etSend);
        etGet = (EditText) view.findViewById(R.id.etGet);
        etFee = (EditText) view.findViewById(R.id.etFee);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        etPayment = (EditText) view.findViewById(R.id.etPayment);
        bInclude = (AppCompatRadioButton) view.findViewById(R.id.bInclude);
        bExclude = (AppCompatRadioButton) view.findViewById(R.id.bExclude);

        tvName.setText(selectedCoin.getCode());

        // Opens the coin picker with the current coin and the full list; the chosen coin comes
        // back under REQUEST_NEW_WALLET.
        view.findViewById(R.id.rlCoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CoinsListActivity.class);
                intent.putExtra(SELECTED_P, selectedCoin);
                intent.putExtra(LIST_P, coins);
                intent.putExtra("noall", true);
                startActivityForResult(intent, REQUEST_NEW_WALLET);
            }
        });
        view.findViewById(R.id.ivQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrCodeActivity();
            }
        });

        // Leaving the field rewrites it from amountToSend, so text that did not parse reverts to
        // the last valid amount: typing "1.5" then "1.5x" leaves amountToSend at 1.5 and the field
        // shows that value again.
        etSend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    etSend.setText(Utils.doubleToString(amountToSend));
                }
            }
        });

        // Every edit re-parses the amount and recomputes the received amount from the configured
        // fee.
        etSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setGetAmount();
            }
        });
        // Fee edits recompute the received amount from the fee field, using the include radio's
        // current state.
        etFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setGetAmountWithFee(bInclude.isChecked());
            }
        });
        // On leaving the fee field, a fee below the coin's configured fee is raised to it: with a
        // configured 0.01, typing 0.005 becomes 0.01. Unparseable text throws, is caught, and
        // stays as typed.
        etFee.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        ConfigItem item = getCurrentCoinConfig();
                        if (item != null && Double.valueOf(etFee.getText().toString()) < item.getWithdrawalFee()) {
                            etFee.setText(Utils.doubleToString(item.getWithdrawalFee()));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });

        // With totp or e-mail verification on and a PIN stored, the PIN screen is shown; in every
        // other case the user is asked to log in again. Both routes continue in onActivityResult.
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totp || emailVerif) {
                    if (DBHelper.getPincode() != null) {
                        hideSoftKeyboard(v);
                        startActivityForResult(new Intent(getActivity(), AuthenticationActivity.class)
                                .putExtra("data", AuthenticationActivity.MODE_TYPE_PASS), REQUEST_ENTER_PIN);
                    } else {
                        hideSoftKeyboard(v);
                        showRequestLoginDialog().show();
                    }
                } else {
                    hideSoftKeyboard(v);
                    showRequestLoginDialog().show();
                }
            }
        });

        view.findViewById(R.id.tvChangelly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://changelly.com"));
                startActivity(i);
            }
        });

        // Send stays disabled until the watcher below reports a non-empty amount and address.
        enableSending(false);

        initFeeControl();

        // The loading overlay stays until getConfig finishes, which onResume starts after this
        // method.
        showLoading(true);

        // combineLatest emits once both fields have reported text, then again on each change to
        // either one, with true only when both are non-empty: "0.5" with an empty address gives
        // false.
        textChanges = Observable.combineLatest(RxUtils.getTextWatcherObs(etSend), RxUtils.getTextWatcherObs(etAddress), new BiFunction<String, String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s, @NonNull String s2) throws Exception {
                return !s.isEmpty() && !s2.isEmpty();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                enableSending(aBoolean);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });

        // Clearing fires the text watchers on fields that now exist, so the received amount and
        // Send button start out consistent.
        clearFields();

        // Only the wording of the note depends on verified; the send path does not read it.
        if (verified) {
            tv2.setText(getActivity().getString(R.string.veryfiedTrans));
        } else {
            tv2.setText(getActivity().getString(R.string.notVeryfiedTrans));
        }
    }

    /**
     * verif is the code from the verification dialog and pass the password from re-login; either
     * may be null. The done panel is hidden and the overlay shown before the request.
     */
    private void startWithdrawProcess(@Nullable String verif, @Nullable String pass) {
        showDone(false);
        showLoading(true);
        ConfigItem item = getCurrentCoinConfig();
        if (item != null) {
            // The fee in its field is sent, the one the received amount shows; an empty or
            // unreadable field sends the coin's configured fee.
            double fee = item.getWithdrawalFee();
            try {
                fee = Double.parseDouble(etFee.getText().toString());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            makeWithdraw(etSend.getText().toString(),
                    etAddress.getText().toString(),
                    etPayment.getText().length() == 0 ? null : etPayment.getText().toString(),
                    verif, fee, pass);
        } else {
            // Without the coin's configuration nothing is sent, so the overlay goes again.
            showLoading(false);
        }
    }

    /**
     * A disabled button is also dimmed to 40% opacity so its state is visible.
     */
    private void enableSending(boolean enable) {
        btnGo.setAlpha(enable ? 1f : 0.4f);
        btnGo.setEnabled(enable);
    }

    /**
     * Uses the coin's configured fee, not the fee field: sending 1.0 with a configured fee of 0.01
     * and include checked shows 0.99; with exclude it shows 1.0. If parsing fails, the exception
     * is caught and amountToSend and the received field keep their old values.
     */
    private void setGetAmount() {
        try {
            send = etSend.getText().toString();
            amountToSend = Double.parseDouble(etSend.getText().toString());
            ConfigItem item = getCurrentCoinConfig();
            if (item != null) {
                Double d = amountToSend - (bInclude.isChecked() ? item.getWithdrawalFee() : 0);
                etGet.setText(Utils.doubleToString(d));
                get = etGet.getText().toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike setGetAmount, this subtracts the fee field's text: sending 2 with 0.05 in the fee
     * field and include checked shows 1.95. It does nothing while amountToSend is 0 or the send
     * field is empty, and an unparseable fee is caught and leaves the field unchanged.
     */
    private void setGetAmountWithFee(boolean includeFee) {
        try {
            ConfigItem item = getCurrentCoinConfig();
            if (item != null && amountToSend > 0 && etSend.getText().length() > 0) {

                Double d = !includeFee ? amountToSend :
                        amountToSend - Double.parseDouble(etFee.getText().toString());
                etGet.setText(Utils.doubleToString(d));
                get = etGet.getText().toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each listener acts only when its radio becomes checked, so switching between the two
     * recomputes once rather than twice.
     */
    private void initFeeControl() {
        bExclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setGetAmountWithFee(false);
                }
            }
        });
        bInclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setGetAmountWithFee(true);
                }
            }
        });
    }

    private void openQrCodeActivity() {
        startActivityForResult(new Intent(getActivity(), QRReaderActivity.class), REQUEST_QR_CODE);
    }

    /**
     * Any OK or cancelled result clears updateConfig, so returning from the QR reader or PIN
     * screen does not reload configuration on resume; a coin change sets it back so the new coin's
     * data is loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            updateConfig = false;
            if (requestCode == REQUEST_QR_CODE) {
                // The scanned text goes straight into the address field.
                etAddress.setText(data.getStringExtra("data"));
            } else if (requestCode == REQUEST_NEW_WALLET) {
                if (data.hasExtra("data")) {
                    selectedCoin = (SimpleCurrency) data.getSerializableExtra("data");
                    tvName.setText(selectedCoin.getCode());
                    // The chosen coin's position in coins is persisted, and clearing fields drops
                    // the amount and fee entered for the previous coin.
                    DBHelper.setLastSelectedCoin(coins.indexOf(selectedCoin));
                    updateConfig = true;
                    clearFields();
                }
            } else if (requestCode == REQUEST_ENTER_PIN) {
                // After a correct PIN, totp accounts are asked for a code; other accounts withdraw
                // with neither code nor password.
                if (data.hasExtra("data") && data.getBooleanExtra("data", false)) {
                    if (totp) {
                        showRequestVerificationDialog().show();
                    } else {
                        startWithdrawProcess(null, null);
                    }
                }
            } else if (requestCode == REQUEST_RE_LOGIN) {
                // After re-login, totp accounts go through the code dialog, which sends only the
                // code; other accounts send the returned "pass" password.
                if (data.hasExtra("data") && data.getBooleanExtra("data", false)) {
                    if (totp) {
                        showRequestVerificationDialog().show();
                    } else {
                        startWithdrawProcess(null, data.getStringExtra("pass"));
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            updateConfig = false;
        }
    }

    /**
     * Re-reads the stored index with the same 0-to-1 mapping as onCreate, then refreshes with
     * configuration already in data.
     */
    @Override
    public void updateCoin() {
        int i = DBHelper.getLastSelectedCoin() == 0 ? 1 : DBHelper.getLastSelectedCoin();
        selectedCoin = coins.get(i);
        tvName.setText(selectedCoin.getCode());
        clearFields();
        changeCoin();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true on first display, so configuration loads once the view exists.
        if (updateConfig) {
            getConfig();
        }
    }

    /**
     * Each setText fires the text watchers; the send field is cleared before amountToSend is
     * zeroed, so its parse fails harmlessly and the fee watcher then sees amountToSend at 0 and
     * skips.
     */
    private void clearFields() {
        etSend.setText("");
        amountToSend = 0d;
        etFee.setText("");
        etGet.setText("");
        etAddress.setText("");
        etPayment.setText("");
    }

    /**
     * Only the request currently held in disposable is disposed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The Send button's watcher ends with the views it watches.
        textChanges.dispose();
    }

    /**
     * Loads coin configuration off the main thread and replaces data on the main thread. Both
     * completion and error hide the overlay and call changeCoin, so after a failure the screen is
     * rebuilt from whatever configuration was loaded before.
     */
    private void getConfig() {
        disposable =
                Observable.fromCallable(new Callable<List<ConfigItem>>() {
                    @Override
                    public List<ConfigItem> call() throws Exception {
                        return ServerApi.getCoinsConfig(DBHelper.getTokenEnc());
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<List<ConfigItem>>() {
                            @Override
                            public void onNext(@NonNull List<ConfigItem> configItems) {
                                data.clear();
                                data.addAll(configItems);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                e.printStackTrace();
                                showLoading(false);
                                changeCoin();
                            }

                            @Override
                            public void onComplete() {
                                showLoading(false);
                                changeCoin();
                            }
                        });
    }

    /**
     * With exclude checked, the fee is added to the typed amount with BigDecimal, so "1.5" plus
     * 0.01 is sent as "1.51" and not as a binary sum like 1.5099999; toPlainString keeps the
     * result out of exponent notation. With include checked the amount goes as typed.
     */
    private void makeWithdraw(String amount, String address, @Nullable String payId, @Nullable String verifCode, double fee, @Nullable String pass) {
        hideSoftKeyboard(etSend);

        if (bExclude.isChecked()) {
            amount = BigDecimal.valueOf(Double.valueOf(amount)).add(BigDecimal.valueOf(fee)).toPlainString();
        }
        final String newAmount = amount;

        disposable =
                Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject obj = new JSONObject();
                        obj.put("address", address);
                        // The server uses other codes for two coins, so xdn becomes duck and xmr
                        // becomes mro; getHistory and updateBalance use the same mapping, and the
                        // board lookups reverse it.
                        obj.put("currency", selectedCoin.getCode().replace("xdn", "duck").replace("xmr", "mro"));
                        obj.put("amount", newAmount);
                        // An absent payment id is sent as an empty string, and the fee always goes
                        // as a number.
                        obj.put("paymentId", payId == null ? "" : payId);
                        obj.put("fee", fee);
                        if (verifCode != null) {
                            obj.put("totp", verifCode);
                        }
                        if (pass != null) {
                            // The password is sent only as a BCrypt hash made with this fixed salt
                            // string, so the same password always gives the same hash.
                            String encrypted = BCrypt.hashpw(pass, "$2a$10$OOv2wLxbNjUxVcc1sjysau");
                            obj.put("password", encrypted);
                        }
                        return ServerApi.withdrawCoin(obj);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<String>() {
                            // An empty response string counts as failure and ends in the error
                            // toast; a non-empty one ends on the done panel. Both paths refresh
                            // the stored balance first.
                            @Override
                            public void onNext(@NonNull String s) {
                                updateConfig = true;
                                if (s.isEmpty()) {
                                    updateBalance(true);
                                } else {
                                    updateBalance(false);
                                }
                            }

                            // On a failed request the overlay is hidden and the form stays filled,
                            // so the user can retry.
                            @Override
                            public void onError(@NonNull Throwable e) {
                                updateConfig = true;
                                e.printStackTrace();
                                showLoading(false);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
    }

    /**
     * Waits 2500 ms, then fetches the balance JSON off the main thread and writes the value for
     * the selected coin into the matching board entry before showing the result on the main
     * thread. tvBalance itself is redrawn the next time changeCoin runs.
     */
    private void updateBalance(boolean showError) {
        hideSoftKeyboard(etSend);
        disposable =
                Observable.just(1)
                        .delay(2500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Integer, String>() {
                            @Override
                            public String apply(@NonNull Integer integer) throws Exception {
                                JSONObject response = ServerApi.getJson("/api/2.3/user/balance", DBHelper.getTokenEnc());
                                Iterator<String> iterator = response.keys();
                                while (iterator.hasNext()) {
                                    String code = iterator.next();
                                    // Keys are server codes, so the selected code is mapped the
                                    // same way as in makeWithdraw; the first matching key is used
                                    // and the loop stops.
                                    if (code.equals(selectedCoin.getCode().replace("xdn", "duck").replace("xmr", "mro"))) {
                                        int pos = getCurrentBoardPosition();
                                        if (pos != -1) {
                                            // The balance is stored as a string, so 0.5 becomes
                                            // "0.5", which changeCoin later parses back with
                                            // Double.valueOf.
                                            balance.get(pos).setAccountBalance(String.valueOf(response.getDouble(code)));
                                        }
                                        break;
                                    }
                                }
                                return "";
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<String>() {
                            @Override
                            public void onNext(@NonNull String s) {
                                // showError follows from the empty withdraw response: the toast
                                // returns the user to the form, otherwise the done panel replaces
                                // it.
                                if (showError) {
                                    Toast.makeText(getContext(), getContext().getString(R.string.errorRequest), Toast.LENGTH_SHORT).show();
                                    showLoading(false);
                                    showDone(false);
                                } else {
                                    showLoading(false);
                                    showDone(true);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                e.printStackTrace();
                                showLoading(false);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
    }

    /**
     * Refreshes the screen for selectedCoin from the loaded config and board entries. The balance
     * is shown whenever a board entry exists; the fee and minimum checks also need the coin's
     * configuration; history is fetched in every case.
     */
    private void changeCoin() {
        ConfigItem item = getCurrentCoinConfig();
        BoardCurrencyItem board = getCurrentBoardInfo();
        if (board != null) {
            tvBalance.setText(Utils.doubleToString(Double.valueOf(board.getAccountBalance())));
        }
        if (board != null && item != null) {
            // The fee field is locked for the xmr and mro names, so those withdrawals send the fee
            // preset below.
            if (item.getName().toLowerCase().equals("xmr") || item.getName().toLowerCase().equals("mro")) {
                etFee.setEnabled(false);
            } else {
                etFee.setEnabled(true);
            }
            //check min sum
            if (Double.valueOf(board.getAccountBalance()) < item.getWithdrawalMin()) {
                // The "%1$" placeholder is replaced with the formatted minimum and the upper-cased
                // code, such as a 0.1 minimum for xmr giving the minimum followed by "XMR", and
                // the empty panel hides the form.
                tvMinText.setText(MinerApplication.getAppContext().getString(R.string.minAMount)
                        .replace("%1$", Utils.doubleToString(item.getWithdrawalMin()) + " " +
                                selectedCoin.getCode().toUpperCase()));
                showEmpty(true);
            } else {
                showEmpty(false);
                // Once the balance meets the minimum, the fee field is preset to the configured
                // fee, which the fee focus check later treats as the lowest allowed value.
                etFee.setText(Utils.doubleToString(item.getWithdrawalFee()));
            }
        }
        getHistory(selectedCoin.getCode());
    }

    /**
     * Exact, case-sensitive match of configuration names against the selected code; null before
     * configuration loads or when the coin has no entry.
     */
    @Nullable
    private ConfigItem getCurrentCoinConfig() {
        for (ConfigItem item : data) {
            if (item.getName().equals(selectedCoin.getCode())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Rewrites each visited entry's name in place from server to app codes (mro to xmr, duck to
     * xdn) before a case-insensitive compare, so the list keeps app codes for later lookups.
     * replace acts on any occurrence of the substring, not only whole names.
     */
    @Nullable
    private BoardCurrencyItem getCurrentBoardInfo() {
        for (BoardCurrencyItem item : balance) {
            item.setName(item.getName().replace("mro", "xmr").replace("duck", "xdn"));
            if (item.getName().toLowerCase().equals(selectedCoin.getCode())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same matching and in-place renaming as getCurrentBoardInfo, but returns the index so
     * updateBalance can change the entry, or -1 when none matches.
     */
    private int getCurrentBoardPosition() {
        for (int i = 0; i < balance.size(); i++) {
            BoardCurrencyItem item = balance.get(i);
            item.setName(item.getName().replace("mro", "xmr").replace("duck", "xdn"));
            if (item.getName().toLowerCase().equals(selectedCoin.getCode())) {
                return i;
            }
        }
        return -1;
    }

    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The done panel and the form with coin bar are mutually exclusive.
     */
    private void showDone(boolean show) {
        rlDone.setVisibility(show ? View.VISIBLE : View.GONE);
        lMain.setVisibility(show ? View.GONE : View.VISIBLE);
        rlCoins.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The empty panel always hides the done panel but keeps the coin bar visible, so another coin
     * can still be chosen.
     */
    private void showEmpty(boolean show) {
        rlDone.setVisibility(View.GONE);
        rlCoins.setVisibility(View.VISIBLE);
        rlEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        lMain.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches withdrawal history under the server code and shows at most three entries; an empty
     * list hides the section. Completion and error both hide the overlay, which ends the loading
     * that changeCoin started.
     */
    private void getHistory(@NonNull String name) {
        final String serverCode = name.replace("xmr", "mro").replace("xdn", "duck");
        disposable =
                Observable.fromCallable(new Callable<WithdrawalsResponse>() {
                    @Override
                    public WithdrawalsResponse call() throws Exception {
                        return ServerApi.getWithdrawalHistory(serverCode, DBHelper.getTokenEnc());
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<WithdrawalsResponse>() {
                            @Override
                            public void onNext(@NonNull WithdrawalsResponse response) {
                                if (!response.getList().isEmpty()) {
                                    llLast.setVisibility(View.VISIBLE);
                                    showLastWithdrawals(response.getList());
                                } else {
                                    llLast.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                e.printStackTrace();
                                showLoading(false);
                            }

                            @Override
                            public void onComplete() {
                                showLoading(false);
                            }
                        });
    }

    private void showLastWithdrawals(List<WithdrawalItem> items) {
        // subList gives the first three entries in the order the server returned them, as a view
        // of the same list.
        List<WithdrawalItem> list = items.size() > 3 ?
                items.subList(0, 3) : items;
        LastWithdrawalsAdapter adapter = new LastWithdrawalsAdapter(list, getActivity());
        recycler.setAdapter(adapter);
    }

    /**
     * OK opens LoginActivity in re-login mode, with its result arriving under REQUEST_RE_LOGIN;
     * cancel tells DBHelper the PIN step was declined. Back and outside taps cannot dismiss the
     * dialog.
     */
    private AlertDialog showRequestLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.reloginPlease))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("mode", LoginActivity.RELOGIN_MODE), REQUEST_RE_LOGIN);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DBHelper.setPincodeCanceled();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * A plain-text field for the verification code; OK with an empty field only closes the dialog,
     * and a non-empty code starts the withdrawal with no password.
     */
    private AlertDialog showRequestVerificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setTitle(getActivity().getString(R.string.Verification_Code))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().length() > 0) {
                            startWithdrawProcess(input.getText().toString(), null);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setView(input);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Renders withdrawal history rows, date, time, amount and address, and lets a row's address be
     * copied into the form's address field.
     */
    class LastWithdrawalsAdapter extends RecyclerView.Adapter<LastWithdrawalsAdapter.Holder> {

        private List<WithdrawalItem> data;
        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat, timeFormat;

        public LastWithdrawalsAdapter(List<WithdrawalItem> data, Context context) {
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Both formats use the default locale, so month names follow the device language.
            dateFormat = new SimpleDateFormat("dd MMM yyyy");
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public LastWithdrawalsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_last_wthdrawal, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            WithdrawalItem item = data.get(position);
            // created is in seconds; the cast to long happens before multiplying, so 2,000,000,000
            // seconds becomes 2,000,000,000,000 ms rather than overflowing int.
            Long time = (long) item.getCreated() * 1000L;
            holder.tvDate.setText(dateFormat.format(new Date(time)));
            holder.tvTime.setText(timeFormat.format(new Date(time)));
            holder.tvAmount.setText(item.getAmount());
            holder.tvAddress.setText(item.getAddress());

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            TextView tvDate, tvTime, tvAmount, tvAddress;
            ImageButton btnCopy;

            /**
             * The copy button reads the row's position at click time, so it follows the row even
             * after the list changes, and writes into the enclosing fragment's address field.
             */
            public Holder(View v) {
                super(v);
                tvDate = (TextView) v.findViewById(R.id.tvDate);
                tvTime = (TextView) v.findViewById(R.id.tvTime);
                tvAmount = (TextView) v.findViewById(R.id.tvAmount);
                tvAddress = (TextView) v.findViewById(R.id.tvAddress);
                btnCopy = (ImageButton) v.findViewById(R.id.btnCopy);
                btnCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etAddress.setText(data.get(getAdapterPosition()).getAddress());
                    }
                });
            }
        }
    }
}
