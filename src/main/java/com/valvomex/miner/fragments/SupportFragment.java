/*
 * Runs a support contact form. The user fills in name, email, subject and description, then sends
 * it with the send button. The send button is enabled only while the combined RxUtils checks on
 * email, name and description all pass; subject is not checked. Sending calls ServerApi off the
 * main thread, shows a loading overlay, and on success swaps the form for a confirmation panel
 * that a back button reverses. The email field can be filled from a popup of account addresses
 * from MyAccountManager once the accounts permission is granted. buttonSpace, measured after the
 * first layout, is shared by the bottom margin of the confirmation panel and by the focus scroll
 * offsets.
 */
package com.valvomex.miner.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.models.BaseResponse;
import com.valvomex.miner.models.SupportMessage;
import com.valvomex.miner.utils.MyAccountManager;
import com.valvomex.miner.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class SupportFragment extends BaseFragment {

    /**
     * Passed both to the permission request and to getGoogleAccounts; onRequestPermissionsResult
     * acts only on results carrying this code.
     */
    private static final int REQUEST_GET_ACCOUNTS = 112;
    private EditText etName, etEmail, etSubj, etDesc;
    private Button btnGo, btnBack;
    /**
     * Holds only the send request started by sendSupportMessage; onDestroyView disposes it if it
     * is still live.
     */
    private Disposable subscription;
    private RelativeLayout rlLoading, rlContent2;
    private LinearLayout llPopup;
    private ImageView ivArrow;
    /**
     * Built only in initMailsPopup. llPopup is clickable only after initMailsPopup has made it
     * visible, so the click handler finds it set.
     */
    private PopupMenu menu;
    private ScrollView sv;
    /**
     * Stays 0 until btnGo's first layout, so a field focused before then scrolls flush to the top.
     */
    private int buttonSpace = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must run first, because every later step uses the views it looks up and stores in
        // fields.
        initView(view);
        setSVOffset();
        initValidation();
        showLoading(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Empties whatever options menu is passed in while this fragment prepares it.
        menu.clear();
    }

    /**
     * Runs once, after the first layout, when the button's real height is known. Example: a 48px
     * button with 8px top and bottom margins gives buttonSpace = 64, so rlContent2 gets a 128px
     * bottom margin.
     */
    private void setSVOffset() {
        btnGo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before the margins change, because setLayoutParams requests another
                // layout and would call this listener again.
                btnGo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams lp;
                lp = (RelativeLayout.LayoutParams) btnGo.getLayoutParams();
                buttonSpace = (btnGo.getHeight() + lp.topMargin + lp.bottomMargin);
                lp = (RelativeLayout.LayoutParams) rlContent2.getLayoutParams();
                // Only the bottom margin changes; the other three margins are passed back
                // unchanged.
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, buttonSpace * 2);
                rlContent2.setLayoutParams(lp);
            }
        });
    }

    private void initValidation() {
        // combineLatest emits nothing until each of the three sources has emitted once, then emits
        // on every change. Example: email true, name true, desc false gives false, which disables
        // the button.
        Observable.combineLatest(
                RxUtils.getEmailObs(RxUtils.getTextWatcherObs(etEmail)),
                RxUtils.getTextFieldObs(RxUtils.getTextWatcherObs(etName), 1),
                RxUtils.getTextFieldObs(RxUtils.getTextWatcherObs(etDesc), 1),
                new Function3<Boolean, Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(
                            @io.reactivex.annotations.NonNull Boolean email,
                            @io.reactivex.annotations.NonNull Boolean name,
                            @io.reactivex.annotations.NonNull Boolean desc) throws Exception {
                        return email && name && desc;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(
                            @io.reactivex.annotations.NonNull Boolean enable) throws Exception {
                        enableSendSupport(enable);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(
                            @io.reactivex.annotations.NonNull Throwable ex) throws Exception {
                        ex.printStackTrace();
                    }
                });
        // Empties the form once the validation stream is subscribed.
        clearFields();
    }

    private void enableSendSupport(boolean enable) {
        // A disabled button is dimmed to 40% opacity.
        btnGo.setAlpha(enable ? 1 : 0.4f);
        btnGo.setEnabled(enable);
    }

    private void initView(View view) {
        btnGo = view.findViewById(R.id.btnGo);
        btnBack = view.findViewById(R.id.btnBack);
        rlLoading = view.findViewById(R.id.rlLoading);
        rlContent2 = view.findViewById(R.id.rlContent2);
        llPopup = view.findViewById(R.id.llPopup);
        ivArrow = view.findViewById(R.id.ivArrow);
        sv = view.findViewById(R.id.sv);
        // The confirmation panel and the back button start hidden; showSentContent switches
        // between them and the form.
        rlContent2.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        etName = view.findViewById(R.id.etName);
        etEmail = view.findViewById(R.id.etEmail);
        etSubj = view.findViewById(R.id.etSubj);
        etDesc = view.findViewById(R.id.etDesc);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvEmail = view.findViewById(R.id.tvEmail);
        TextView tvDesc = view.findViewById(R.id.tvDesc);
        TextView tvInd = view.findViewById(R.id.tvInd);

        // With true, only the last character of the label gets the colorNew color; with false,
        // tvInd gets only its first character colored.
        tvName.setText(getColoredSpan(getContext().getText(R.string.supportName), true));
        tvEmail.setText(getColoredSpan(getContext().getText(R.string.supportEmail), true));
        tvDesc.setText(getColoredSpan(getContext().getText(R.string.supportDesc), true));
        tvInd.setText(getColoredSpan(getContext().getText(R.string.supportIndicates), false));

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and covers the form with the loading overlay before the
                // request starts.
                hideSoftKeyboard(v);
                showLoading(true);
                sendSupportMessage();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSentContent(false);
            }
        });

        etSubj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Scrolls so the field sits buttonSpace pixels below the top of the scroll
                    // view rather than flush with it.
                    sv.scrollTo(0, (int) etSubj.getY() - buttonSpace);
                }
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Same offset rule as the subject field.
                    sv.scrollTo(0, (int) etEmail.getY() - buttonSpace);
                }
            }
        });

        etDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    sv.scrollTo(0, (int) etDesc.getY() - buttonSpace);
                }
            }
        });

        llPopup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once. llPopup's width is only known after layout, and that width is added
                // to etEmail's right padding so the typed text stops short of it.
                llPopup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                etEmail.setPadding(etEmail.getPaddingLeft(),
                        etEmail.getPaddingTop(),
                        etEmail.getPaddingRight() + llPopup.getWidth(),
                        etEmail.getPaddingBottom());
            }
        });

        llPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow turns upside down while the menu is open; the dismiss listener set in
                // initMailsPopup turns it back.
                menu.show();
                ivArrow.setRotation(180);
            }
        });

        // Hidden by default; only initMailsPopup shows it.
        llPopup.setVisibility(View.GONE);

        // With permission already granted, the popup is filled now. Otherwise the request goes out
        // and the answer arrives in onRequestPermissionsResult.
        if (MyAccountManager.isGetAccountsAllowed(getActivity())) {
            List<String> mails = MyAccountManager.getGoogleAccounts(getActivity(), REQUEST_GET_ACCOUNTS);
            if (mails.isEmpty()) {
                llPopup.setVisibility(View.GONE);
            } else {
                initMailsPopup(mails);
            }
        } else { // Ask for permission
            MyAccountManager.askPermissionAccounts(this, REQUEST_GET_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            // Only the first result is checked. An empty results array counts as denied and keeps
            // the popup hidden.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                List<String> mails = MyAccountManager.getGoogleAccounts(getActivity(), REQUEST_GET_ACCOUNTS);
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

    private void initMailsPopup(List<String> mails) {
        llPopup.setVisibility(View.VISIBLE);

        // The theme wrapper makes the popup use popupMenuStyle instead of the activity theme.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        menu = new PopupMenu(wrapper, ivArrow);

        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                ivArrow.setRotation(0);
            }
        });

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Copies the chosen address into the email field. Moving focus to the subject then
                // triggers that field's scroll listener.
                etEmail.setText(menuItem.getTitle());
                etSubj.requestFocus();
                return false;
            }
        });

        // Adds one item per string, in list order, titled with the string itself; duplicate
        // strings each get their own item.
        for (String s : mails) {
            menu.getMenu().add(s);
        }
    }

    /**
     * Called after the validation stream is set up and again after a successful send.
     */
    private void clearFields() {
        etDesc.setText("");
        etEmail.setText("");
        etSubj.setText("");
        etName.setText("");
    }

    /**
     * The request runs on the io scheduler and its result is handled on the main thread. The
     * disposable is kept so onDestroyView can cancel it.
     */
    private void sendSupportMessage() {
        subscription = Observable
                .fromCallable(new Callable<BaseResponse>() {
                    @Override
                    public BaseResponse call() throws Exception {
                        SupportMessage msg = new SupportMessage(
                                etName.getText().toString(),
                                etEmail.getText().toString(),
                                etSubj.getText().toString(),
                                etDesc.getText().toString());
                        BaseResponse resp = ServerApi.sendSupportMessage(msg);
                        // A refused request goes to onError, which keeps the fields and shows the error.
                        if (!resp.getStatus().toLowerCase().equals("ok")) {
                            throw new java.io.IOException(resp.getStatus());
                        }
                        return resp;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<BaseResponse>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull BaseResponse resp) {
                        // Only a response whose status equals "ok", ignoring case, gets here: the
                        // fields are cleared and the confirmation shows.
                        clearFields();
                        if (resp.getStatus().toLowerCase().equals("ok")) {
                            showSentContent(true);
                        }
                        // The overlay is hidden whether or not the confirmation was shown.
                        showLoading(false);
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        e.printStackTrace();
                        showLoading(false);
                        // Any failure, network or refused status, keeps the typed fields and shows
                        // a short error toast.
                        Toast.makeText(getContext(), getContext().getString(R.string.supportError), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here stops the callbacks from touching the views once they are destroyed. A
        // reply that comes while the screen is only paused is still shown.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    private SpannableString getColoredSpan(CharSequence text, boolean last) {
        // Colors one character. Example: text of length 10 with last = true gives span 9 to 10;
        // with last = false it gives 0 to 1. The text must not be empty, or with last = true the
        // start would be -1 and setSpan would throw.
        int start = last ? text.length() - 1 : 0;
        int end = last ? text.length() : 1;
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(ContextCompat
                .getColor(getContext(), R.color.colorNew)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return span;
    }

    private void showLoading(boolean show) {
        // Shows or hides the overlay that covers the form while a send is in flight.
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSentContent(boolean show) {
        // Passing true shows the confirmation and the back button and hides the form and the send
        // button; false reverses every one of the four.
        rlContent2.setVisibility(show ? View.VISIBLE : View.GONE);
        sv.setVisibility(show ? View.GONE : View.VISIBLE);
        btnGo.setVisibility(show ? View.GONE : View.VISIBLE);
        btnBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
