package torvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.melvono.daigaku001.Device;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The ads SDK: the banner client, the splash screen and the mAds landing page. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity host;

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        Device.setUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> cids(BCAdsClientBanner ads, int count) {
        List<String> cids = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            cids.add(ads.getBanner().getCid());
        }
        return cids;
    }

    private String savedExposures(int partnerid) {
        return host.getSharedPreferences(partnerid + "_exposure", Context.MODE_PRIVATE).getString("exposures", null);
    }

    @Test
    public void bannersGoRoundRobinTextFirstAndExposuresAreSentOnTheTimer() throws Exception {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        Banner first = ads.getBanner();
        assertEquals("Read the sequel now", first.getItem());
        assertEquals(List.of("12", "13", "11", "12"), cids(ads, 4));

        BCAdsClientBanner images = new BCAdsClientBanner(2, 2, host);
        int fetched = StandInServer.received("apps.torvozo.net/showpng.php").size();
        Banner image = images.getBanner();
        assertEquals("21", image.getCid());
        assertEquals(160, ((Bitmap) image.getItem()).getWidth());
        assertEquals(List.of("22", "21"), cids(images, 2));
        List<String> pngs = StandInServer.received("apps.torvozo.net/showpng.php");
        assertEquals(fetched + 2, pngs.size());
        assertEquals("cid=22&imgsize=2", pngs.get(pngs.size() - 1));

        ads.saveExposures();
        String saved = savedExposures(1);
        assertFalse(saved.contains("11"));
        assertEquals(List.of("*11:2", "12:2", "13:1"), List.of(DataHelper.decrypt(saved, Device.DEVICE_ID).split(",")));

        new BCAdsClientBanner(1, 2, host);
        int sent = StandInServer.received("apps.torvozo.net/addexposures.php").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(sent, StandInServer.received("apps.torvozo.net/addexposures.php").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        List<String> exposures = StandInServer.received("apps.torvozo.net/addexposures.php");
        assertEquals(sent + 1, exposures.size());
        assertTrue(exposures.get(sent), exposures.get(sent).contains("&cidnum=*11:2,12:2,13:1&"));
        assertNull(savedExposures(1));
    }

    @Test
    public void twoSavesAddUp() throws Exception {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        cids(ads, 3);
        ads.saveExposures();
        ads = new BCAdsClientBanner(1, 2, host);
        cids(ads, 2);
        ads.saveExposures();
        assertEquals(List.of("*11:2", "12:2", "13:1"), List.of(DataHelper.decrypt(savedExposures(1), Device.DEVICE_ID).split(",")));
    }

    @Test
    public void aRefreshKeepsTheServersCount() {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Set<Banner> banners = new HashSet<Banner>();
        for (int i = 0; i < 6; i++) {
            banners.add(ads.getBanner());
        }
        assertEquals(3, banners.size());
    }

    @Test
    public void withoutTheAdServerThereIsNoBanner() {
        StandInServer.stop();
        try {
            assertNull(new BCAdsClientBanner(1, 2, host).getBanner());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void anAnswerOtherThan200IsAFailureThatKeepsTheExposures() {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        cids(ads, 2);
        ads.saveExposures();
        String saved = savedExposures(1);
        StandInServer.answerAds(503);
        try {
            assertNull(new BCAdsClientBanner(1, 2, host).getBanner());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(17));
        } finally {
            StandInServer.answerAds(200);
        }
        assertEquals(saved, savedExposures(1));
    }

    @Test
    public void exposuresOfAnotherDeviceAreNotReadBack() throws Exception {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        cids(ads, 2);
        ads.saveExposures();
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000862471854");
        ads = new BCAdsClientBanner(1, 2, host);
        ads.getBanner();
        ads.saveExposures();
        assertEquals("*11:1", DataHelper.decrypt(savedExposures(1), "990000862471854"));
    }

    /** Runs the splash screen until its fetch has been shown (the fetch runs in the background). */
    private SplashAds splash(int partnerid, boolean skip) throws Exception {
        BCAdsClientBanner.SplashAds(partnerid, host, BCAdsClientBanner.EXIT, skip);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SplashAds.class.getName(), intent.getComponent().getClassName());
        SplashAds splash = Robolectric.buildActivity(SplashAds.class, intent).setup().get();
        awaitFetch(splash);
        return splash;
    }

    /** Runs the main looper until the splash screen shows its ads or finishes. */
    private static void awaitFetch(SplashAds splash) throws InterruptedException {
        for (int i = 0; i < 500 && !splash.isFinishing() && shown(splash).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<ImageView> shown(Activity splash) {
        List<ImageView> images = new ArrayList<ImageView>();
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof android.widget.ScrollView) {
            ViewGroup layout = (ViewGroup) ((ViewGroup) content).getChildAt(0);
            for (int i = 0; i < layout.getChildCount(); i++) {
                images.add((ImageView) layout.getChildAt(i));
            }
        }
        return images;
    }

    @Test
    public void splashShowsTheAdAsksOnBackAndClosesAfterFiveSeconds() throws Exception {
        SplashAds splash = splash(1, false);
        List<ImageView> images = shown(splash);
        assertEquals(1, images.size());
        assertNotNull(((BitmapDrawable) images.get(0).getDrawable()).getBitmap());

        splash.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Visit the bookstore?", shadowOf(ask).getMessage().toString());
        assertFalse(splash.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.bookstore.example/store", shadowOf(splash).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theSplashImageIsFetchedBeforeTheMainThreadShowsIt() throws Exception {
        BCAdsClientBanner.SplashAds(1, host, BCAdsClientBanner.EXIT, false);
        int fetched = StandInServer.received("apps.torvozo.net/showpng.php").size();
        SplashAds splash = Robolectric.buildActivity(SplashAds.class, shadowOf(host).getNextStartedActivity()).create().get();
        // the banner's own image, then the splash image at url_show; the main looper does not run meanwhile
        for (int i = 0; i < 500 && StandInServer.received("apps.torvozo.net/showpng.php").size() < fetched + 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(fetched + 2, StandInServer.received("apps.torvozo.net/showpng.php").size());
        awaitFetch(splash);
        assertEquals(1, shown(splash).size());
    }

    @Test
    public void splashOfImageBannersAndTheSkip() throws Exception {
        SplashAds splash = splash(2, false);
        assertEquals(3, shown(splash).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());

        assertTrue(splash(2, true).isFinishing());
    }

    @Test
    public void splashOfAnUnknownPartnerFinishesAfterTheFetch() throws Exception {
        assertTrue(splash(9, false).isFinishing());
    }

    @Test
    public void threeSplashBannersStandOneUnderAnother() throws Exception {
        SplashAds splash = splash(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View top = splash.findViewById(2), middle = splash.findViewById(1), bottom = shown(splash).get(2);
        assertTrue(top.getTop() >= 0);
        assertTrue(top.getBottom() <= middle.getTop());
        assertTrue(middle.getBottom() <= bottom.getTop());
    }

    @Test
    public void eachSplashBannerOpensItsOwnAd() throws Exception {
        SplashAds splash = splash(2, false);
        splash.findViewById(2).performClick();
        String link = shadowOf(splash).getNextStartedActivity().getDataString();
        assertTrue(link, link.contains("&cid=22&"));
    }

    private static Button button(Activity page, String label) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void mAdsClickOpensTheLandingPageAndItsActions() {
        BCAdsClientBanner ads = new BCAdsClientBanner(1, 2, host);
        ads.getBanner();
        ads.clickAd();
        Intent link = shadowOf(host).getNextStartedActivity();
        assertTrue(link.getDataString(), link.getDataString().startsWith(
                "http://click.torvozo.net/click.php?partnerid=1&cid=11&cntr=1001&duid=" + Device.DEVICE_ID + "&browser=app_android&ts="));

        ads.getBanner();
        ads.getBanner();
        int clicks = StandInServer.received("apps.torvozo.net/click.php").size();
        ads.clickAd();
        List<String> registered = StandInServer.received("apps.torvozo.net/click.php");
        assertEquals(clicks + 1, registered.size());
        assertTrue(registered.get(clicks).startsWith("partnerid=1&cid=13&clientid="));
        Intent landing = shadowOf(host).getNextStartedActivity();
        assertEquals(mAdsLandingPage.class.getName(), landing.getComponent().getClassName());
        assertEquals("Spring sale", landing.getStringExtra("mtitle"));
        assertEquals("All photo books 20% off", landing.getStringExtra("mmsg"));

        mAdsLandingPage page = Robolectric.buildActivity(mAdsLandingPage.class, landing).setup().get();
        button(page, "Visit site").performClick();
        assertEquals("http://www.bookstore.example/sale", shadowOf(page).getNextStartedActivity().getDataString());
        button(page, "Call").performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());
        button(page, "Send SMS").performClick();
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals("smsto:0312345678", sms.getDataString());
        assertEquals("SALE", sms.getStringExtra("sms_body"));
        button(page, "Play media").performClick();
        Intent media = shadowOf(page).getNextStartedActivity();
        assertEquals("http://www.bookstore.example/sale.mp4", media.getDataString());
        assertEquals("video/mp4", media.getType());
    }
}
