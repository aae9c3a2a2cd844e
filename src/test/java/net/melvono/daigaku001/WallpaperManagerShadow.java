package net.melvono.daigaku001;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's part: the device's wallpaper. Robolectric 4.18.1's own WallpaperManager shadow needs
 * a class that SDK 35 lacks, so this one (registered in robolectric.properties) keeps the bitmap
 * that is set, as the wallpaper service would.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    static Bitmap wallpaper;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = fullImage;
        return 1;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
