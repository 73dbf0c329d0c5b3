// Stand-in for Play services' Task (Firebase stand-ins need it): the outcome of an operation.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** Calls the listener on the main thread once the task is done. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
