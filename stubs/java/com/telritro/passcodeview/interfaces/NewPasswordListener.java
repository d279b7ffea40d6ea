// Stand-in for the PIN-view library com.telritro.passcodeview: the listener of the two-step entry
// of a new PIN (PinView.PIN_NEW).
package com.telritro.passcodeview.interfaces;

public interface NewPasswordListener {

    /**
     * The new PIN was typed once; the view has cleared it and waits for the same PIN again.
     */
    void newPasswordRepeat();

    /**
     * The repeated PIN differs from the first one; the first one is forgotten.
     */
    void onWrongSecondPassword();
}
