/*
 * These tests drive the push client as the app starts it. MessagePushService is launched with the
 * first service intent the application queued, and it talks to PushServer on port 8004. A fresh
 * PushFixture is created before each test and closed after it, which stops the keeper, the service
 * and the client. The tests cover device registration, a token request to an unreachable server,
 * the per-user message cache, reconnecting, a stopped keeper, and matching replies to requests.
 * Waits go through Host.await, which runs the main looper until a condition holds or 20 s pass.
 */
package com.velnevik.mpc2.service;

import static com.velnevik.mpc2.service.PushFixture.ACTION;
import static com.velnevik.mpc2.service.PushFixture.PKG;
import static com.velnevik.mpc2.service.PushFixture.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velnevik.mpc2.core.impl.Mpc2Client;
import com.velnevik.mpc2.core.impl.ResultCollector;
import com.velnevik.mpc2.ext.DeviceRegister;
import com.velnevik.mpc2.ext.Keeper;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;
import com.velnevik.mpc2.service.aidl.IMessagePushManager;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.PushServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push channel from the app's start, against the stand-in server of stubs/ on port 8004. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    private PushFixture fixture;
    private Application app;
    /**
     * startPushService or a test sets this field, and binder() needs it set before it is called.
     */
    private Intent startIntent;

    @Before
    public void setUp() throws Exception {
        fixture = new PushFixture();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        fixture.close();
    }

    @Test
    public void appConnectsAndRegistersItsDeviceAtStart() throws Exception {
        String token = startPushService();
        // The start intent must resolve to a service declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(startIntent, 0));
        String deviceCode = app.getSharedPreferences("mpc2", Context.MODE_PRIVATE).getString("deviceCode", null);
        // The token must be the server's token for the device code that registration stored in the
        // mpc2 preferences.
        assertEquals(PushServer.token("android", deviceCode), token);
        assertTrue(Mpc2Client.forDefault().isConnected());
        // This waits until the server's PINGS answer for the token is no longer "OK 0".
        waitFor(() -> !fixture.admin("PINGS " + token).equals("OK 0"));

        Mpc2Client client = Mpc2Client.forDefault();
        // The keeper is stopped before shutdown, so nothing reconnects after the link closes.
        client.createMpc2ExtClient(Keeper.class).stop();
        client.shutdown();
        assertFalse(client.isConnected());
    }

    @Test
    public void aTokenRequestEndsWhenTheServerCannotBeReached() throws Exception {
        // The server is closed before the service starts, so registration cannot connect.
        fixture.server.close();
        startIntent = shadowOf(app).getNextStartedService();
        fixture.launch(startIntent);
        // The call runs on its own thread with a 20 s limit, so a hang fails the test with a
        // timeout instead of blocking; the expected result is null.
        assertNull(Executors.newSingleThreadExecutor().submit(() -> binder().getDeviceToken()).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void cachedMessagesAreTakenPerUser() {
        // Two messages are saved for the same package but for different users.
        Mpc2MessageCache.save(app, new Mpc2MessageCache.Mpc2Message(PKG, "user1", "for one", 1));
        Mpc2MessageCache.save(app, new Mpc2MessageCache.Mpc2Message(PKG, "user2", "for two", 2));
        List<Mpc2MessageCache.Mpc2Message> messages = Mpc2MessageCache.query(app, PKG, "user1");
        assertEquals(1, messages.size());
        assertEquals("for one", messages.get(0).content);
        // The query takes user1's message out of the cache, so only one of the two rows is left.
        assertEquals(1, cachedMessages());
    }

    @Test
    public void messagesBeforeRegisterAreCachedAndDeliveredOnRegister() throws Exception {
        String token = startPushService();
        assertEquals(0, cachedMessages());
        // A push that arrives before the package registers is stored in t_message and shows no
        // notification.
        fixture.push(token, "{\"note\":\"Cached\"}");
        waitFor(() -> cachedMessages() == 1);
        assertTrue(notifications().isEmpty());

        // Registering returns the package name and delivers the cached message, whose note becomes
        // the notification title, after which the cache is empty.
        assertEquals(PKG, binder().register(PKG));
        waitFor(() -> !notifications().isEmpty());
        assertEquals("Cached", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, cachedMessages());
    }

    @Test
    public void reconnectsAndRegistersAgainAfterTheServerDropsTheLink() throws Exception {
        String token = startPushService();
        // DROP makes the server cut the device's link.
        assertEquals("OK", fixture.admin("DROP " + token));
        String[] answer = new String[1];
        // The PUSH is retried until it is accepted, which happens once the client has reconnected;
        // the one-element array lets the lambda hand back the answer.
        waitFor(() -> (answer[0] = fixture.admin("PUSH " + token + " " + PKG + " user1 again")).startsWith("OK"));
        String seq = answer[0].substring(3);
        // The push's sequence appearing in ACKS as token:seq shows the reconnected client
        // acknowledged it.
        waitFor(() -> fixture.admin("ACKS").contains(token + ":" + seq));
    }

    @Test
    public void aKeeperStoppedWhileWaitingToReconnectStaysStopped() throws Exception {
        startPushService();
        // Closing the server forces the keeper into its reconnect loop.
        fixture.server.close();
        waitFor(() -> !Mpc2Client.forDefault().isConnected());
        Thread.sleep(500); // the keeper's first reconnect has failed
        Mpc2Client.forDefault().createMpc2ExtClient(Keeper.class).stop();
        // A new server on the same port is stored in the fixture so tearDown closes it; three
        // seconds later, the stopped keeper must still not have reconnected.
        fixture.server = new PushServer(8004, 0);
        Thread.sleep(3000);
        assertFalse(Mpc2Client.forDefault().isConnected());
    }

    @Test
    public void eachReplyGoesToTheRequestWithTheSequenceBeforeIt() throws Exception {
        Mpc2Client client = Mpc2Client.forDefault();
        client.connect("mpc.example", 8004);
        DeviceRegister register = client.createMpc2ExtClient(DeviceRegister.class);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> tokens = new ArrayList<>();
        // Four registrations share one connection at once; each future must return the token for
        // its own device code, which holds only if each reply reaches the request it answers.
        for (int i = 0; i < 4; i++) {
            String code = "device-" + i;
            tokens.add(pool.submit(() -> register.deviceRegister(code)));
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(PushServer.token("android", "device-" + i), tokens.get(i).get(20, TimeUnit.SECONDS));
        }
        pool.shutdown();
    }

    @Test
    public void aReplyThatComesWhileItsWaiterTakesTheLockIsNotLost() throws Exception {
        Mpc2Protocol.Message reply = Mpc2Protocol.Message.newBuilder().setType(Mpc2Protocol.MSG.ping_Response).setSequence(2).build();
        ResultCollector collector = new ResultCollector(reply);
        Field field = ResultCollector.class.getDeclaredField("lock");
        field.setAccessible(true);
        FutureTask<Mpc2Protocol.Message> result = new FutureTask<>(() -> collector.getResult(0));
        Thread waiter = new Thread(result);
        // Holding the collector's private lock makes the waiter block after its first check, and
        // the response is set and notified before the lock is released. The waiter must therefore
        // see the result once it gets the lock, instead of waiting for a notify that has already
        // happened.
        synchronized (field.get(collector)) {
            waiter.start();
            waitFor(() -> waiter.getState() == Thread.State.BLOCKED); // past its first look at done
            collector.setResponse(reply);
            collector.notifyDone();
        }
        assertSame(reply, result.get(20, TimeUnit.SECONDS));
    }

    /** Starts MessagePushService with the intent LightApplication sent (its first) and waits for its token, up to 20 s. */
    private String startPushService() throws Exception {
        // This takes the first service start queued since the application started.
        startIntent = shadowOf(app).getNextStartedService();
        assertEquals(ACTION, startIntent.getAction());
        return fixture.start(startIntent, 20000);
    }

    /** What the page's jq.getMPCToken reaches through MessagePushManager. */
    private IMessagePushManager binder() {
        // This wraps the binder the service returns from onBind in the AIDL interface.
        return IMessagePushManager.Stub.asInterface(fixture.service().onBind(startIntent));
    }

    private long cachedMessages() {
        // The rows in t_message are counted, and try-with-resources closes the database.
        try (SQLiteDatabase db = new Mpc2Sqlite(app).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "t_message");
        }
    }

    /** A class's first use is slow in Robolectric: up to 20 s. */
    private static void waitFor(Callable<Boolean> check) {
        // The limit is twice Host.await's default of ten seconds.
        Host.await(check, 20000);
    }
}
