package net.melvono.daigaku001;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's own showDialog calls onPrepareDialog only when the dialog is
 * first created. As on a device, Android's own showDialog runs, which prepares the dialog on
 * every showing. Robolectric's own startManagingCursor keeps the cursor to itself; Android's own
 * manages it, so that a restart requeries it as on a device (robolectric.properties registers this
 * shadow).
 */
@Implements(Activity.class)
public class ActivityShadow extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void startManagingCursor(Cursor cursor) {
        reflector(ActivityReflector.class, realActivity).startManagingCursor(cursor);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void startManagingCursor(Cursor cursor);
    }
}
