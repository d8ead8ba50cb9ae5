package com.music.tulsikumarsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Acts as the Android system for the app under Robolectric: delivers each started intent to its
 * service (one instance per class; an IntentService is destroyed once its work is done), hands
 * bindService the binder that the real service returns, and runs AsyncTasks in turn.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Intent lastStarted;
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private final Set<Class<?>> started = new HashSet<>();

    Host()
    {
        // A test is a new process: no broadcast receiver or cache map of an earlier one is left.
        try
        {
            final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            final Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindOnly.add(new Intent.FilterComparison(bindable(AudioService.class, "com.music.tulsikumarsongs.audio.action.START")));
        bindable(AudioService.class, "com.music.tulsikumarsongs.audio.action.PLAY");
        bindOnly.add(new Intent.FilterComparison(bindable(AudioCacheService.class, null)));
    }

    private Intent bindable(Class<? extends Service> type, String action)
    {
        final Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));

        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);

        if ( controller == null )
        {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }

        return (T) controller.get();
    }

    /**
     * The stand-in media server of the README (stubs/media/ from the project root on port 8000),
     * in this process unless one already runs.
     */
    static void serveMedia()
    {
        try
        {
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            server.createContext("/", exchange -> {
                final File file = new File("." + exchange.getRequestURI().getPath());
                final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".wav") ? "audio/x-wav" : "text/html");
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        catch (IOException alreadyServed)
        {
        }
    }

    /**
     * Launches the manifest's launcher activity and lets everything it starts run.
     */
    ActivityController<Audio480854> launch()
    {
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final ActivityController<Audio480854> controller = Robolectric.buildActivity(Audio480854.class, intent).setup();
        settle();

        return controller;
    }

    /**
     * The user leaves the screen: it stops, and each service that was only bound loses its last
     * client and is destroyed, as Android does.
     */
    void leave(ActivityController<Audio480854> controller)
    {
        controller.pause().stop();

        for ( Class<?> type : new ArrayList<>(services.keySet()) )
        {
            if ( !started.contains(type) ) services.remove(type).destroy();
        }
    }

    /**
     * Runs the main looper and delivers started services until nothing is left to do. Each round
     * hands every waiting intent to its service's onStartCommand first, then lets the
     * IntentServices' workers run, as Android's main thread and worker threads would.
     */
    void settle()
    {
        final ShadowApplication shadow = shadowOf(app);

        for ( int round = 0; round < 50; round++ )
        {
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent;
            boolean delivered = false;

            while ( (intent = shadow.getNextStartedService()) != null )
            {
                // Robolectric records each bindService as a start too: onStart's binds are not
                // starts, and playTrack binds the PLAY intent it has just started.
                if ( intent != lastStarted && !bindOnly.contains(new Intent.FilterComparison(intent)) )
                {
                    deliver(intent);
                    delivered = true;
                }

                lastStarted = intent;
            }

            for ( Class<?> type : new ArrayList<>(services.keySet()) )
            {
                if ( services.get(type).get() instanceof IntentService )
                {
                    shadowOf(workerLooper(services.get(type).get())).idle();
                    services.remove(type).destroy();
                }
            }

            if ( !delivered ) return;
        }
    }

    private static Looper workerLooper(Service service)
    {
        try
        {
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);

            return (Looper) looper.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent)
    {
        try
        {
            final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());

            if ( !services.containsKey(type) && IntentService.class.isAssignableFrom(type) )
            {
                shadowOf(workerLooper(service(type))).pause();
            }

            service(type);
            started.add(type);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }
}
