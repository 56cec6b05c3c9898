package app.logging;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Prints through android.util.Log and, while a logging service is bound, also forwards each record
 * to it. start and stop are reference counted: only the first start binds and only the last stop
 * unbinds.
 */
public final class RemoteLogger {
    // Static data.
    private static volatile LogListener listener;
    private static volatile Messenger messenger;
    private static volatile ServiceConnection connection;
    // Service state.
    private static volatile boolean connected;
    private static volatile String serviceAction;
    private static volatile String servicePackage;
    private static volatile String serviceClass;
    private static volatile PackageInfo packageInfo;
    // Number of active logging sessions.
    private static volatile int refCount;
    // Current logger sequence number.
    private static volatile int sequence;
    // Guards updates of the sequence number.
    private static final Object sequenceLock = new Object();

    private static PackageInfo loadPackageInfo(Context context) {
        try {
            // Cleared first so a failed lookup returns null rather than the previous value.
            packageInfo = null;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignore) {
        }
        return packageInfo;
    }

    /**
     * Service coordinates and package info are looked up only while not yet active. In verbose
     * mode a missing service still lets the count rise, so log() no longer
     * returns early. bindService with flags 0 does not create the service; onServiceConnected
     * fires only while it is running.
     */
    public synchronized static void start(Context context) {
        if (refCount > 0) {
            // Already active.
            refCount++;
            return;
        }

        // Get service action and check for it's availability.
        if (queryServiceInfo(context.getApplicationContext()) == null && !AppInfo.isVerbose()) {
            // Service not available, remote logging not possible.
            return;
        }

        // Get package info and check for it's availability.
        if (loadPackageInfo(context.getApplicationContext()) == null && !AppInfo.isVerbose()) {
            // Package info not available, remote logging not possible.
            return;
        }

        Log.d("LOG", "start: " + refCount);

        // Indicate usage. If this thread is the first one to use it we initialize the remote
        // logging process.
        if (refCount < 0) {
            // Reset it the reference counter.
            refCount = 0;
        }
        // Post-increment: the first caller sees 0 and goes on to bind; later callers only raise
        // the count.
        if (refCount++ > 0) {
            // Already active.
            return;
        }

        // If a log action is defined the we create the service.
        if (serviceAction != null && packageInfo != null) {
            // Create the remote service connection.
            connection = new ServiceConnection() {

                // messenger is set before connected, so a thread that reads connected as true also
                // sees the messenger.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Create the message broker to send messages to the service.
                    messenger = new Messenger(service);
                    // Indicate connected.
                    connected = true;
                    // Send remote connect message.
                    sendMessage(1, null);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Indicate not connected.
                    connected = false;
                }
            };
            // Bind service to conection.
            context.getApplicationContext().bindService(createIntent(), connection, 0);
        }
    }

    /**
     * Ignored when not started. Only the call that brings the count to zero sends the disconnect
     * message, unbinds and resets the sequence.
     */
    public synchronized static void stop(Context context) {
        // Check for stop.
        if (refCount < 1) {
            // Was not active.
            return;
        }
        if (--refCount > 0) {
            // Cannot stop it, some one is still using it.
            return;
        }
        // Disconnect remote server.
        if (connection != null) {

            // Check if connected.
            if (isConnected()) {
                // Send disconnect from remote server message.
                sendMessage(2, null);
            }

            // Unbind the remote service.
            context.getApplicationContext().unbindService(connection);

            // Reset connected.
            connected = false;

            // Kill the connection.
            connection = null;

            // reset sequence number.
            synchronized (sequenceLock) { sequence = 0; }
        }
    }

    /**
     * Every log method takes the next sequence number first, even when the record is then dropped
     * because no session is active.
     */
    public static void warn(String logClass, String message) {
        // Log warning message.
        log(LogLevel.WARNING, nextSequence(), logClass, message);
    }

    public static void setListener(LogListener listener) {
        RemoteLogger.listener = listener;
    }

    /**
     * All three fields are cleared first, so any failure leaves them null. The client is acquired
     * only to check that the provider exists and is released before querying. Columns 1 to 3 of
     * the first row give action, package and class; an empty result throws on getString, and that
     * is swallowed too.
     */
    private static String queryServiceInfo(Context context) {
        serviceAction = null;
        servicePackage = null;
        serviceClass = null;
        try {
            Uri providerUri = AppInfo.getProviderUri();
            ContentResolver resolver = context.getContentResolver();
            ContentProviderClient client = resolver.acquireContentProviderClient(providerUri);
            if (client != null) {
                client.release();
                Cursor cursor = resolver.query(providerUri, null, null, null, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        serviceAction = cursor.getString(1);
                        servicePackage = cursor.getString(2);
                        serviceClass = cursor.getString(3);
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return serviceAction;
    }

    private static boolean isConnected() {
        return connected;
    }

    private static int nextSequence() {
        synchronized (sequenceLock) {
            return ++sequence;
        }
    }

    public static void error(String logClass, Throwable throwable) {
        // Log error message.
        log(LogLevel.ERROR, nextSequence(), logClass, null, throwable);
    }

    public static void error(String logClass, String message) {
        // Log error message.
        log(LogLevel.ERROR, nextSequence(), logClass, message);
    }

    // Message codes: 1 = connected, 2 = disconnected, 3 = log record.
    private static void sendMessage(int what, Intent intent) {
        // The code goes both as Message.what and as the "what" extra of the intent in Message.obj.
        // A RemoteException drops the message silently.
        try {
            if (intent == null) {
                intent = createIntent();
            }
            intent.putExtra("what", what);
            Message message = Message.obtain(null, what, intent);
            messenger.send(message);
        } catch (RemoteException ignore) {
        }
    }

    public static void warn(String logClass, Throwable throwable) {
        // Log warning message.
        log(LogLevel.WARNING, nextSequence(), logClass, null, throwable);
    }

    /**
     * True in verbose mode even with no service, otherwise once service and package info were
     * found, whether or not it is bound yet.
     */
    public static boolean isActive() {
        return AppInfo.isVerbose() || (serviceAction != null && packageInfo != null);
    }

    public static void verbose(String logClass, String message) {
        // Log verbose message.
        log(LogLevel.VERBOSE, nextSequence(), logClass, message);
    }

    public static void info(String logClass, String message) {
        // Log info message.
        log(LogLevel.INFO, nextSequence(), logClass, message);
    }

    public static void info(String logClass, Throwable throwable) {
        // Log info exception.
        log(LogLevel.INFO, nextSequence(), logClass, null, throwable);
    }

    public static void verbose(String logClass, Throwable throwable) {
        // Log verbose exception.
        log(LogLevel.VERBOSE, nextSequence(), logClass, null, throwable);
    }

    public static void debug(String logClass, Throwable throwable) {
        // Log debug exception.
        log(LogLevel.DEBUG, nextSequence(), logClass, null, throwable);
    }

    public static void debug(String logClass, String message) {
        // Log debug message.
        log(LogLevel.DEBUG, nextSequence(), logClass, message);
    }

    private static void log(LogLevel level, int sequence, String logClass, String message) {
        log(level, sequence, logClass, message, null);
    }

    /**
     * The listener sees every record, even with no active session. Local printing and forwarding
     * need a refCount of at least 1.
     */
    private static void log(LogLevel level, int sequence, String logClass, String message, Throwable error) {
        // Check for log listener.
        if (listener != null) {
            // Inform listener.
            listener.onLog(level, logClass, message, error);
        }

        // check if we have to log.
        if (refCount < 1) {
            return;
        }

        // Use standard logging.
        String logTag = AppInfo.getLogTag();
        String threadName = Thread.currentThread().getName();
        // Local printing depends only on AppInfo.isEnabled; forwarding below depends only on the
        // connection.
        if (AppInfo.isEnabled()) {
            switch (level) {
                case ERROR:
                    Log.e(logTag, "[" + threadName + "] " + logClass + " " + message, error);
                    break;

                case WARNING:
                    Log.w(logTag, "[" + threadName + "] " + logClass + " " + message, error);
                    break;

                case INFO:
                    Log.i(logTag, "[" + threadName + "] " + logClass + " " + message, error);
                    break;

                case DEBUG:
                    Log.d(logTag, "[" + threadName + "] " + logClass + " " + message, error);
                    break;

                case VERBOSE:
                    Log.v(logTag, "[" + threadName + "] " + logClass + " " + message, error);
                    break;

                default:
                    break;
            }
        }

        // Check for remote server connected.
        if (isConnected()) {
            // If building or sending the record throws, it is printed locally at verbose level
            // with that exception instead.
            try {
                // Create service record object.
                Intent intent = createIntent();

                intent.putExtra("timestamp", System.currentTimeMillis());
                intent.putExtra("pid", android.os.Process.myPid());
                intent.putExtra("tname", threadName);
                intent.putExtra("tag", logTag);
                intent.putExtra("class", logClass);
                intent.putExtra("msg", message);
                intent.putExtra("tr", error);
                intent.putExtra("level", level.ordinal());
                intent.putExtra("index", sequence);
                // True when the record was not printed locally.
                intent.putExtra("log", !AppInfo.isEnabled());

                // Send log message.
                sendMessage(3, intent);
            } catch (Exception e) {
                // Log exception.
                Log.v(logTag, "[" + threadName + "] " + logClass + " " + message, e);
            }
        }
    }

    /**
     * Explicit component from the provider row, carrying this app's package info under "package".
     */
    private static Intent createIntent() {
        Intent intent = new Intent(serviceAction);
        intent.setClassName(servicePackage, serviceClass);
        intent.putExtra("package", packageInfo);
        return intent;
    }

    /**
     * The level is sent as its ordinal, so reordering these constants changes the values the
     * service receives.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public interface LogListener {
        void onLog(LogLevel level, String logClass, String message, Throwable error);
    }
}
