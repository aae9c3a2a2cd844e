package net.melvono.daigaku001;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part that the host, not the app, provides: what MediaPlayer knows of a media
 * source, the music on external storage (MediaStore's audio table), and the phone's device id.
 * Used by the tests, Launch and the SDK example.
 */
public final class Device {
    public static final String DEVICE_ID = "353918051234567";

    /** The device's music: _id, title and artist, one row each. */
    static final List<Object[]> tracks = new ArrayList<Object[]>();

    private Device() {}

    public static void setUp(Object[]... music) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tracks.clear();
        for (Object[] track : music) {
            tracks.add(track);
        }
        Robolectric.setupContentProvider(MusicStore.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** MediaStore's audio table on the device, sorted by title as asked. */
    public static class MusicStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> rows = new ArrayList<Object[]>(tracks);
            rows.sort((a, b) -> String.valueOf(a[1]).compareTo(String.valueOf(b[1])));
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "artist"}) {
                /** As a device's cursor from another process: once closed it can't be requeried. */
                @Override
                public boolean requery() {
                    if (isClosed()) {
                        throw new StaleDataException("Attempted to access a cursor after it has been closed.");
                    }
                    return super.requery();
                }
            };
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
