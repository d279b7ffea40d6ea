package com.valvomex.miner;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.models.UserSettings;
import com.valvomex.miner.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stored settings of the app. Everything lives in the "MinerService" preferences that the older
 * screens also use, under their key names where both read the same value. The session token is
 * kept encrypted under "tokenEnc"; "token" is the older plain copy.
 */
public class DBHelper {

    private static final String PREFS = "MinerService";
    private static final String TOKEN_ENTITY = "token";

    private static final String LOGIN = "login";
    private static final String TOKEN = "token";
    private static final String TOKEN_ENC = "tokenEnc";
    private static final String THREAD_COUNT = "threadCount";
    private static final String MINE_ON_BATTERY = "mineOnBattery";
    private static final String MINE_ON_LOW_BATTERY = "mineOnLowBattery";
    private static final String MINE_ON_MOBILE = "mineOnMobile";
    private static final String USE_NOTIFIC = "useNotific";
    private static final String LANG = "lang";
    private static final String KEEP_SCREEN = "keepScreen";
    private static final String LAST_LOGIN = "lastLogin";
    private static final String PINCODE = "pincode";
    private static final String PINCODE_CANCELED = "pincodeCanceled";
    private static final String BANNER_CLOSED = "bannerClosed";
    private static final String VERSION_CODE = "versionCode";
    private static final String LAST_SCREEN = "lastScreen";
    private static final String LAST_CHAT = "lastChat";
    private static final String LAST_COIN = "lastCoin";
    private static final String LAST_COIN2 = "lastCoin2";
    private static final String LAST_RATE = "lastRate";
    private static final String LAST_HASH = "lastHash";
    private static final String LAST_SELECTED_COIN = "lastSelectedCoin";
    private static final String BALANCE_TYPE = "balanceType";
    private static final String DASHBOARD = "dashboard";

    private static final String DEFAULT_LANG = "en";
    private static final List<String> LANGUAGES = Arrays.asList("en", "ru", "pt", "hi", "zh-rCN", "zh-rTW", "zh-rHK");

    private static final Gson gson = new Gson();

