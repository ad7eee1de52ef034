// Stand-in for Google sign-in, which is not rebuilt here: Google's sign-in screen is played by
// whoever answers the activity result, and the signed-in account is held in memory.
// A Task here is always completed: with a result, or failed with an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {

    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            throw exceptionType.cast(mException);
        }
        return mResult;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
