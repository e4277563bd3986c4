package com.gallavo.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.gallavo.testing.AppHarness;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** A callback for the app's API calls that keeps the answer; await() runs the main looper until it comes. */
public class Answer<T> implements Callback<T>, Car2GoApi.Listener<T> {
    private volatile boolean mDone;
    private volatile Object mValue;
    private volatile Exception mError;

    @Override
    public void success(T value, Response response) {
        done(value, null);
    }

    @Override
    public void failure(RetrofitError error) {
        done(null, error);
    }

    @Override
    public void onSuccess(T value) {
        done(value, null);
    }

    @Override
    public void onSuccess(java.util.ArrayList<T> values) {
        done(values, null);
    }

    @Override
    public void onError(Exception e) {
        done(null, e != null ? e : new Exception("onError(null)"));
    }

    private void done(Object value, Exception error) {
        mValue = value;
        mError = error;
        mDone = true;
    }

    /** The answer (a T, or for Car2GoApi's list form an ArrayList of T); fails on an error or after 15 s. */
    @SuppressWarnings("unchecked")
    public <R> R await() {
        long end = System.currentTimeMillis() + 15000;
        while (!mDone && System.currentTimeMillis() < end) {
            AppHarness.settle(100);
        }
        if (!mDone) fail("no answer within 15 s");
        if (mError != null) throw new AssertionError("the call failed: " + mError, mError);
        assertNotNull(mValue);
        return (R) mValue;
    }
}
