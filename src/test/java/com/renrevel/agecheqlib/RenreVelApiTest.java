package com.renrevel.agecheqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RenreVelServer;

/** Both jobs and the failure paths they rest on, against the stand-in started in-process. */
@RunWith(RobolectricTestRunner.class)
public class RenreVelApiTest {
    private static final String KEY = "devkey1", APP = "game1";
    private RenreVelServer server;
    private Activity activity;
    /** What each listener call got, in order. */
    private final BlockingQueue<List<Object>> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the address must come from url().
        server = new RenreVelServer(0, "stubs/accounts.properties");
        RenreVelApi.base_url = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private List<Object> check(String devKey, String acPin) throws InterruptedException {
        RenreVelApi.check(activity, devKey, APP, acPin, (rtn, rtnmsg, checktype, appauthorized, appblocked,
                parentverified, under13, under18, underdevage, trials) -> replies.add(Arrays.asList(rtn, rtnmsg,
                checktype, appauthorized, appblocked, parentverified, under13, under18, underdevage, trials)));
        return reply();
    }

    private List<Object> associate(String data) throws InterruptedException {
        RenreVelApi.associate(activity, KEY, APP, "2222", data, (rtn, rtnmsg) -> replies.add(Arrays.asList(rtn, rtnmsg)));
        return reply();
    }

    /** The listener is called on a worker thread: wait for it, bounded. */
    private List<Object> reply() throws InterruptedException {
        // poll gives null after 20 seconds, which fails the test with the message below instead of
        // letting it hang.
        List<Object> reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("listener not called", reply);
        return reply;
    }

    @Test
    public void checkDeliversAllTenFields() throws Exception {
        // trials is 1 because setUp creates a new server, and so a new counter, for each test.
        assertEquals(Arrays.asList("ok", "checked", 2, true, false, 1, true, true, true, 1), check(KEY, "1111"));
    }

    @Test
    public void associateSendsDataAsOneSegment() throws Exception {
        assertEquals(Arrays.asList("ok", "associated player 7/red"), associate("player 7/red"));
    }

    @Test
    public void refusedKeyGivesDefaults() throws Exception {
        assertEquals(Arrays.asList("", "", 0, false, false, 0, false, false, false, 0), check("nokey", "1111"));
    }

    @Test
    public void acPinNotValidInUrlGivesDefaults() throws Exception {
        assertEquals(Arrays.asList("", "", 0, false, false, 0, false, false, false, 0), check(KEY, "11 11"));
    }

    @Test
    public void unknownAcPinKeepsFieldsReadBeforeTheFailure() throws Exception {
        assertEquals(Arrays.asList("error", "unknown ACPin", 0, false, false, 0, false, false, false, 0),
                check(KEY, "9999"));
    }

    @Test
    public void noServerStillCallsListener() throws Exception {
        // The port is freed on leaving the try, so nothing listens at base_url when associate
        // runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            RenreVelApi.base_url = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertEquals(Arrays.asList("", ""), associate("x"));
    }

    @Test
    public void nullDataSendsErrorSegment() throws Exception {
        assertEquals(Arrays.asList("ok", "associated error"), associate(null));
    }
}
