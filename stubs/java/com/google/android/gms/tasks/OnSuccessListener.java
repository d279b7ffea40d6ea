// Stand-in for Play services Tasks (com.google.android.gms.tasks): told the result of a task that
// succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
