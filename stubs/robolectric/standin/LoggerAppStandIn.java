package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the separate logger app that app.logging.RemoteLogger looks for: its content
 * provider at the authority AppInfo names ("logger.provider.example"), whose one row gives the
 * logging service's action, package and class in columns 1 to 3, and that service, which keeps the
 * records it is sent (Message.obj, an Intent with "what" 1 = connect, 2 = disconnect, 3 = record).
 * Nothing registers it by itself: a test (or the start example, on request) calls install.
 */
public class LoggerAppStandIn extends ContentProvider {
    public static final String AUTHORITY = "logger.provider.example";
    public static final String ACTION = "standin.logger.LOG";
    public static final ComponentName SERVICE = new ComponentName("standin.logger", "standin.logger.LogService");

    /**
     * The messages the service has received, in order.
     */
    public static final List<Intent> received = new ArrayList<>();

    /**
     * Registers the provider, and the service for binding, in this application.
     */
    public static void install(Application app) {
        received.clear();
        Robolectric.buildContentProvider(LoggerAppStandIn.class).create(AUTHORITY);
        LogService service = Robolectric.buildService(LogService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(null));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "action", "package", "class"});
        cursor.addRow(new Object[] {1, ACTION, SERVICE.getPackageName(), SERVICE.getClassName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The logging service: keeps each message's Intent.
     */
    public static class LogService extends Service {
        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                received.add((Intent) message.obj);
            }
        });

        @Override
        public IBinder onBind(Intent intent) {
            return messenger.getBinder();
        }
    }
}
