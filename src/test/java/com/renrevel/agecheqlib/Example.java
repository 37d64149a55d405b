/*
 * Points RenreVelApi at a server, then sends one check and one associate request for the same
 * developer key, app and ACPin, each taken from a system property with a default. Each reply goes
 * to this class's own listener method, which prints every field and counts down a shared latch.
 * run returns once both replies have counted down, or after 20 seconds.
 */
package com.renrevel.agecheqlib;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One short example of a caller, with Robolectric as its Android host; not a test. It checks an
 * ACPin, then associates data with it, and prints what each reply holds. Run it against the stand-in:
 * mvn -q test -Dtest=Example [-Dbase_url=... -Ddevkey=... -Dappid=... -Dacpin=... -Ddata=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements RenreVelServerInterface {
    /**
     * One count per expected reply, so await in run succeeds only after both listener methods have
     * run.
     */
    private final CountDownLatch replies = new CountDownLatch(2);

    @Test
    public void run() throws InterruptedException {
        RenreVelApi.base_url = System.getProperty("base_url", "http://127.0.0.1:8080");
        String devKey = System.getProperty("devkey", "devkey1");
        String appId = System.getProperty("appid", "game1");
        String acPin = System.getProperty("acpin", "1111");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenreVelApi.check(activity, devKey, appId, acPin, (rtn, rtnmsg, checktype, appauthorized, appblocked,
                parentverified, under13, under18, underdevage, trials) -> onCheckResponse(rtn, rtnmsg,
                checktype, appauthorized, appblocked, parentverified, under13, under18, underdevage, trials));
        RenreVelApi.associate(activity, devKey, appId, acPin, System.getProperty("data", "player 7/red"),
                (rtn, rtnmsg) -> onAssociateDataResponse(rtn, rtnmsg));
        // A timeout only prints a line and nothing is asserted, so the JUnit run still passes.
        if (!replies.await(20, TimeUnit.SECONDS)) System.out.println("no reply in 20 s");
    }

    @Override
    public void onCheckResponse(String rtn, String rtnmsg, int checktype, Boolean appauthorized, Boolean appblocked,
                                int parentverified, Boolean under13, Boolean under18, Boolean underdevage, int trials) {
        System.out.println("check: rtn=" + rtn + " rtnmsg=" + rtnmsg + " checktype=" + checktype
                + " appauthorized=" + appauthorized + " appblocked=" + appblocked + " parentverified=" + parentverified
                + " under13=" + under13 + " under18=" + under18 + " underdevage=" + underdevage + " trials=" + trials);
        // Counting down after printing makes the line appear before run can return.
        replies.countDown();
    }

    @Override
    public void onAssociateDataResponse(String rtn, String rtnmsg) {
        System.out.println("associate: rtn=" + rtn + " rtnmsg=" + rtnmsg);
        replies.countDown();
    }
}
