// Stand-in for the support library's LocalBroadcastManager, which no reachable registry serves:
// one per application, it delivers each intent on the main thread to every registered receiver
// whose IntentFilter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            // A receiver keeps only its last filter here, while the support library's manager
            // stores every filter registered for the same receiver.
            receivers.put(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Map.Entry<BroadcastReceiver, IntentFilter>> targets;
                synchronized (receivers) {
                    targets = new ArrayList<>(receivers.entrySet());
                }
                for (Map.Entry<BroadcastReceiver, IntentFilter> target : targets) {
                    if (target.getValue().match(appContext.getContentResolver(), intent, false,
                            "LocalBroadcastManager") >= 0) {
                        target.getKey().onReceive(appContext, intent);
                    }
                }
            }
        });
        // Always true in this stub, whereas the support library returns false when no registered
        // filter matches the intent.
        return true;
    }
}
