/*
 * Keeps every service instance in static maps keyed by class name, so the instance a test reads
 * through service is the one that startService, bindService and stopSelf act on. Starting and
 * binding both go through obtain, which creates the controller on first use. stopService, stopSelf
 * and unbindService remove the controller and call destroy after the lock is released. All map
 * access is synchronized on the class. The maps are static, so they outlive a test until reset
 * clears them.
 */
package com.peldano.twice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app's own services under Robolectric, which on its own only
 * records started and bound services: one instance of each service, created on its first start
 * or bind, started commands and bindings delivered on the main thread, and a service that was
 * only bound destroyed when its last client unbinds. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {

    /**
     * Class name to controller of its one live instance; an entry exists from the first start or
     * bind until the service is destroyed.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
        new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Each bound connection to the class name it is bound to; a service stays alive while any
     * value here names it.
     */
    private static final Map<ServiceConnection, String> connections =
        new HashMap<ServiceConnection, String>();
    /**
     * Class names started and not stopped since; unbindService destroys a service only when its
     * name is absent here.
     */
    private static final Set<String> started = new HashSet<String>();
    /**
     * Latest start id for each class name; stopSelf with an id acts only when it equals this.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    /**
     * One counter shared by all services, so starting A, B, then A gives ids 1, 2 and 3, and A's
     * latest id is 3.
     */
    private static int lastStartId;

    /**
     * Ends every service, as the end of the app's process does.
     */
    public static void reset() {
        final ServiceController<?>[] running;
        synchronized (HostContextShadow.class) {
            // The maps are emptied under the lock and destroy runs after it, so any unbind or stop
            // a service makes while being destroyed finds no entry to act on.
            running = services.values().toArray(new ServiceController<?>[0]);
            services.clear();
            connections.clear();
            started.clear();
            lastStartIds.clear();
            lastStartId = 0;
        }
        for (final ServiceController<?> controller : running) {
            controller.destroy();
        }
    }

    /**
     * The running instance of a service, or null.
     */
    public static synchronized <T extends Service> T service(final Class<T> serviceClass) {
        // Looked up by the class's exact name, the same key obtain stores under.
        final ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return (controller != null ? serviceClass.cast(controller.get()) : null);
    }

    private static synchronized ServiceController<? extends Service> obtain(final Intent intent) {
        // The intent must name a component explicitly, since getComponent() is dereferenced.
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create runs onCreate only here, the first time a service is needed; later starts
                // and binds reuse the instance.
                controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (final ClassNotFoundException e) {
                // A class name that cannot be loaded becomes IllegalArgumentException carrying
                // that name.
                throw new IllegalArgumentException(name, e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    private static void onMainThread(final Runnable runnable) {
        // Posting to the main looper makes delivery asynchronous: the caller returns first, and
        // the work runs when the main looper is next run.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent service) {
        // Copied so later changes the caller makes to its own intent don't reach the delivered
        // command.
        final Intent intent = new Intent(service);
        onMainThread(new Runnable() {

            @Override
            public void run() {
                final ServiceController<? extends Service> controller = obtain(intent);
                final int startId;
                synchronized (HostContextShadow.class) {
                    // The start is recorded and its id taken before onStartCommand runs, so a
                    // stopSelf(startId) made during the command compares against this id.
                    started.add(intent.getComponent().getClassName());
                    startId = ++lastStartId;
                    lastStartIds.put(intent.getComponent().getClassName(), startId);
                }
                // Flags are always 0.
                controller.withIntent(intent).startCommand(0, startId);
            }
        });
        // Returns at once, before the service necessarily exists.
        return service.getComponent();
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(final Intent service) {
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(final Intent service) {
        final ServiceController<? extends Service> controller;
        synchronized (HostContextShadow.class) {
            final String name = service.getComponent().getClassName();
            // Removes and destroys even with clients still bound, unlike stopSelf; the result
            // tells whether a running instance was found.
            controller = services.remove(name);
            started.remove(name);
        }
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    /**
     * A service stops itself: with the id of its latest start, or with none, it is no longer
     * started, and ends once no client is bound to it.
     */
    static void stopSelf(final Service service, final int startId) {
        final String name = service.getClass().getName();
        onMainThread(new Runnable() {

            @Override
            public void run() {
                ServiceController<? extends Service> destroyed = null;
                synchronized (HostContextShadow.class) {
                    final ServiceController<? extends Service> controller = services.get(name);
                    // Skipped when the service is gone, when this instance has been replaced, or
                    // when startId is not the latest; -1 comes from stopSelf() with no id and
                    // passes the id check. For example, starts with ids 4 and 5 followed by
                    // stopSelf(4) leave the service started.
                    if ((controller == null) || (controller.get() != service)
                        || ((startId != -1) && (lastStartIds.get(name) != startId))) {
                        return;
                    }
                    started.remove(name);
                    // While a client is bound only started is cleared; the last unbind then
                    // destroys it.
                    if (!connections.containsValue(name)) {
                        destroyed = services.remove(name);
                    }
                }
                if (destroyed != null) {
                    destroyed.destroy();
                }
            }
        });
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent service, final ServiceConnection connection,
        final int flags) {
        final Intent intent = new Intent(service);
        synchronized (HostContextShadow.class) {
            // Recorded before the post, so an unbindService that runs first removes the entry and
            // the check below skips connecting.
            connections.put(connection, intent.getComponent().getClassName());
        }
        onMainThread(new Runnable() {

            @Override
            public void run() {
                // a binding undone before it connected never connects
                synchronized (HostContextShadow.class) {
                    if (!connections.containsKey(connection)) {
                        return;
                    }
                }
                // onBind is called for each binding with that binding's own intent, and obtain
                // creates the service first if needed.
                final IBinder binder = obtain(intent).get().onBind(intent);
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        ServiceController<? extends Service> destroyed = null;
        synchronized (HostContextShadow.class) {
            final String name = connections.remove(connection);
            // Destroyed only when this was the last connection to the service and it isn't
            // started; an unknown connection changes nothing.
            if ((name != null) && !connections.containsValue(name) && !started.contains(name)) {
                destroyed = services.remove(name);
            }
        }
        if (destroyed != null) {
            destroyed.destroy();
        }
    }
}
