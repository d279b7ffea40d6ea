package com.valvomex.miner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

/**
 * Logs in (mode 0) or signs up (mode 1) on a background thread and posts the outcome to the UI
 * handler. On success the login and token go to the "MinerService" preferences and the main
 * screen replaces the login task. A requested verification code shows the code field, and a
 * proof-of-work task is solved and the request sent again with its answer.
 */
class LoginTask implements Runnable {
    private final LoginActivity activity;
    private final int mode;
    private final Handler uiHandler;
    private final String email;
    private final String password;
    private final String code;

    LoginTask(LoginActivity activity, int mode, Handler uiHandler, String email, String password, String code) {
        this.activity = activity;
        this.mode = mode;
        this.uiHandler = uiHandler;
        this.email = email;
        this.password = password;
        this.code = code;
    }

    @Override
    public void run() {
        ServerApi.AuthResult answer = ServerApi.loginOrRegister(email, password, code, mode == 0, "", -1, "", -1);
        if (answer.needSign && answer.task != null)
            answer = ServerApi.loginOrRegister(email, password, code, mode == 0, answer.task.data,
                    solveTask(answer.task.data, answer.task.count), "", answer.task.count);
        final ServerApi.AuthResult result = answer;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing thread lets the Go button start another attempt.
                activity.thread = null;
                activity.progressBar.setVisibility(ProgressBar.GONE);

                if (result.isOk()) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("MinerService", 0).edit();
                    editor.putString("login", email);
                    editor.putString("token", result.token);
                    editor.apply();
                    DBHelper.setTokenEnc();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }

                if (result.needTotp || "Verification required".equals(result.loginResult))
                    activity.findViewById(R.id.verificationCodeEdit).setVisibility(View.VISIBLE);
                // A result that only carries a task has no text.
                Toast.makeText(activity, result.loginResult != null ? result.loginResult : "Login failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The smallest nonce whose Keccak-256 of task + decimal nonce has diff leading zero bits, the
     * rule that the server checks.
     */
    private static int solveTask(String task, int diff) {
        byte[] hash = new byte[32];
        for (int nonce = 0; ; nonce++) {
            LoginActivity.keccak((task + nonce).getBytes(StandardCharsets.UTF_8), hash);
            int zeros = 0;
            while (zeros < diff && (hash[zeros / 8] & (0x80 >> (zeros % 8))) == 0)
                zeros++;
            if (zeros >= diff)
                return nonce;
        }
    }
}