    private static SharedPreferences getPrefs() {
        return MinerApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Snapshot of the user's settings. With unsafe the token is the older plain copy, otherwise
     * the decrypted one. Strings are never null.
     */
    public static UserSettings getUserSettings(boolean unsafe) {
        SharedPreferences prefs = getPrefs();
        UserSettings settings = new UserSettings();
        settings.setLogin(prefs.getString(LOGIN, ""));
        settings.setToken(unsafe ? prefs.getString(TOKEN, "") : getTokenEnc());
        settings.setThreadCount(prefs.getInt(THREAD_COUNT, Runtime.getRuntime().availableProcessors()));
        settings.setMineOnBattery(prefs.getBoolean(MINE_ON_BATTERY, true));
        settings.setMineOnLowBattery(prefs.getBoolean(MINE_ON_LOW_BATTERY, false));
        settings.setMineOnMobile(prefs.getBoolean(MINE_ON_MOBILE, false));
        settings.setUseNotific(prefs.getBoolean(USE_NOTIFIC, true));
        settings.setLangCode(prefs.getString(LANG, ""));
        settings.setKeepScreen(prefs.getBoolean(KEEP_SCREEN, false));
        return settings;
    }

    /**
     * The decrypted session token, or "" when none is stored or it cannot be read.
     */
    public static String getTokenEnc() {
        String enc = getPrefs().getString(TOKEN_ENC, "");
        if (enc.isEmpty()) {
            return "";
        }
        try {
            return Utils.decrypt(TOKEN_ENTITY, enc);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Moves the older plain token into the encrypted slot.
     */
    public static void setTokenEnc() {
        putToken(getPrefs().edit(), getPrefs().getString(TOKEN, "")).apply();
    }

    public static void deleteUnsafeToken() {
        getPrefs().edit().remove(TOKEN).apply();
    }

    /**
     * An empty token leaves only the login, which is the mining-only state.
     */
    public static void saveUserCredentials(String token, String login) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LOGIN, login);
        putToken(editor, token).apply();
    }

    /**
     * Clears the login and both token copies; the last login stays for the next sign-in.
     */
    public static void deleteUserCredentials() {
        getPrefs().edit()
                .putString(LOGIN, "")
                .remove(TOKEN)
                .remove(TOKEN_ENC)
                .apply();
    }

    private static SharedPreferences.Editor putToken(SharedPreferences.Editor editor, String token) {
        try {
            editor.putString(TOKEN_ENC, Utils.encrypt(TOKEN_ENTITY, token));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return editor;
    }

    public static String getLastLogin() {
        return getPrefs().getString(LAST_LOGIN, "");
    }

    public static void setLastLogin(String login) {
        getPrefs().edit().putString(LAST_LOGIN, login).apply();
    }

    public static boolean isBannerClosed() {
        return getPrefs().getBoolean(BANNER_CLOSED, false);
    }

    public static void setBannerClosed() {
        getPrefs().edit().putBoolean(BANNER_CLOSED, true).apply();
    }

    public static void saveVersionCode(int versionCode) {
        getPrefs().edit().putInt(VERSION_CODE, versionCode).apply();
    }

    /**
     * The stored PIN digits, or null when no PIN is set.
     */
    public static int[] getPincode() {
        return Utils.stringToIntArray(getPrefs().getString(PINCODE, ""));
    }

    public static void setPincode(int[] pincode) {
        getPrefs().edit().putString(PINCODE, Utils.intArrayToString(pincode)).apply();
    }

    public static boolean getPincodeCanceled() {
        return getPrefs().getBoolean(PINCODE_CANCELED, false);
    }

    public static void setPincodeCanceled() {
        getPrefs().edit().putBoolean(PINCODE_CANCELED, true).apply();
    }

    public static void setUseNotifcations(boolean use) {
        getPrefs().edit().putBoolean(USE_NOTIFIC, use).apply();
    }

    public static boolean isKeepScreen() {
        return getPrefs().getBoolean(KEEP_SCREEN, false);
    }

    public static void saveLang(String lang) {
        getPrefs().edit().putString(LANG, lang).apply();
    }

    public static String getDefaultLang() {
        return DEFAULT_LANG;
    }

    /**
     * Supported language codes, with the region in resource-qualifier form.
     */
    public static List<String> getLanguages() {
        return LANGUAGES;
    }

    public static int getLastScreen() {
        return getPrefs().getInt(LAST_SCREEN, 0);
    }

    public static void setLastScreen(int position) {
        getPrefs().edit().putInt(LAST_SCREEN, position).apply();
    }

    public static String getLastChat() {
        return getPrefs().getString(LAST_CHAT, "");
    }

    public static void setLastChat(String code) {
        getPrefs().edit().putString(LAST_CHAT, code).apply();
    }

    /**
     * Quote currency of the prices screen.
     */
    public static int getLastCoin() {
        return getPrefs().getInt(LAST_COIN, 0);
    }

    public static void setLastCoin(int coin) {
        getPrefs().edit().putInt(LAST_COIN, coin).apply();
    }

    /**
     * Output currency of the calculator, kept apart from getLastCoin.
     */
    public static int getLastCoin2() {
        return getPrefs().getInt(LAST_COIN2, 0);
    }

    public static void setLastCoin2(int coin) {
        getPrefs().edit().putInt(LAST_COIN2, coin).apply();
    }

    public static int getLastRate() {
        return getPrefs().getInt(LAST_RATE, 0);
    }

    public static void setLastRate(int rate) {
        getPrefs().edit().putInt(LAST_RATE, rate).apply();
    }

    public static String getLastHash() {
        return getPrefs().getString(LAST_HASH, "");
    }

    public static void setLastHash(String hash) {
        getPrefs().edit().putString(LAST_HASH, hash).apply();
    }

    public static int getLastSelectedCoin() {
        return getPrefs().getInt(LAST_SELECTED_COIN, 0);
    }

    public static void setLastSelectedCoin(int coin) {
        getPrefs().edit().putInt(LAST_SELECTED_COIN, coin).apply();
    }

    public static int getBalanceType() {
        return getPrefs().getInt(BALANCE_TYPE, 0);
    }

    public static void setBalanceType(int type) {
        getPrefs().edit().putInt(BALANCE_TYPE, type).apply();
    }

    /**
     * Saved dashboard rows in the user's order; an empty list when none are saved.
     */
    public static synchronized List<BoardCurrencyItem> getDashboard() {
        List<BoardCurrencyItem> list = null;
        try {
            list = gson.fromJson(getPrefs().getString(DASHBOARD, ""), new TypeToken<ArrayList<BoardCurrencyItem>>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list == null ? new ArrayList<BoardCurrencyItem>() : list;
    }

    /**
     * Writes the rows synchronously and returns whether the write succeeded.
     */
    public static synchronized boolean setDashboard(List<BoardCurrencyItem> list) {
        return getPrefs().edit().putString(DASHBOARD, gson.toJson(list)).commit();
    }
}
