/*
 * Reads names of Google-type accounts from the device AccountManager, gated by a GET_ACCOUNTS
 * permission check, and offers helpers to request that permission from an Activity or a Fragment.
 * getGoogleAccounts returns an empty list until the permission is granted, so a request through
 * askPermissionAccounts has to succeed before any names come back.
 */
package com.valvomex.miner.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MyAccountManager {

    private static final String ACCOUNT_GOOGLE = "com.google";

    public static List<String> getGoogleAccounts(Activity context, int REQUEST_CODE){
        List<String> res = new ArrayList<>();
        // Without the permission no accounts are read and the empty list is returned.
        if (isGetAccountsAllowed(context)) {
            res = getPhoneAccounts(context);
        }
        return res;
    }

    public static boolean isGetAccountsAllowed(Activity context){
        // At Lollipop and below the permission counts as granted without asking the system; from
        // the next level on, the runtime check decides.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) return true;
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
    }

    public static void askPermissionAccounts(Activity context, int REQUEST_CODE){
        // The request is made only when no rationale should be shown; otherwise nothing happens,
        // and a made request reports back through the Activity's permission callback with
        // REQUEST_CODE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.GET_ACCOUNTS)) {
            ActivityCompat.requestPermissions(context,
                    new String[] { Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE);
        }
    }

    public static void askPermissionAccounts(Fragment fragment, int REQUEST_CODE){
        // Same rule as the Activity version, but the request goes through the Fragment so its own
        // permission callback receives the result.
        if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
            fragment.requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE);
            }
    }

    private static List<String> getPhoneAccounts(Activity context){
        List<String> res = new ArrayList<>();
        try {
            // Any exception from AccountManager is printed and leaves the empty list as the
            // result.
            res = getAccounts(AccountManager.get(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    private static List<String> getAccounts(AccountManager accountManager) {
        // Only accounts of type "com.google" are read, and each one contributes its name.
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_GOOGLE);
        List<String> possibleEmails = new ArrayList<>();
        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }
        return possibleEmails;
    }
}
