// Stand-in for Facebook Conceal (com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain):
// keeps a random key in the shared preferences file "crypto", made on first use.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto";
    private static final String MAC_KEY_PREF = "mac_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    /**
     * The stored key of config.keyLength bytes; a new random one is made and stored when there is
     * none.
     */
    @Override
    public byte[] getMacKey() throws KeyChainException {
        synchronized (SharedPrefsBackedKeyChain.class) {
            String stored = prefs.getString(MAC_KEY_PREF, null);
            if (stored != null) {
                return Base64.decode(stored, Base64.DEFAULT);
            }
            byte[] key = new byte[config.keyLength];
            new SecureRandom().nextBytes(key);
            if (!prefs.edit().putString(MAC_KEY_PREF, Base64.encodeToString(key, Base64.DEFAULT)).commit()) {
                throw new KeyChainException("Could not save the key");
            }
            return key;
        }
    }
}
