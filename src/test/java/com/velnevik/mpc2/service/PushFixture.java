package com.velnevik.mpc2.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velnevik.mpc2.core.impl.Mpc2Client;
import com.velnevik.mpc2.ext.Keeper;
import com.velnevik.mpc2.ext.NotifyIndicationPush;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.PushServer;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the push tests share: the stand-in push server of stubs/ on port 8004, MessagePushService
 * started as the app asks, pushes through the server's admin port and the notifications they show.
 */
public final class PushFixture {
    public static final String PKG = "com.velnevik.lightapp.evergrande";
    /** The action LightApplication starts MessagePushService with. */
    public static final String ACTION = "com.velnevik.intent.service.mpc2.MESSAGE_PUSH_SERVICE." + PKG;

    /** The stand-in server; a test may close it and start another, which {@link #close()} then closes. */
    public PushServer server;
    private ServiceController<MessagePushService> service;

    /** Starts the server and forgets the message cache's database, which a static keeps from an earlier test. */
    public PushFixture() throws Exception {
        server = new PushServer(8004, 0);
        Field db = Mpc2MessageCache.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
    }

    /** Stops the push client and the service, and closes the server. */
    public void close() throws Exception {
        Mpc2Client.forDefault().createMpc2ExtClient(Keeper.class).stop();
        if (service != null) {
            service.destroy();
        }
        Mpc2Client.forDefault().shutdown();
        server.close();
    }

    /** Creates MessagePushService and starts it with the given intent. */
    public void launch(Intent start) {
        service = Robolectric.buildService(MessagePushService.class, start).create().startCommand(0, 1);
    }

    /**
     * Launches MessagePushService with the given intent and waits, up to the given milliseconds, for its
     * device token and its push listener, which the service sets up only after registering; returns the token.
     */
    public String start(Intent start, long millis) {
        launch(start);
        Host.await(() -> deviceToken() != null && Mpc2Client.forDefault()
                .createMpc2ExtClient(NotifyIndicationPush.class).getListeners().length > 0, millis);
        return deviceToken();
    }

    /** The service that {@link #launch} started. */
    public MessagePushService service() {
        return service.get();
    }

    /** Has the server push the content to the device with the token, for PKG and user1; returns the push's sequence. */
    public String push(String token, String content) throws Exception {
        String answer = admin("PUSH " + token + " " + PKG + " user1 " + content);
        assertTrue(answer, answer.startsWith("OK "));
        return answer.substring(3);
    }

    /** The server's answer to a line on its admin port. */
    public String admin(String line) throws Exception {
        return PushServer.command(server.adminPort(), line);
    }

    public static String deviceToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mpc2", Context.MODE_PRIVATE).getString("deviceToken", null);
    }

    public static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
