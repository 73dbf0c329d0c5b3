// Stand-in for Play services' OnCompleteListener (Firebase stand-ins need it): told when a Task is done.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
