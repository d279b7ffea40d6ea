/*
 * Entry screen with log-in and sign-up buttons, each of which opens LoginActivity with its own
 * mode. When the "MinerService" preferences hold a non-empty login and token, the screen goes
 * straight to MainActivity and finishes.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both strings are constants, so whether this toast appears is fixed when the app is
        // built.
        if(!"https://rest.coinpool.example".contains("coinpool"))
            Toast.makeText(this, "Used stage server!", Toast.LENGTH_LONG).show();
        setContentView(R.layout.welcome);

        TextView tv = (TextView)findViewById(R.id.welcomeText);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        tv.setTypeface(tf);

        StartupHelper.instance.initialize();

        SharedPreferences settings = getSharedPreferences("MinerService", 0);
        // Both values must be non-empty; logout in settings writes empty strings to both.
        if(!settings.getString("login","").isEmpty() && !settings.getString("token","").isEmpty()){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the welcome screen, so back from MainActivity does not return
            // here.
            finish();
        }
    }

    public void onLoginButton(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        // Mode 0 makes LoginActivity show the log-in labels; the sign-up button below passes 1.
        intent.putExtra("mode", 0);
        startActivity(intent);
    }

    public void onSignUpButton(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("mode", 1);
        startActivity(intent);
    }
}
