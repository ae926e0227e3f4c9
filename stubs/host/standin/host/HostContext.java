// Stand-in for Android's system services behind android.app.ContextImpl (a Robolectric shadow):
// the service manager (ActivityManagerService's ActiveServices), which runs the app's own services
// instead of only recording the intents, the sticky battery broadcast every device holds, and the
// install-time permissions the package installer grants.
package standin.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Starts, binds, unbinds and stops the services declared in the app's manifest as a device does:
 * startService/startForegroundService create the service once (onCreate) and call onStartCommand;
 * bindService creates it when BIND_AUTO_CREATE is given, calls onBind once and hands the binder
 * to onServiceConnected (onNullBinding for a null binder); the last unbindService calls onUnbind;
 * a service that is neither started nor bound with BIND_AUTO_CREATE is destroyed. Each lifecycle
 * call is posted to the main looper, so {@code shadowOf(Looper.getMainLooper()).idle()} runs it.
 * Started intents are still recorded ({@code shadowOf(app).getNextStartedService()}); bindings of
 * the app's own services are not recorded as Robolectric's bound connections. Other services keep
 * Robolectric's behaviour. {@link #getService(Class)} returns a live service.
 * <p>
 * A device's sticky ACTION_BATTERY_CHANGED (full, plugged in) is there for the first receiver that
 * asks for it, unless the test sent its own.
 * <p>
 * As Android does at install, the app holds the permissions its manifest asks for whose protection
 * level in the framework's manifest is normal (INTERNET, ACCESS_NETWORK_STATE, ...) before any
 * permission is checked; the runtime ones wait for the user's grant.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {

    /** One service of the app: its state from the requests, and the instance while it lives. */
    private static final class Record {
        final ComponentName name;
        Intent intent;
        ServiceController<? extends Service> controller;
        Service service;
        boolean started;
        int lastStartId;
        IBinder binder;
        boolean hasBinder;
        boolean rebind;
        final Map<ServiceConnection, Integer> connections = new LinkedHashMap<>();
        final Set<ServiceConnection> connected = new HashSet<>();

        Record(ComponentName name) {
            this.name = name;
        }
    }

    private static final Map<ComponentName, Record> records = new HashMap<>();
    /** The application of the test that owns the records; a new test starts with none. */
    private static Application owner;
    /** The application of the test that has the battery broadcast. */
    private static Application batteryOwner;
    /** The application of the test that holds its install-time permissions. */
    private static Application installed;

    /** The live instance of a service of the app, or null while it is not created. */
    public static synchronized <T extends Service> T getService(Class<T> serviceClass) {
        for (Record record : records().values()) {
            if (serviceClass.isInstance(record.service)) {
                return serviceClass.cast(record.service);
            }
        }
        return null;
    }

    @RealObject
    private Context realContext;
    /** An activity's receivers, each by the receiver that hands it the activity. */
    private static final Map<BroadcastReceiver, BroadcastReceiver> activityReceivers = new HashMap<>();

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver registered = activityReceivers.remove(receiver);
        super.unregisterReceiver(registered != null ? registered : receiver);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, null, null, 0);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, null, null, flags);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
            Handler scheduler) {
        return registerReceiver(receiver, filter, permission, scheduler, 0);
    }

    /**
     * As on a device, an activity's receiver gets that activity in onReceive (Robolectric hands it
     * the sender's context).
     */
    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
            Handler scheduler, int flags) {
        batterySticky(filter);
        final Context outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
        final BroadcastReceiver registered = receiver;
        if (receiver != null && outer instanceof Activity) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    registered.setPendingResult(getPendingResult());
                    registered.onReceive(outer, intent);
                }
            };
            activityReceivers.put(registered, receiver);
        }
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(
                        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                "registerReceiver", ClassParameter.from(BroadcastReceiver.class, receiver),
                ClassParameter.from(IntentFilter.class, filter), ClassParameter.from(String.class, permission),
                ClassParameter.from(Handler.class, scheduler), ClassParameter.from(int.class, flags),
                ClassParameter.from(Context.class, outer));
    }

    /** Sends the device's battery state as a sticky broadcast once per test, unless one is there. */
    @SuppressWarnings("deprecation")
    private void batterySticky(IntentFilter filter) {
        Application app = RuntimeEnvironment.getApplication();
        synchronized (HostContext.class) {
            if (batteryOwner == app || !filter.hasAction(Intent.ACTION_BATTERY_CHANGED)) {
                return;
            }
            batteryOwner = app;
            // Sent under the lock, so another thread's first battery query never finds the owner
            // set and the broadcast not yet there.
            if (super.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null, 0) == null) {
                // These values are fixed: level 100 of 100, 4200 mV and a temperature of 300
                // tenths of a degree (30.0 °C). A device reports its own battery state and sends
                // the sticky intent again whenever that state changes.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_PRESENT, true)
                        .putExtra(BatteryManager.EXTRA_LEVEL, 100)
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
            }
        }
    }

    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        // Null while Robolectric creates the application, before any of the app's code runs.
        Application app = RuntimeEnvironment.application;
        synchronized (HostContext.class) {
            if (app != null && installed != app) {
                installed = app;
                // Permissions are granted at each test's first permission check rather than at
                // install, and only the framework's normal ones are given. Android also grants a
                // signature permission when the app is signed with the same certificate as the
                // package that declares it.
                grantInstallTimePermissions(app);
            }
        }
        return super.checkPermission(permission, pid, uid);
    }

    /** Grants the requested permissions that the framework declares with the normal protection level. */
    private static void grantInstallTimePermissions(Application app) {
        String android = "http://schemas.android.com/apk/res/android";
        Set<String> normal = new HashSet<>();
        try (XmlResourceParser framework = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int type; (type = framework.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type == XmlPullParser.START_TAG && "permission".equals(framework.getName())
                        && (framework.getAttributeIntValue(android, "protectionLevel", 0)
                        & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    normal.add(framework.getAttributeValue(android, "name"));
                }
            }
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requested != null ? requested : new String[0]) {
                if (normal.contains(permission)) {
                    Shadows.shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (IOException | XmlPullParserException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the permissions to grant at install", e);
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Robolectric records the intent; startForegroundService comes here too.
        ComponentName recorded = super.startService(intent);
        // No deadline is kept for calling startForeground after startForegroundService. Android
        // stops the app when a service started that way does not call startForeground soon enough.
        final Intent copy = new Intent(intent);
        final Record record;
        synchronized (HostContext.class) {
            record = record(copy);
            if (record == null) {
                return recorded;
            }
            record.started = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (ensureCreated(record, copy)) {
                    int startId;
                    synchronized (HostContext.class) {
                        startId = ++record.lastStartId;
                    }
                    // The return value of onStartCommand (START_STICKY and the like) is ignored,
                    // because nothing here restarts a killed service as Android does.
                    record.service.onStartCommand(copy, 0, startId);
                }
            }
        });
        return record.name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean recorded = super.stopService(intent);
        ComponentName name = resolve(intent);
        if (name == null) {
            return recorded;
        }
        final Record record;
        synchronized (HostContext.class) {
            record = records().get(name);
            if (record == null || !record.started) {
                return false;
            }
            record.started = false;
        }
        postDestroyIfUnused(record);
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        validateServiceIntent(intent);
        final Intent copy = new Intent(intent);
        final Record record;
        synchronized (HostContext.class) {
            record = record(copy);
            if (record == null) {
                return super.bindService(intent, connection, flags);
            }
            record.connections.put(connection, flags);
        }
        final boolean create = (flags & Context.BIND_AUTO_CREATE) != 0;
        post(new Runnable() {
            @Override
            public void run() {
                // Without BIND_AUTO_CREATE the binding waits until someone creates the service.
                if (record.service != null || (create && ensureCreated(record, copy))) {
                    connect(record, connection, copy);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Record found = null;
        synchronized (HostContext.class) {
            for (Record record : records().values()) {
                if (record.connections.remove(connection) != null) {
                    record.connected.remove(connection);
                    found = record;
                    break;
                }
            }
        }
        if (found == null) {
            super.unbindService(connection);
            return;
        }
        final Record record = found;
        post(new Runnable() {
            @Override
            public void run() {
                boolean last;
                synchronized (HostContext.class) {
                    last = record.connections.isEmpty();
                }
                if (last && record.service != null && record.hasBinder) {
                    // onUnbind gets the intent the service was created with, whereas Android
                    // passes the intent of the binding being released.
                    record.rebind = record.service.onUnbind(record.intent);
                }
                destroyIfUnused(record);
            }
        });
    }

    /**
     * Service.stopSelf(startId) (startId < 0 for stopSelf()): stops the service when startId is
     * its last start, and returns whether it did.
     */
    static boolean stopSelf(Service service, int startId) {
        Record found = null;
        synchronized (HostContext.class) {
            for (Record record : records().values()) {
                if (record.service == service) {
                    found = record;
                }
            }
            if (found == null || (startId >= 0 && startId != found.lastStartId)) {
                return false;
            }
            found.started = false;
        }
        postDestroyIfUnused(found);
        return true;
    }

    /** Creates the service once (onCreate, and the bindings that were waiting for it). */
    private static boolean ensureCreated(Record record, Intent intent) {
        if (record.service != null) {
            return true;
        }
        synchronized (HostContext.class) {
            if (records().get(record.name) != record) {
                return false;
            }
        }
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(record.name.getClassName(), true,
                    RuntimeEnvironment.getApplication().getClassLoader()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service class " + record.name, e);
        }
        record.intent = intent;
        record.controller = Robolectric.buildService(serviceClass, intent);
        record.service = record.controller.get();
        record.controller.create();
        Map<ServiceConnection, Integer> waiting;
        synchronized (HostContext.class) {
            waiting = new LinkedHashMap<>(record.connections);
        }
        for (ServiceConnection connection : waiting.keySet()) {
            connect(record, connection, intent);
        }
        return true;
    }

    /** onBind for the first client (onRebind after onUnbind asked for it), then the callback. */
    private static void connect(Record record, ServiceConnection connection, Intent intent) {
        synchronized (HostContext.class) {
            if (!record.connections.containsKey(connection) || !record.connected.add(connection)) {
                return;
            }
        }
        // Only one binder is kept per service. Android calls onBind once for each distinct intent
        // (compared with Intent.filterEquals), so here a binding with another intent gets the
        // binder that the first intent produced.
        if (!record.hasBinder) {
            record.binder = record.service.onBind(intent);
            record.hasBinder = true;
        } else if (record.rebind) {
            record.rebind = false;
            record.service.onRebind(intent);
        }
        if (record.binder != null) {
            connection.onServiceConnected(record.name, record.binder);
        } else {
            connection.onNullBinding(record.name);
        }
    }

    private static void postDestroyIfUnused(final Record record) {
        post(new Runnable() {
            @Override
            public void run() {
                destroyIfUnused(record);
            }
        });
    }

    /** onDestroy when the service is neither started nor bound with BIND_AUTO_CREATE. */
    private static void destroyIfUnused(Record record) {
        synchronized (HostContext.class) {
            if (record.service == null || record.started || records().get(record.name) != record) {
                return;
            }
            for (int flags : record.connections.values()) {
                if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                    return;
                }
            }
            records().remove(record.name);
        }
        record.controller.destroy();
    }

    /** The record of the app service the intent names, made if needed; null for other services. */
    private static Record record(Intent intent) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return null;
        }
        Record record = records().get(name);
        if (record == null) {
            record = new Record(name);
            records().put(name, record);
        }
        return record;
    }

    private static ComponentName resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null
                || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Map<ComponentName, Record> records() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            records.clear();
        }
        return records;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
