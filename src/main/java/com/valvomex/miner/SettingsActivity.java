/*
 * Settings screen for the miner. It binds to MinerService in onStart and unbinds in onStop, and
 * keeps the window untouchable and dimmed until onServiceBound fills in the stored values. Each
 * toggle updates the live service and writes the same value to the "MinerService" preferences,
 * which the service's settings are read from on later screens. Logout stops mining, clears the
 * saved login and token and restarts the app at the welcome screen.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

public class SettingsActivity extends Activity
{
    final ServiceConnection serviceConnection=new MinerServiceConnection(this);
    MinerService service;
    EditText threadCountEdit;
    final TextWatcher threadCountWatcher=new ThreadCountWatcher(this);
    private LinearLayout editLayout;

    final void exitOnDisconnect() {
        Toast.makeText(this, "Disconnected from miner service", Toast.LENGTH_LONG).show();
        finish();
    }
    final void showKeyboard() {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(threadCountEdit, 0);
    }
    /**
     * On API 17 and later the runtime's processor count is used; older versions count entries
     * under the CPU sysfs directory.
     */
    final int getCoreCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Runtime.getRuntime().availableProcessors();
        else
            return countCpuCores();
    }

    private int countCpuCores() {
        int count;
        try {
            // listFiles returns null when the directory cannot be read, and the exception that
            // follows, like any other here, falls back to 1 core.
            count = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter(this)).length;
        }
        catch (Exception e) {
            count = 1;
        }

        return count;
    }

    void onServiceBound(MinerService minerService) {
        service = minerService;
        // Mode 0 is private; this is the same preferences file the toggles and logout write.
        SharedPreferences preferences = this.getSharedPreferences("MinerService", 0);
        ((TextView)this.findViewById(R.id.emailText)).setText(preferences.getString("login", ""));
        EditText countEdit = (EditText)this.findViewById(R.id.threadCountEdit);
        countEdit.setHint(this.getString(R.string.threadCountWithHint, this.getCoreCount()));
        // With no stored value the field defaults to the core count, for example "4" on a
        // four-core device.
        countEdit.setText(String.format("%d", preferences.getInt("threadCount", this.getCoreCount())));
        // Places the cursor after the existing text.
        countEdit.setSelection(countEdit.getText().length());
        ToggleButton toggle = (ToggleButton)this.findViewById(R.id.batteryToggle);
        boolean checked;
        // The battery toggle is inverted: checked means mining on battery is off, so the stored
        // default of true shows as unchecked.
        if(preferences.getBoolean("mineOnBattery", true)) {
            checked = false;
        } else {
            checked = true;
        }
        toggle.setChecked(checked);
        toggle = (ToggleButton)this.findViewById(R.id.levelToggle);
        if(preferences.getBoolean("mineOnLowBattery", false)) {
            checked = true;
        } else {
            checked = false;
        }
        toggle.setChecked(checked);
        toggle = (ToggleButton)this.findViewById(R.id.mobileToggle);
        if(preferences.getBoolean("mineOnMobile", false)) {
            checked = true;
        } else {
            checked = false;
        }
        toggle.setChecked(checked);
        // Undoes onStart. FLAG_NOT_TOUCHABLE and the dim overlay are removed, so input is accepted
        // only once the service is bound.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ((FrameLayout)this.findViewById(R.id.rootLayout)).setForeground(null);
        countEdit.requestFocusFromTouch();
    }

    public void onBackButton(View view) {
        this.finish();
    }

    public void onBatteryToggle(View view) {
        boolean value;
        MinerService minerService = this.service;
        // Same inversion as in onServiceBound: a checked toggle stores false for mineOnBattery.
        // service is non-null here because touches are blocked until onServiceBound sets it.
        if(((ToggleButton)view).isChecked()) {
            value = false;
        } else {
            value = true;
        }

        minerService.setMineOnBattery(value);
        SharedPreferences.Editor editor = this.getSharedPreferences("MinerService", 0).edit();
        if(((ToggleButton)view).isChecked()) {
            value = false;
        } else {
            value = true;
        }

        editor.putBoolean("mineOnBattery", value);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_miner);
        this.threadCountEdit = (EditText)this.findViewById(R.id.threadCountEdit);
        this.editLayout = (LinearLayout)this.findViewById(R.id.llEdit);
        this.threadCountEdit.addTextChangedListener(this.threadCountWatcher);
        int coreCount = this.getCoreCount();
        // The filter receives 1 and the core count as strings, which bound what can be typed.
        this.threadCountEdit.setFilters(new InputFilter[]{new ThreadCountFilter("1", String.valueOf(coreCount))});
        this.service = null;
        this.findViewById(R.id.tvLogout).setOnClickListener(new LogoutClickListener(this));
        this.editLayout.setOnClickListener(new EditLayoutClickListener(this));
        // Keeps the soft keyboard hidden when the window opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onLevelToggle(View view) {
        boolean value;
        MinerService minerService = this.service;
        // Not inverted: checked means mining continues at low battery.
        if(((ToggleButton)view).isChecked()) {
            value = true;
        } else {
            value = false;
        }

        minerService.setMineOnLowBattery(value);
        SharedPreferences.Editor editor = this.getSharedPreferences("MinerService", 0).edit();
        if(((ToggleButton)view).isChecked()) {
            value = true;
        } else {
            value = false;
        }

        editor.putBoolean("mineOnLowBattery", value);
        editor.apply();
    }

    public void onLogoutButton(View view) {
        Log.i("SettingsActivity", "logout");
        // Stops mining before the stored credentials are cleared. Empty login and token make
        // WelcomeActivity's check fail, so the app opens at the welcome screen instead of skipping
        // to MainActivity.
        service.stopMining();
        SharedPreferences.Editor editor = this.getSharedPreferences("MinerService", 0).edit();
        editor.putString("login", "");
        editor.putString("token", "");
        editor.apply();
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Clearing the task means back cannot return to settings or to the main screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    public void onMobileToggle(View view) {
        boolean value;
        MinerService minerService = this.service;
        if(((ToggleButton)view).isChecked()) {
            value = true;
        } else {
            value = false;
        }

        minerService.setMineOnMobile(value);
        SharedPreferences.Editor editor = this.getSharedPreferences("MinerService", 0).edit();
        if(((ToggleButton)view).isChecked()) {
            value = true;
        } else {
            value = false;
        }

        editor.putBoolean("mineOnMobile", value);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Blocks touches and lays a half-transparent black foreground over the layout until
        // binding completes. Integer.MIN_VALUE is ARGB 0x80000000, which gives that
        // half-transparent black.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ((FrameLayout)this.findViewById(R.id.rootLayout)).setForeground(new ColorDrawable(Integer.MIN_VALUE));
        // BIND_AUTO_CREATE creates the service if it is not running.
        if(!this.bindService(new Intent(this, MinerService.class), this.serviceConnection, BIND_AUTO_CREATE)) {
            Toast.makeText(this, "Unable to connect to miner service", Toast.LENGTH_LONG).show();
            // Leaves the screen when binding cannot even start, since every control depends on the
            // service.
            this.finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before unbinding; onServiceBound sets it again after the next onStart binds.
        this.service = null;
        this.unbindService(this.serviceConnection);
    }
}
