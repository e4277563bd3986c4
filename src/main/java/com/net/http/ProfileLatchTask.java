/*
 * Runs the listener's profile step and then counts down the latch, if one was given, so a thread
 * waiting on it resumes after that step returns.
 */
package com.net.http;

import java.util.concurrent.CountDownLatch;

public class ProfileLatchTask implements Runnable {

    ResponseListener profile = null;
    CountDownLatch latch = null;

    public ProfileLatchTask(ResponseListener profile, CountDownLatch latch) {

        this.profile = profile;
        this.latch = latch;
    } // ProfileLatchTask.constructor()

    @Override
    public void run() {

        profile.doProfile();

        if (latch != null) {
            latch.countDown();
        }
    }
}
