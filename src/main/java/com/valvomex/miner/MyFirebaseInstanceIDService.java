package com.valvomex.miner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

/**
 * Sends the Firebase push token to the server for the signed-in user, after a login, when
 * notifications are turned on and whenever Firebase issues a new token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static Disposable sending;

    @Override
    public void onTokenRefresh() {
        sendToken();
    }

    /**
     * Posts the token on a background thread, replacing any upload still running.
     */
    public static synchronized void sendToken() {
        stopSending();
        sending = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ServerApi.sendPushToken(FirebaseInstanceId.getInstance().getToken(), DBHelper.getTokenEnc());
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean sent) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Cancels an upload that is still running.
     */
    public static synchronized void stopSending() {
        if (sending != null) {
            sending.dispose();
            sending = null;
        }
    }
}
