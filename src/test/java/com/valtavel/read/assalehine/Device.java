package com.valtavel.read.assalehine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the device's part under Robolectric, for the tests and the launcher alike: hands each
 * started service intent to the real service, registers the bound services' binders, gives the
 * MediaPlayer shadow media info, mounts external storage and runs the main looper until the app
 * is quiet. The app never knows it is here.
 */
public final class Device {
    /** Length of every clip the MediaPlayer shadow plays, in milliseconds. */
    public static final int TRACK_MILLIS = 3000;

    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final AtomicInteger tasksInFlight = new AtomicInteger();
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static int startId;

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        running.clear();
        // Each test is a new app process: the broadcast manager starts without the receivers
        // that earlier tests' activities left behind.
        try {
            final java.lang.reflect.Field instance =
                    android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run on real threads; counting them lets pump() wait for their results.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasksInFlight.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasksInFlight.decrementAndGet();
                }
            });
        });
        // The binders answer the intents that the app binds with.
        bindable(AudioService.class, "com.valtavel.read.assalehine.audio.action.START");
        bindable(AudioService.class, "com.valtavel.read.assalehine.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.valtavel.read.assalehine.AudioCache.action.START");
    }

    private static void bindable(final Class<? extends Service> cls, final String action) {
        final Intent intent = new Intent(action, null, app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), cls), service(cls).onBind(intent));
    }

    /** The running instance of a (non-intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(final Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(app(), cls)).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /** Runs the started services, the background tasks and the main looper until all is quiet. */
    public static void pump() {
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 3; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.idleMainLooper();
                busy = true;
            }
            if (tasksInFlight.get() > 0) {
                busy = true;
                sleep(10);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Lets the device's clock run on, as time passes while a track plays. */
    public static void idleFor(final long millis) {
        for (long left = millis; left > 0; left -= 100) {
            ShadowLooper.idleMainLooper(Math.min(100, left), java.util.concurrent.TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /** Starts the app as a launcher does, from the manifest's MAIN/LAUNCHER intent. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        final Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        final Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent).setup();
        pump();
        return controller;
    }

    private static void deliver(final Intent intent) {
        try {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // A fresh instance per intent, handled on this thread as its worker would.
                final Service service =
                        Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    service.onStartCommand(intent, 0, ++startId);
                } else {
                    final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                service.onDestroy();
            } else {
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
