// Stand-in for Play services Tasks (com.google.android.gms.tasks.Task): an operation that ends
// with a result or an exception; listeners are called on the main thread, also when added after
// the end.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    /**
     * The listener is called with the result if the task succeeds. The activity is not used.
     */
    public synchronized Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        if (complete) {
            if (exception == null) {
                postSuccess(listener);
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    /**
     * The listener is called with the exception if the task fails. The activity is not used.
     */
    public synchronized Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                postFailure(listener);
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    synchronized void setResult(TResult result) {
        complete = true;
        this.result = result;
        for (OnSuccessListener<? super TResult> listener : successListeners) {
            postSuccess(listener);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    synchronized void setException(Exception exception) {
        complete = true;
        this.exception = exception;
        for (OnFailureListener listener : failureListeners) {
            postFailure(listener);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private void postSuccess(final OnSuccessListener<? super TResult> listener) {
        final TResult value = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private void postFailure(final OnFailureListener listener) {
        final Exception value = exception;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(value);
            }
        });
    }
}
