/*
 * Collects email, password and verification code, then hands them with the mode to a LoginTask on
 * a background thread while a progress bar shows. The mode from the launching intent picks the
 * sign-up or log-in labels in onCreate, and onGoButton reads the fields only at the moment of the
 * tap.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoginActivity extends Activity
{
    /**
     * Implemented in the "miner" native library, which the static block loads when the class is
     * first initialised.
     */
    static native void keccak(byte[] data, byte[] output);

    static {
        System.loadLibrary("miner");
    }

    int mode;
    Button goButton;
    TextView logInText;
    ProgressBar progressBar;
    Thread thread;

    public void onBackButton(View view)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        thread=null;

        Intent intent = getIntent();
        // Mode 1 selects sign-up. Mode 0, which is also the default when the extra is absent, and
        // any other value all fall to the log-in branch below.
        mode = intent.getIntExtra("mode", 0);// 0 - Log in, 1 - Sign Up

        goButton = (Button)findViewById(R.id.btnGo);
        logInText = (TextView)findViewById(R.id.tvLogIn);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        if (mode == 1) {
            goButton.setText("SIGN UP & START MINING");
            logInText.setText("SIGN UP");
        } else {
            goButton.setText("LOG IN & START MINING");
            logInText.setText("LOG IN");
        }
    }

    public void onGoButton(View view)
    {
        // While a task thread exists, further taps start nothing, so repeated taps cannot send
        // parallel requests.
        if (thread == null) {
            String email = ((EditText)findViewById(R.id.emailEdit)).getText().toString();
            String password = ((EditText)findViewById(R.id.passwordEdit)).getText().toString();
            String code = ((EditText)findViewById(R.id.verificationCodeEdit)).getText().toString();

            // The Handler is created here on the UI thread, so LoginTask can post its results back
            // to that thread.
            thread = new Thread(new LoginTask(this, mode, new Handler(), email, password, code));

            thread.start();
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }
}
