package com.valvomex.miner.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass takes part in the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Posts even when already on the main thread, so r runs on a later loop pass. r runs only if
     * the fragment is added then: a fragment is not yet added while it is being created, when a
     * reply from another thread may already call this.
     */
    public synchronized void runFromMainThread(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    r.run();
                }
            }
        });
    }

    public void hideSoftKeyboard(View view) {
        // Needs an attached activity; getActivity() returns null after detach.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void copyText(String message, String textToCopy) {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("label", textToCopy);
        cm.setPrimaryClip(cd);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
