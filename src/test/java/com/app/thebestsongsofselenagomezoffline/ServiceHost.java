package com.app.thebestsongsofselenagomezoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for the app's services under Robolectric, which only records startService and
 * startForegroundService: one instance per service class, created on its first start, each start
 * delivered through onStartCommand, and the worker threads, AsyncTasks and main looper run until
 * nothing is left to do.
 */
final class ServiceHost {

    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * AsyncTasks that were handed to the pool and have not yet finished, their result posted.
     */
    private final AtomicInteger asyncTasks = new AtomicInteger();
    private int startId;

    /**
     * Records the local broadcasts with the given actions, as the app's screens receive them.
     */
    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Delivers the intent to its service, creating the service first if it is not running.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /**
     * Runs until the main looper is idle, no service start is waiting and no background work is
     * left, starting each service that the app's code started.
     */
    void settle() {
        Application application = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 2000; round++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(application).getNextStartedService();
            if (next != null) {
                try {
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (asyncTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new IllegalStateException("the services did not settle");
    }

    /**
     * The recorded broadcasts, in order.
     */
    List<Intent> broadcasts() {
        return broadcasts;
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        ShadowLooper.idleMainLooper();
    }
}
