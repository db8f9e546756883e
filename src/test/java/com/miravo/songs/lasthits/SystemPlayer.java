/*
 * startTheService creates the service controller, takes the API from its binder, starts recording
 * broadcasts and only then sends START, so that START's broadcasts are recorded too. Robolectric
 * does not run started services by itself, so settle() stands in for the system: it takes each
 * pending started-service intent, delivers AudioCacheService intents to the one controller the
 * tests hold, and runs any other service in a fresh controller of its own. Tests call settle()
 * after each step that starts work, and only then check broadcasts, items or files.
 */
package com.miravo.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the system's part for the song cache under Robolectric: starts every service that was
 * started, lets its worker finish, and idles the main looper, until nothing more happens. The
 * service tests extend it: each starts with a started and bound AudioCacheService.
 */
abstract class SystemPlayer {
    static final String ACTION = "com.miravo.songs.lasthits.AudioCache.action.";
    static final String BROADCAST = "com.miravo.songs.lasthits.AudioCache.broadcast.";
    static final String EXTRA = "com.miravo.songs.lasthits.extra.";
    /**
     * Static, so start ids keep rising across all controllers and tests, and each start command
     * gets a fresh one.
     */
    private static int startId;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> controller;
    AudioCacheApi api;
    List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void startTheService() throws Exception {
        // The controller is only created here; the START intent sent below reaches it when
        // settle() picks it up.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
        broadcasts = recordBroadcasts();
        app.startService(action("START"));
        settle();
    }

    Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(ACTION + name);
    }

    void settle() throws Exception {
        settle(controller);
    }

    /** The actions of the service's broadcasts so far, but STATUS_CHANGE. */
    List<String> actions() {
        synchronized (broadcasts) {
            return broadcasts.stream().map(i -> i.getAction().substring(BROADCAST.length()))
                    .filter(a -> !a.equals("STATUS_CHANGE")).collect(Collectors.toList());
        }
    }

    /** Serves "bytes of PATH" as audio, as a page for .html, and 404 for a path with "missing". */
    static HttpServer serve() throws IOException {
        // Binds to port 0 so the system assigns a free port; the backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("bytes of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 response still carries the body, so the status code alone marks the failure.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Every local broadcast that AudioCacheService sends from now on. */
    static List<Intent> recordBroadcasts() {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "DOWNLOADING", "DOWNLOADED",
                "SAVED", "LOADED", "CANCELLED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        // IntentFilter.match fails when the intent has a category that the filter lacks, so the
        // default category lets intents carrying it through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper when settle() idles it, while tests read the list on
                // their own thread, hence the synchronized list.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs until the main looper and every started service are quiet, ten seconds at most. */
    static void settle(ServiceController<AudioCacheService> cache) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        // Ends after 200 ms without a new started-service intent, or after 10 s in all; for
        // example, an intent found at 50 ms resets quietSince, and the loop then ends near 250 ms
        // if nothing more comes.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 200) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                // The sleep gives the service's worker threads time to finish and start further
                // services.
                Thread.sleep(10);
                continue;
            }
            quietSince = System.currentTimeMillis();
            if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // AudioCacheService intents all go to the same controller, so the instance behind
                // api sees every command.
                cache.withIntent(next).startCommand(0, ++startId);
                continue;
            }
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> helper = Robolectric.buildService(type, next).create()
                    .startCommand(0, ++startId);
            // mServiceLooper is IntentService's worker looper; idling it runs the queued intent
            // before the helper is destroyed.
            shadowOf((Looper) ReflectionHelpers.getField(helper.get(), "mServiceLooper")).idle();
            helper.destroy();
        }
    }
}
