/*
 * Shows the signed-in login and the saved notification preference from DBHelper's user settings,
 * and lets the user set or change a PIN, log out or toggle notifications. The PIN row's label is
 * worked out from whether DBHelper holds a pincode, both when the screen is created and again when
 * AuthenticationActivity returns. That way the label follows whatever the PIN screen stored, not
 * the result code. The notification toggle saves the new preference first, then either turns
 * notifications off or re-sends the Firebase token. Two helpers, one counting CPU cores and one
 * logging a file line by line, sit beside the screen logic.
 */
package com.valvomex.miner.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.MyFirebaseInstanceIDService;
import com.valvomex.miner.R;
import com.valvomex.miner.models.UserSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class SettingsActivity extends BaseActivity {

    /**
     * Request code that pairs the AuthenticationActivity launch with its branch in
     * onActivityResult.
     */
    private static final int REQUEST_ENTER_PIN = 111;

    /**
     * Only the disconnect callback acts: losing the miner service shows a toast and closes this
     * screen through onMinerServiceDisconnected.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            SettingsActivity.this.onMinerServiceDisconnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The stored settings fill the login text and the toggle's starting state, so the toggle
        // shows the saved preference before any click.
        UserSettings userSettings = DBHelper.getUserSettings(false);
        ((TextView) findViewById(R.id.emailText)).setText(userSettings.getLogin());
        ((ToggleButton) findViewById(R.id.tbNotif)).setChecked(userSettings.isUseNotific());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv6 = (TextView) findViewById(R.id.tv6);
        // A null pincode means none is stored, so the row shows the setPin string; any stored
        // value switches it to changePin.
        if (DBHelper.getPincode() == null) {
            tv6.setText(getString(R.string.setPin));
        }else{
            tv6.setText(getString(R.string.changePin));
        }

        findViewById(R.id.rl5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode passed to AuthenticationActivity under the "data" extra follows the
                // same null test: MODE_FIRST_PASS when no PIN exists, MODE_NEW_PASS otherwise.
                int type;
                if (DBHelper.getPincode() == null)
                    type = AuthenticationActivity.MODE_FIRST_PASS;
                else
                    type = AuthenticationActivity.MODE_NEW_PASS;
                startActivityForResult(new Intent(SettingsActivity.this, AuthenticationActivity.class).putExtra("data", type),REQUEST_ENTER_PIN);
            }
        });

        findViewById(R.id.rl6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row logs out through logoutNoToast, a separate path from onLogoutButton
                // below.
                SettingsActivity.this.logoutNoToast();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void onMinerServiceDisconnected() {
        Toast.makeText(this, "Disconnected from miner service", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * From API 17 on, the runtime's processor count is used; older versions count the cpuN entries
     * in sysfs instead.
     */
    private int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both OK and CANCELED results refresh the label, and the label is recomputed from the
        // stored pincode, so the outcome of the PIN screen is read from DBHelper rather than from
        // resultCode.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_ENTER_PIN){
                TextView tv6 = (TextView) findViewById(R.id.tv6);
                if (DBHelper.getPincode() == null) {
                    tv6.setText(getString(R.string.setPin));
                }else{
                    tv6.setText(getString(R.string.changePin));
                }
            }
        }
    }

    private int getNumCoresOldPhones() {
        //Local class to list only CPU devices in the directory listing
        int cores;
        // Pattern.matches must match the whole name, so "cpu0" and "cpu12" are counted while
        // "cpufreq" and "cpuidle" are not, because digits must run to the end of the name.
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a number
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        // If listFiles returns null because the directory is missing or unreadable, reading
        // files.length throws, and the catch turns that into the default of 1 core.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            cores = files.length;
        } catch (Exception e) {
            //Default to return 1 core
            cores = 1;
        }
        return cores;
    }

    /**
     * Reads the file line by line and logs each line under the "MINE" tag; any exception while
     * opening or reading ends the loop silently.
     */
    private void printFile(final String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            if (inputStream != null) {
                BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));

                String receiveString = "";
                do {
                    receiveString = inputStreamReader.readLine();
                    Log.d("MINE", receiveString);
                    Toast.makeText(this, receiveString + "\n" + filePath, Toast.LENGTH_LONG);
                } while (receiveString != null);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed in finally whether or not reading succeeded, and a failure to
            // close is ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public void onBackButton(View view) {
        finish();
    }

    /**
     * Stored credentials are deleted before WelcomeActivity starts. CLEAR_TASK together with
     * NEW_TASK empties the back stack, so Back cannot return to this screen.
     */
    public void onLogoutButton(View view) {
        Log.i("SettingsActivity", "logout");
        DBHelper.deleteUserCredentials();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The toggle's checked state after the click is the new preference; it is saved before
     * disableNotifications or the token send runs.
     */
    public void onNotifToggle(View view) {
        boolean enable = ((ToggleButton) view).isChecked();
        DBHelper.setUseNotifcations(enable);

        if (!enable) {
            disableNotifications();
        }else{
            MyFirebaseInstanceIDService.sendToken();
        }
    }
}
