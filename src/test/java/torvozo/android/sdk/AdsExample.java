package torvozo.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.melvono.daigaku001.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.StandInServer;

/**
 * The SDK's example (`mvn -q test -Dtest=AdsExample`): a banner client against the stand-in ad
 * server, a few banners, a click, the exposures saved and sent by the exposure timer.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    @Test
    public void example() {
        StandInServer.start();
        Device.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, activity);
        for (int i = 0; i < 4; i++) {
            Banner banner = ads.getBanner();
            System.out.println("banner " + banner.getCid() + ": " + banner.getItem());
        }
        ads.clickAd();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("click on banner 11 opens " + opened.getDataString());
        ads.saveExposures();
        System.out.println("exposures saved (encrypted): "
                + activity.getSharedPreferences("1_exposure", 0).getString("exposures", null));

        new BCAdsClientBanner(1, 2, activity);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(17));
        for (String sent : StandInServer.received("apps.torvozo.net/addexposures.php")) {
            System.out.println("exposures sent to apps.torvozo.net/addexposures.php?" + sent);
        }
    }
}
