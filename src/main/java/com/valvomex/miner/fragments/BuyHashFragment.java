/*
 * Runs the screen for buying a cloud mining contract. The user picks a currency and an amount; the
 * screen shows the resulting price and fee, sends the purchase, and then shows the pending
 * contract with its pay-in address and QR code. Startup goes onViewCreated → getAllCC →
 * getSettings, which fills the buy form. A purchase goes buyContract → getLastContract →
 * showContract, with getPaynAddress polling for the address. The seek bar and the amount field
 * drive each other through the calculate helpers and the shared settings. Each network call runs
 * in an RxJava chain off the main thread, is observed on the main thread, and is held in one
 * CompositeDisposable that onDetach disposes.
 */
package com.valvomex.miner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sumimakito.awesomeqr.AwesomeQRCode;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.activities.CoinsListActivity;
import com.valvomex.miner.models.CloudContract;
import com.valvomex.miner.models.ContractSettings;
import com.valvomex.miner.models.ContractsResponse;
import com.valvomex.miner.models.SimpleCurrency;
import com.valvomex.miner.tracker.AnswersEventHelper;
import com.valvomex.miner.tracker.CustomEventFabric;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class BuyHashFragment extends BaseFragment{
    //UI
    private TextView tvHashPower,tvCost,tvCC,tvMaintenance,tvMessage,tvAddress,tvAvailable,tvSatus,tvCancel,tvName;
    private ImageButton btnCopy;
    private ImageView ivQr;
    private RelativeLayout rlCoins,rlLoading;
    private LinearLayout llShow, llBuy;
    //Buy layout
    private TextView tvPrice1,tvPrice2,tvProfit,tvProfit2,tvPrice4;
    private AppCompatEditText tvPrice3;
    private CircularSeekBar seek;
    private Button btnGo;
    /**
     * Pointer and halo colours for the seek bar, resolved once in onCreate and swapped when a drag
     * starts or stops.
     */
    private int colorActive, colorActiveHalo, colorInActive, colorInActiveHalo;
    //Data
    private ContractSettings settings = new ContractSettings();
    /**
     * Request code that links the CoinsListActivity launch to its result in onActivityResult.
     */
    private static final int REQUEST_NEW_WALLET = 112;
    private CompositeDisposable disposable;
    /**
     * Pause in seconds between pay-in address polls in getPaynAddress.
     */
    private static final int PAYING_ADDR_TIMEOUT = 5;
    private boolean updateEditText = true;
    /**
     * The contract on screen; null while the buy form is shown. clearFields resets it after a
     * delete.
     */
    private CloudContract contract = null;
    private ArrayList<SimpleCurrency> availableCC = new ArrayList<>();
    /**
     * Currency used by every request. getAllCC sets it first, and later the coin picker, setCC or
     * changeSelectedCCByCode can change it.
     */
    private SimpleCurrency selectedCC = null;
    /**
     * Currency name handed in by setCC before the currency list has loaded. getAllCC applies it
     * once and then clears it.
     */
    private String ccNameFromMining = "";
    /**
     * Intent extra keys shared with CoinsListActivity for the currency list and the current
     * choice.
     */
    public static final String LIST_P = "list";
    public static final String SELECTED_P = "selected";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used so these colours do not depend on the fragment's
        // attached activity.
        colorInActive = ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorCircleInActive);
        colorInActiveHalo = ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorCircleInActiveAlpha);
        colorActive = ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorTabIndicator);
        colorActiveHalo = ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorTabIndicatorAlpha);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_hash,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new CompositeDisposable is made for each view, because onDetach disposes the previous
        // one and a disposed composite drops anything added to it.
        disposable = new CompositeDisposable();
        tvHashPower = view.findViewById(R.id.tvHashPower);
        tvCost = view.findViewById(R.id.tvCost);
        tvCC = view.findViewById(R.id.tvCC);
        tvMaintenance = view.findViewById(R.id.tvMaintenance);
        tvMessage = view.findViewById(R.id.tvMessage);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvAvailable = view.findViewById(R.id.tvAvailable);
        tvSatus = view.findViewById(R.id.tvSatus);
        tvCancel = view.findViewById(R.id.tvCancel);
        btnCopy = view.findViewById(R.id.btnCopy);
        ivQr = view.findViewById(R.id.ivQr);
        rlCoins = view.findViewById(R.id.rlCoins);
        tvName = view.findViewById(R.id.tvName);
        // Opens the coin picker with the current list and choice. The chosen coin comes back
        // through onActivityResult under REQUEST_NEW_WALLET.
        rlCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i =  new Intent(getActivity(), CoinsListActivity.class);
                i.putExtra(SELECTED_P,selectedCC);
                i.putExtra(LIST_P,availableCC);
                i.putExtra("noall",false);
                startActivityForResult(i,REQUEST_NEW_WALLET);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteContract();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(contract!=null){
                    copyText(getString(R.string.textCopied),contract.getPayinAddress());
                }
            }
        });
        llShow = view.findViewById(R.id.llShow);
        llBuy = view.findViewById(R.id.llBuy);
        rlLoading = view.findViewById(R.id.rlLoading);

        tvPrice1 = view.findViewById(R.id.tvPrice1);
        tvPrice2 = view.findViewById(R.id.tvPrice2);
        tvPrice3 = view.findViewById(R.id.tvPrice3);
        tvPrice4 = view.findViewById(R.id.tvPrice4);
        tvProfit = view.findViewById(R.id.tvProfit);
        tvProfit2 = view.findViewById(R.id.tvProfit2);
        seek = view.findViewById(R.id.seek);
        btnGo = view.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyContract();
            }
        });
        seek.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // Only drags by the user are handled. Progress set from code, as in the text
                // watcher, does not come back here and so cannot loop.
                if(fromUser){
                    // The percent is rounded to a whole number and applied to settings.getMax(),
                    // then clamped to [min, max]. Example: max 1000, min 50 and progress 3.4 give
                    // 3, then 0.03, then 30, which is raised to 50.
                    progress = Math.round(progress);
                    progress = progress/100;
                    long res = Math.round(settings.getMax()*progress);
                    if(res<settings.getMin()){
                        res = settings.getMin();
                    }
                    if(res>settings.getMax()){
                        res=settings.getMax();
                    }
                    // A null tag makes the text watcher skip the next change. Without it, setting
                    // the price would recompute the hash and move the pointer the user is
                    // dragging.
                    tvPrice3.setTag(null);
                    tvPrice3.setText(calculateBtcBasedOnHash(res));
                    tvPrice4.setText(res+getHashString());
                    tvProfit2.setText(calculateFeeBasedOnHash(res)+" USD");
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                updateEditText = true;
                seekBar.setPointerColor(colorInActive);
                seekBar.setPointerHaloColor(colorInActiveHalo);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // Marks a drag in progress and highlights the pointer; onStopTrackingTouch undoes
                // both.
                updateEditText = false;
                seekBar.setPointerColor(colorActive);
                seekBar.setPointerHaloColor(colorActiveHalo);
            }
        });
        tvPrice3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // a null tag marks text set from code; skip recalculating once
                if(tvPrice3.getTag()==null){
                    // Once any non-null tag is set, later edits by the user are recalculated.
                    tvPrice3.setTag("a");
                }else {
                    try {
                        Double d = Double.parseDouble(editable.toString());
                        // An amount above maxBtcValue is replaced by the maximum. That setText
                        // fires this watcher again with the tag still set, so the maximum itself
                        // is then converted.
                        if(d>Double.valueOf(settings.getMaxBtcValue())){
                            tvPrice3.setText(settings.getMaxBtcValue()+"");
                        }else {
                            // The typed amount is turned back into hash and into a seek percent.
                            // Example: price 0.001 and 0.5 typed give a hash of 500; with max 1000
                            // the result is 50%.
                            double hash = calculateHashBasedOnBtc(d);
                            float result = (float) hash/settings.getMax();
                            result = result*100f;
                            seek.setProgress(result);
                            tvPrice4.setText(Utils.doubleToString(hash,2,4)+getHashString());
                            tvProfit2.setText(calculateFeeBasedOnHash(Math.round(hash))+" USD");
                        }
                    }catch (Exception e){

                    }
                }
            }
        });
        // The seek works in percent of settings.getMax(), so its range is fixed at 0–100.
        seek.setMax(100);

        // The overlay stays visible until getAllCC and then getSettings finish or fail.
        showLoading(true);
        showBuyLayout(true);
        getAllCC();
    }

    public void setCC(String name,boolean needInit){//selects the currency with the given code
        // "mro" becomes "xmr" before a case-insensitive match on the code. When the list is still
        // empty, nothing matches and the name stays stored for getAllCC to apply. The loop does
        // not break, so with duplicate codes the last match wins and settings may be requested
        // more than once.
        ccNameFromMining = name.replace("mro","xmr");
        for(SimpleCurrency c:availableCC){
            if (c.getCode().toLowerCase().equals(ccNameFromMining.toLowerCase())){
                selectedCC = c;
                tvName.setText(selectedCC.getCode());
                if(needInit){
                    showLoading(true);
                    getSettings();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity a = getActivity();
        // Only a confirmed pick from the coin picker counts. Its "data" extra holds the new
        // SimpleCurrency, so the seek is reset and the settings for that coin are loaded.
        if(resultCode==a.RESULT_OK && requestCode == REQUEST_NEW_WALLET) {
            if (data.hasExtra("data")) {
                selectedCC = (SimpleCurrency) data.getSerializableExtra("data");
                btnGo.setText(getString(R.string.buyForBtc)+" "+selectedCC.getCode());
                tvName.setText(selectedCC.getName());
                seek.setProgress(0f);
                showLoading(true);
                getSettings();
            }
        }
    }

    /**
     * Polls the pay-in address for the selected currency. repeat() calls the server again after
     * each result, and takeUntil's predicate blocks the io thread for PAYING_ADDR_TIMEOUT seconds
     * before it reports whether the address was non-empty. Every result, empty ones included,
     * reaches onNext, and polling stops after the first non-empty address, which is still
     * delivered. An error ends the polling.
     */
    private void getPaynAddress(){
        disposable.add(
                Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return ServerApi.getPaynAddr(selectedCC.getCode(),DBHelper.getTokenEnc());
                    }
                }).repeat().takeUntil(new Predicate<String>() {
                    @Override
                    public boolean test(@NonNull String s) throws Exception {
                        return Observable.just(!s.isEmpty()).delay(PAYING_ADDR_TIMEOUT, TimeUnit.SECONDS)
                                .blockingSingle();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(@NonNull String s) {
                        // Results are dropped once the contract has been cleared, for example
                        // after a delete.
                        if(contract != null){
                            contract.setPayinAddress(s);
                            updatePaynAddress();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );
    }

    /**
     * Sets contract back to null and blanks the contract view, so a later showContract starts
     * clean.
     */
    private void clearFields(){
        contract = null;
        tvHashPower.setText("");
        tvCost.setText("");
        tvMaintenance.setText("");
        tvMessage.setText("");
        tvAddress.setText("");
        tvAvailable.setText("");
        tvSatus.setText("");
        ivQr.setImageBitmap(null);
    }

    /**
     * Looks up the currency by exact, case-sensitive code in HistoryFragment.coins and returns
     * null when it is not there.
     */
    private SimpleCurrency getCurByCode(String code){
        SimpleCurrency cc = null;
        for (SimpleCurrency s:HistoryFragment.coins) {
            if(s.getCode().equals(code)) {
                cc = s;
                break;
            }
        }
        return cc;
    }

    /**
     * Loads the codes enabled for contracts and turns them into SimpleCurrency objects. Codes
     * unknown to getCurByCode are dropped in the map step, which runs off the main thread.
     */
    private void getAllCC(){
        disposable.add(
                Observable.fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        return ServerApi.getEnabledContractCC(DBHelper.getTokenEnc());
                    }
                }).subscribeOn(Schedulers.io()).map(
                        new Function<List<String>, List<SimpleCurrency>>() {
                    @Override
                    public List<SimpleCurrency> apply(@NonNull List<String> strings) throws Exception {
                        List<SimpleCurrency> cur = new ArrayList<>();
                        for(String s:strings){
                            SimpleCurrency tmp = getCurByCode(s);
                            if(tmp!=null)
                                cur.add(tmp);
                        }
                        return cur;
                    }
                }
                ).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<List<SimpleCurrency>>() {
                            @Override
                            public void onNext(@NonNull List<SimpleCurrency> strings) {
                                // An empty result keeps the previous list and choice. A name
                                // waiting from setCC takes priority; otherwise the first currency
                                // is chosen.
                                if(strings!=null&&!strings.isEmpty()) {
                                    availableCC.clear();
                                    availableCC.addAll(strings);
                                    if(!ccNameFromMining.isEmpty()) {
                                        setCC(ccNameFromMining,false);
                                        ccNameFromMining = "";
                                    }
                                    else
                                        selectedCC = strings.get(0);
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                showLoading(false);
                            }

                            @Override
                            public void onComplete() {
                                // With a currency chosen, the overlay stays up and getSettings
                                // hides it. With none chosen, the overlay is hidden here.
                                if(selectedCC!=null) {
                                    tvName.setText(selectedCC.getName());
                                    btnGo.setText(getString(R.string.buyForBtc) + " " + selectedCC.getCode());
                                    getSettings();
                                }
                                else
                                    showLoading(false);
                            }
                        })
        );
    }

    /**
     * Fetches the settings for selectedCC, which must not be null. onComplete fills the buy form,
     * while onError only hides the overlay and leaves the form as it was.
     */
    private void getSettings(){
        disposable.add(
            Observable.fromCallable(new Callable<ContractSettings>() {
                @Override
                public ContractSettings call() throws Exception {
                    return ServerApi.getContractSettings(DBHelper.getTokenEnc(),selectedCC.getCode());
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<ContractSettings>() {
                @Override
                public void onNext(@NonNull ContractSettings contractSettings) {
                    if(contractSettings!=null){
                        settings = contractSettings;
                        // For these three codes the BTC cap is forced to 500, replacing the
                        // server's value.
                        if(selectedCC.getCode().toLowerCase().equals("xmo")||
                                selectedCC.getCode().toLowerCase().equals("xmr")||
                                selectedCC.getCode().toLowerCase().equals("mro")){
                            settings.setMaxBtcValue(500.0);
                        }
                        // max becomes the hash that maxBtcValue can buy at the current price,
                        // rounded. Example: a cap of 0.5 and a price of 0.0005 give 1000.
                        settings.setMax(Math.round(calculateHashBasedOnBtc(Double.valueOf(settings.getMaxBtcValue()))));
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    showLoading(false);
                }

                @Override
                public void onComplete() {
                    showLoading(false);
                    // Runs even when the response was null, in which case the labels come from the
                    // previous settings.
                    tvPrice1.setText(calculateBtcBasedOnHash(settings.getMin())+" "+selectedCC.getCode().toUpperCase());
                    tvPrice2.setText(settings.getMaxBtcValue()+" "+selectedCC.getCode().toUpperCase());

                    // With a null tag, the default amount is written without moving the seek. The
                    // seek was reset to 0 where a new coin was chosen.
                    tvPrice3.setTag(null);
                    tvPrice3.setText(calculateBtcBasedOnHash(Math.round(settings.getDefaultUnits())));

                    tvPrice4.setText(settings.getDefaultUnits().toString()+getHashString());
                    tvProfit2.setText(calculateFeeBasedOnHash(Math.round(settings.getDefaultUnits()))+" USD");
                    tvCC.setText(selectedCC.getCode());
                }
            })
        );
    }

    private String getHashString(){
        // Unit 0 maps to " H/s" and unit 9 to " GH/s"; other units get no suffix. buyContract
        // strips this same suffix to read the number back from tvPrice4.
        return settings.getUnit()==0?" H/s":settings.getUnit()==9?" GH/s":"";
    }

    /**
     * The amount sent is the text of tvPrice4 without its unit suffix, so whatever the seek or the
     * text field last wrote there is what gets bought.
     */
    private void buyContract(){
        showLoading(true);
        disposable.add(
                Observable.fromCallable(new Callable<Pair<Boolean,String>>() {
                    @Override
                    public Pair<Boolean,String> call() throws Exception {
                        return ServerApi.buyContract(DBHelper.getTokenEnc(),
                                tvPrice4.getText().toString().replace(getHashString(),""),
                                selectedCC.getCode());
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Pair<Boolean,String>>() {
                            @Override
                            public void onNext(@NonNull Pair<Boolean,String> result) {
                                // On success the loading overlay stays up; getLastContract hides it
                                // after its delayed fetch.
                                if(result.first){
                                    sendBuyEvent(tvPrice4.getText().toString().replace(getHashString(),""));
                                    getLastContract();
                                }else {
                                    showLoading(false);
                                    String toastMessage = result.second;
                                    // The server's message is shown when it has one; otherwise a
                                    // generic error is shown.
                                    if(toastMessage.isEmpty())
                                        toastMessage = MinerApplication.getAppContext().getString(R.string.errorRequest);
                                    Toast.makeText(MinerApplication.getAppContext(),
                                            toastMessage,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                showLoading(false);
                                Toast.makeText(MinerApplication.getAppContext(),
                                        MinerApplication.getAppContext().getString(R.string.errorRequest),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete() {

                            }
                        })
        );
    }

    private void getLastContract(){
        // Waits 2 seconds before listing contracts. It then keeps the first one whose status
        // contains "inactive", compared case-insensitively. If none matches, the field keeps its
        // previous contract, and with none held the buy form stays.
        disposable.add(Observable.timer(2, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<Long, ContractsResponse>() {
                    @Override
                    public ContractsResponse apply(@NonNull Long aLong) throws Exception {
                        return ServerApi.getAllContracts(DBHelper.getTokenEnc());
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ContractsResponse>() {
                    @Override
                    public void onNext(@NonNull ContractsResponse resp) {
                        showLoading(false);
                        if(resp.getData()!=null&&!resp.getData().isEmpty()) {
                            for(CloudContract contract : resp.getData()){
                                if(contract.getStatus().toLowerCase().contains("inactive")){
                                    BuyHashFragment.this.contract = contract;
                                    break;
                                }
                            }
                            if(BuyHashFragment.this.contract == null)
                                return;
                            showBuyLayout(false);
                            getPaynAddress();
                            showContract(BuyHashFragment.this.contract);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );
    }

    /**
     * Cancels the contract on screen by its id. contract must be set, which holds while the
     * contract layout with the cancel button is shown. On success the buy form returns; on failure
     * the contract view stays and a toast is shown.
     */
    private void deleteContract(){
        showLoading(true);
        disposable.add(
                Observable.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ServerApi.deleteContract(DBHelper.getTokenEnc(),contract.getGId());
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Boolean>() {
                            @Override
                            public void onNext(@NonNull Boolean aBoolean) {
                                showLoading(false);
                                if(aBoolean){
                                    clearFields();
                                    showBuyLayout(true);
                                }else {
                                    Toast.makeText(MinerApplication.getAppContext(),
                                            MinerApplication.getAppContext().getString(R.string.errorRequest),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                showLoading(false);
                            }

                            @Override
                            public void onComplete() {

                            }
                        })
        );
    }

    /**
     * Turns a hash amount into a price in the currency. An empty price is stored as "0", the hash
     * is capped at max, a price that does not parse gives 0, and the result is capped at
     * maxBtcValue. Example: hash 1200, max 1000 and price 0.0005 give 1000 × 0.0005 = 0.5.
     */
    private String calculateBtcBasedOnHash(long hash){
        if(settings.getPrice().isEmpty()){
            settings.setPrice("0");
        }
        double d = hash>settings.getMax()?settings.getMax():hash;
        Double result;
        try {
            result = d*Double.valueOf(settings.getPrice());
        }catch (Exception e){
            result = 0d;
        }
        if(result>settings.getMaxBtcValue())
            result = settings.getMaxBtcValue();
        return Utils.doubleToString(result,2,7);
    }

    /**
     * Inverse of calculateBtcBasedOnHash: amount divided by price. With a price of "0", double
     * division gives infinity or NaN rather than an exception.
     */
    private Double calculateHashBasedOnBtc(Double btc){
        if(settings.getPrice().isEmpty()){
            settings.setPrice("0");
        }
        return btc/Double.valueOf(settings.getPrice());
    }

    /**
     * Daily fee in USD for a hash amount: the hash is capped at max and multiplied by
     * settings.getCost(). Example: 500 × 0.002 = 1.0.
     */
    private String calculateFeeBasedOnHash(long hash){
        double d = hash>settings.getMax()?settings.getMax():hash;
        d = d * settings.getCost();
        return Utils.doubleToString(d,2,7);
    }

    @Override
    public void onDetach() {
        // Disposing here stops every pending request and the address poll, so none of them touches
        // views after the fragment leaves its activity.
        unsubscribe();
        super.onDetach();
    }

    private void unsubscribe(){
        if (disposable!=null&&!disposable.isDisposed()){
            disposable.dispose();
        }
    }

    private void showLoading(boolean val){
        rlLoading.setVisibility(val?View.VISIBLE:View.GONE);
    }

    /**
     * The buy form and the contract view are never visible together.
     */
    private void showBuyLayout(boolean val){
        llBuy.setVisibility(val?View.VISIBLE:View.GONE);
        btnGo.setVisibility(val?View.VISIBLE:View.GONE);
        llShow.setVisibility(val?View.GONE:View.VISIBLE);
    }

    /**
     * Shows a pending contract. It also maps the contract's lowercased currency onto selectedCC,
     * which must end up non-null. The "%1$" placeholder in the resource string is replaced as
     * plain text. The address poll is then started, and the QR is drawn with whatever address the
     * contract already has.
     */
    public void showContract(CloudContract contract){
        showLoading(false);
        showBuyLayout(false);
        this.contract = contract;
        changeSelectedCCByCode(this.contract.getCc().toLowerCase());
        tvHashPower.setText(contract.getHr()+getHashString());
        tvCost.setText(contract.getPrice() + " " + selectedCC.getCode().toUpperCase());
        tvMaintenance.setText(contract.getDayCost()+" USD");
        tvMessage.setText(MinerApplication.getAppContext().getString(R.string.pleaseTransfer).
                replace("%1$",contract.getPrice() + " " + selectedCC.getCode().toUpperCase()));
        tvAvailable.setText(Utils.getAvailableTill(contract.getTillTs()));
        tvSatus.setText(MinerApplication.getAppContext().getString(R.string.incompleteStatus));
        getPaynAddress();
        updatePaynAddress();
    }


    /**
     * Switches the buy form to another currency from outside this fragment. ccCode must already be
     * lowercase to match, and an unknown code leaves the previous currency selected.
     */
    public void setNewSelectedCC(String ccCode){
        showLoading(true);
        showBuyLayout(true);
        changeSelectedCCByCode(ccCode);
        btnGo.setText(getString(R.string.buyForBtc)+" "+selectedCC.getCode());
        tvName.setText(selectedCC.getName());
        seek.setProgress(0f);
        getSettings();
    }

    private void changeSelectedCCByCode(String ccCode){
        for(SimpleCurrency cc:availableCC){
            // No break here, so the last match wins; with no match, selectedCC is left unchanged.
            if(cc.getCode().toLowerCase().equals(ccCode)){
                selectedCC = cc;
            }
        }
    }

    private void sendBuyEvent(String hashes){
        // Sends an analytics event named "buyCloudContract" with the purchased amount as its
        // "hashes" attribute.
        Map<String, String> atrs = new HashMap<>();
        atrs.put("hashes",hashes);
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("buyCloudContract",atrs));
    }

    /**
     * Writes the address and renders it as a 550-pixel QR code with a margin of 15 in the
     * background. The bitmap reaches ivQr through runFromMainThread; render errors are only
     * printed.
     */
    private void updatePaynAddress(){
        tvAddress.setText(contract.getPayinAddress());
        new AwesomeQRCode.Renderer()
                .contents(contract.getPayinAddress())
                .size(550)
                .margin(15)
                .renderAsync(new AwesomeQRCode.Callback() {
                    @Override
                    public void onRendered(AwesomeQRCode.Renderer renderer, final Bitmap bitmap) {
                        runFromMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ivQr.setImageBitmap(bitmap);
                            }
                        });
                    }
                    @Override
                    public void onError(AwesomeQRCode.Renderer renderer, Exception e) {
                        e.printStackTrace();
                    }
                });
    }
}
