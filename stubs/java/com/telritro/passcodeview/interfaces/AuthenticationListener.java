// Stand-in for the PIN-view library com.telritro.passcodeview: the listener told whether a typed
// PIN (or a fingerprint) was accepted.
package com.telritro.passcodeview.interfaces;

public interface AuthenticationListener {

    /**
     * The typed PIN matched (or, in new-PIN mode, was repeated correctly), or a fingerprint was
     * recognised. The typed PIN is still readable through PinView.getCurrentTypedPin().
     */
    void onAuthenticationSuccessful();

    /**
     * The typed PIN did not match the correct one.
     */
    void onAuthenticationFailed();
}
