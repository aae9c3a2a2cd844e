/*
 * Tests sharing from the reader's share menu and the account rows in settings, with StandInServer
 * started once for the class. Twitter sign-in runs TwitterActivity, whose page finishLoading
 * fetches and hands back through the activity's JavaScript interface. The PIN and access token
 * that result are kept in "share_pref". Once a token is saved, later shares post without starting
 * any screen. Facebook signs in with no extra screen. Results reach the reader or settings through
 * onActivityResult called by the test, and outcomes are read from the latest alert dialog's
 * message.
 */
package net.melvono.daigaku001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** Sharing on Twitter and Facebook, and the accounts in settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private PhotoActivity reader;

    @BeforeClass
    public static void server() {
        // Started before any reader is built, since sign-in and posting go over the network to it.
        StandInServer.start();
    }

    @Before
    public void setUp() {
        Device.setUp();
        reader = Robolectric.buildActivity(PhotoActivity.class).setup().get();
    }

    private SharedPreferences sharePref() {
        // Sign-in state lives here and persists within a test, so a token saved by one share is
        // seen by the next share.
        return reader.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
    }

    private void share(int which) {
        // Menu item 2 opens the share chooser. In these tests item 1 is Twitter and item 2 is
        // Facebook.
        ReaderTest.menu(reader, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private String latestMessage() {
        // Tests call ShadowAlertDialog.reset() before a second share so that an earlier dialog's
        // message cannot pass for the new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The host's part of TwitterActivity's WebView: it loads the page, and when the page finishes
     * it runs the script the activity loads by handing the page's text to the "forside" interface.
     */
    static void finishLoading(TwitterActivity twitter) throws Exception {
        // The WebView is the first child of the first child of the content view, so changing
        // TwitterActivity's layout breaks this lookup.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        String html;
        // The page is fetched here because Robolectric's WebView neither loads nor runs pages.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Firing onPageFinished makes the activity load a script that asks the page for its text.
        // The assert pins that exact script URL.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals("javascript:forside.getInner(document.body.innerText);", shadow.getLastLoadedUrl());
        Object bridge = shadow.getJavascriptInterface("forside");
        // The bridge method is found and invoked by reflection with setAccessible, so the call
        // works even though its class is not named here.
        Method getInner = bridge.getClass().getMethod("getInner", String.class);
        getInner.setAccessible(true);
        // Replacing each tag with a newline gives a rough innerText, e.g. "<p>PIN</p>" becomes
        // "\nPIN\n".
        getInner.invoke(bridge, html.replaceAll("<[^>]+>", "\n"));
    }

    @Test
    public void twitterSignsInWithThePinThenPosts() throws Exception {
        share(1);
        TwitterActivity twitter = ScreensTest.follow(reader, TwitterActivity.class);
        assertTrue(twitter.getIntent().getStringExtra("URL").startsWith("https://twitter.com/oauth/authorize?oauth_token="));
        finishLoading(twitter);
        // After getting the page text the activity finishes by itself. The reader, given the
        // result, stores a seven-digit PIN and a token starting "acc", then reports success.
        assertTrue(twitter.isFinishing());
        ScreensTest.returnResult(reader, CommonViewActivity.REQUEST_CODE_TWITTER, twitter);
        assertTrue(sharePref().getString("share_twitter_pin", "").matches("[0-9]{7}"));
        assertTrue(sharePref().getString("share_twitter_access_token", "").startsWith("acc"));
        assertEquals(reader.getString(R.string.share_text_twitter_success), latestMessage());

        // signed in: the next share posts at once
        ShadowAlertDialog.reset();
        share(1);
        // With a token saved, no activity is started and the post goes out at once.
        assertNull(shadowOf(reader).getNextStartedActivity());
        assertEquals(reader.getString(R.string.share_text_twitter_success), latestMessage());
    }

    @Test
    public void twitterWrongPinOrRefusedPostFails() {
        share(1);
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), started.getComponent().getClassName());
        // The sign-in screen is skipped, and a PIN of seven zeros is returned as if it came from
        // the screen. The failure message shows and no token is kept.
        reader.onActivityResult(CommonViewActivity.REQUEST_CODE_TWITTER, Activity.RESULT_OK, new Intent().putExtra("PIN", "0000000"));
        assertEquals(reader.getString(R.string.share_text_twitter_failure), latestMessage());
        assertEquals("", sharePref().getString("share_twitter_access_token", ""));

        // a token the server never issued is refused
        sharePref().edit().putString("share_twitter_pin", "1234567").putString("share_twitter_access_token", "revoked")
                .putString("share_twitter_token_secret", "secret").commit();
        ShadowAlertDialog.reset();
        share(1);
        assertEquals(reader.getString(R.string.share_text_twitter_failure), latestMessage());
    }

    @Test
    public void facebookSignsInThenPublishes() {
        share(2);
        // Facebook starts no screen: the first share saves a non-empty token and reports success.
        assertTrue(sharePref().getString("share_facebook_access_token", "").length() > 0);
        assertEquals(reader.getString(R.string.share_text_facebook_success), latestMessage());

        ShadowAlertDialog.reset();
        // A new reader is built, so the second share carries over only what the preferences hold.
        reader = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        share(2);
        assertEquals(reader.getString(R.string.share_text_facebook_success), latestMessage());
    }

    @Test
    public void settingsLinkAndClearTheAccounts() throws Exception {
        ReaderTest.menu(reader, 1);
        SettingsActivity settings = ScreensTest.follow(reader, SettingsActivity.class);
        String linked = reader.getString(R.string.label_setted);
        String notLinked = reader.getString(R.string.label_not_setted);
        // Row 21 is the Twitter account and row 22 the Facebook account. The bottom text switches
        // between the linked and not-linked labels.
        assertEquals(notLinked, ScreensTest.settingsRowText(settings, 21));

        // Back out of the sign-in page: nothing changes
        ScreensTest.clickSettingsRow(settings, 21);
        TwitterActivity twitter = ScreensTest.follow(settings, TwitterActivity.class);
        twitter.onBackPressed();
        // Settings uses its own request code for the sign-in screen. After backing out, no dialog
        // appears and the row is unchanged.
        settings.onActivityResult(SettingsActivity.REQUEST_CODE_TWITTER_IN_SETTINGS, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(notLinked, ScreensTest.settingsRowText(settings, 21));

        ScreensTest.clickSettingsRow(settings, 21);
        twitter = ScreensTest.follow(settings, TwitterActivity.class);
        finishLoading(twitter);
        settings.onActivityResult(SettingsActivity.REQUEST_CODE_TWITTER_IN_SETTINGS, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
        assertEquals(reader.getString(R.string.share_text_twitter_success_for_account), latestMessage());
        assertEquals(linked, ScreensTest.settingsRowText(settings, 21));
        ScreensTest.clickSettingsRow(settings, 21);
        // On a linked row, item 0 clears the account together with its saved token. For Facebook,
        // item 1 leaves it linked.
        ScreensTest.chooseAndSet(0);
        assertEquals(notLinked, ScreensTest.settingsRowText(settings, 21));
        assertEquals("", sharePref().getString("share_twitter_access_token", ""));

        // Facebook links straight from the row click and shows its success message.
        ScreensTest.clickSettingsRow(settings, 22);
        assertEquals(reader.getString(R.string.share_text_facebook_success_for_account), latestMessage());
        assertEquals(linked, ScreensTest.settingsRowText(settings, 22));
        ScreensTest.clickSettingsRow(settings, 22);
        ScreensTest.chooseAndSet(1);
        assertEquals(linked, ScreensTest.settingsRowText(settings, 22));
        ScreensTest.clickSettingsRow(settings, 22);
        ScreensTest.chooseAndSet(0);
        assertEquals(notLinked, ScreensTest.settingsRowText(settings, 22));
    }

    @Test
    public void settingsTwitterSignInOutlivesARecreation() throws Exception {
        // The controller is kept so settings can be recreated while the sign-in screen is open.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ScreensTest.clickSettingsRow(settings.get(), 21);
        TwitterActivity twitter = ScreensTest.follow(settings.get(), TwitterActivity.class);
        // recreate destroys settings and builds a new instance. The result goes to that new
        // instance through settings.get(), which must still handle it and show the success
        // message.
        settings.recreate();
        finishLoading(twitter);
        settings.get().onActivityResult(SettingsActivity.REQUEST_CODE_TWITTER_IN_SETTINGS, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
        assertEquals(reader.getString(R.string.share_text_twitter_success_for_account), latestMessage());
    }
}
