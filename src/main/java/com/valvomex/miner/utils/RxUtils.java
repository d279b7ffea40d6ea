package com.valvomex.miner.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Observables over input fields and socket events.
 */
public class RxUtils {

    /**
     * Emits the field's current text on subscribe and again after every change, on the UI thread.
     */
    public static Observable<String> getTextWatcherObs(final EditText editText) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String> emitter) throws Exception {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        emitter.onNext(s.toString());
                    }
                };
                editText.addTextChangedListener(watcher);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        editText.removeTextChangedListener(watcher);
                    }
                });
                emitter.onNext(editText.getText().toString());
            }
        });
    }

    public static Observable<Boolean> getEmailObs(Observable<String> textObs) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s) throws Exception {
                return Patterns.EMAIL_ADDRESS.matcher(s).matches();
            }
        });
    }

    /**
     * Any non-empty password is accepted here; the server applies its own rules.
     */
    public static Observable<Boolean> getPaswordObs(Observable<String> textObs) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s) throws Exception {
                return !s.isEmpty();
            }
        });
    }

    public static Observable<Boolean> getTextFieldObs(Observable<String> textObs, final int minLength) {
        return textObs.map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(@NonNull String s) throws Exception {
                return s.length() >= minLength;
            }
        });
    }

    /**
     * Emits the first argument of every event as a string. With replayLast the stream is shared
     * and a later subscriber first gets the last value received, so the stream can be subscribed
     * again after an earlier subscriber is gone; the listener then stays on the socket. Otherwise
     * each subscription adds its own listener and removes it on dispose.
     */
    public static Observable<String> getDashboardObs(final Socket socket, final String event, boolean replayLast) {
        Observable<String> obs = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String> emitter) throws Exception {
                final Emitter.Listener listener = new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        emitter.onNext(args[0].toString());
                    }
                };
                socket.on(event, listener);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        socket.off(event, listener);
                    }
                });
            }
        });
        return replayLast ? obs.replay(1).autoConnect() : obs;
    }
}
