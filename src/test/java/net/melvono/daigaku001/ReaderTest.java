/*
 * Covers the reader screen (PhotoActivity) through its user-facing controls, on a device with an
 * empty music store. open builds a new reader, fully set up, and keeps its controller so a test
 * can pause, destroy or rotate it. The static helpers read the page label, identify a page by its
 * pixel colour, fake touches and swipes, pick menu and gallery items, and take started intents.
 * galleryItem is also used by MusicTest. Settings reach the reader through SharedPreferences,
 * written either before open or followed by onActivityResult with the settings request code.
 */
package net.melvono.daigaku001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader (PhotoActivity on CommonViewActivity): the book, page turns, zoom, the page bar,
 * bookmarks, mail, the web search, store links, wallpaper and rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private ActivityController<PhotoActivity> controller;
    private PhotoActivity reader;

    @Before
    public void setUp() {
        // Every test starts from an empty music store, with the phone's device id already set.
        Device.setUp();
    }

    private PhotoActivity open() {
        // setup runs the creation and resume steps, so the reader has laid out its views before a
        // test touches them.
        controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        reader = controller.get();
        return reader;
    }

    /** Sets the edition in the app's metadata, as a paid build's manifest would (tests only). */
    static void setPaidType(int type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The edition is read from the app's meta-data key; writing it into the package info lets
        // the next reader built see the new edition.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("FORSIDE_COMMONVIEWER_PAID_TYPE", type);
    }

    static String label(CommonViewActivity reader) {
        return ((TextView) reader.findViewById(R.id.pageLabel)).getText().toString();
    }

    /** The colour of the page that the reader shows. */
    static int shown(CommonViewActivity reader) {
        ImageView page = (ImageView) reader.switcher.getCurrentView();
        // Sampling the pixel at (10, 10) of the page bitmap tells the pages apart by their colour.
        return ((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap().getPixel(10, 10);
    }

    static void touch(View view, int action, float x) {
        // Every event is at y = 100 with time 0; only the x value and the action differ.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    static void swipe(CommonViewActivity reader, float fromX, float toX) {
        View page = reader.switcher.getCurrentView();
        // A down and an up with no move between them, so the reader has only the two x values to
        // judge the swipe by.
        touch(page, MotionEvent.ACTION_DOWN, fromX);
        touch(page, MotionEvent.ACTION_UP, toX);
    }

    static void tap(CommonViewActivity reader) {
        // Down and up at the same x, so there is no horizontal movement and the reader takes it as
        // a tap rather than a swipe.
        swipe(reader, 150, 150);
    }

    static void menu(CommonViewActivity reader, int id) {
        // Calls the handler directly with an item of that id, without opening the options menu.
        reader.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Taps the gallery menu item that carries the tag. */
    static void galleryItem(CommonViewActivity reader, int tag) {
        Gallery gallery = (Gallery) reader.findViewById(R.id.reader_menu);
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            // Each item view is built fresh from the adapter only to read its tag; the click then
            // passes i as both the position and the id.
            View item = gallery.getAdapter().getView(i, null, gallery);
            if (Integer.valueOf(tag).equals(item.getTag())) {
                gallery.performItemClick(item, i, i);
                return;
            }
        }
        // A tag that no item carries fails the test instead of doing nothing.
        throw new AssertionError("no gallery item " + tag);
    }

    static Intent nextStarted(CommonViewActivity reader) {
        // Each call takes the next started intent off the queue, so repeated calls see successive
        // launches, and null once none is left.
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void opensTheFreeEditionAtTheRememberedPage() {
        open();
        assertEquals("1 / 5", label(reader));
        // load takes a zero-based index, so index 3 is the fourth page. After this reader is torn
        // down, a new one reopens at that page.
        reader.load(3, true);
        controller.pause().stop().destroy();

        open();
        assertEquals("4 / 5", label(reader));
    }

    @Test
    public void freeEditionIsCappedAcrossFoldersInPathOrder() throws Exception {
        open();
        List<String> pages = new ArrayList<String>();
        // The free edition lists the four pages of imgs1 and then only the first page of imgs2,
        // five in all. The thumbnails follow the same cut.
        for (TOC toc : reader.list) {
            pages.add(toc.src);
        }
        assertEquals(List.of("imgs1/page01.png", "imgs1/page02.png", "imgs1/page03.png", "imgs1/page04.png",
                "imgs2/page01.png"), pages);
        assertEquals("thumbs2/page01.png", reader.thumbList.get(4).src);
        assertEquals(5, reader.thumbList.size());

        // The paid edition lifts the cap: seven pages, the last being the third page of imgs2.
        setPaidType(Constants.PAID_TYPE_PAID);
        open();
        assertEquals(7, reader.list.size());
        assertEquals("imgs2/page03.png", reader.list.get(6).src);
        assertEquals("1 / 7", label(reader));
    }

    @Test
    public void pageMemoryOffStartsAtTheFirstPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_pref", Context.MODE_PRIVATE).edit()
                .putInt("reader_last_index", 2).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).edit()
                .putInt("settings_reader_page_memory", 1).commit();
        // A page-memory setting of 1 makes the reader ignore the stored last index of 2.
        open();
        assertEquals("1 / 5", label(reader));
    }

    @Test
    public void swipeTurnsPagesAndToastsAtTheEnds() {
        open();
        // In the default direction, a leftward swipe (250 to 50) turns forward and a rightward one
        // goes back.
        swipe(reader, 250, 50);
        assertEquals("2 / 5", label(reader));
        swipe(reader, 250, 50);
        assertEquals("3 / 5", label(reader));
        assertEquals(0xFFFFF176, shown(reader));
        swipe(reader, 50, 250);
        assertEquals("2 / 5", label(reader));
        assertEquals(0xFFFFB74D, shown(reader));
        swipe(reader, 50, 250);
        assertEquals("1 / 5", label(reader));
        assertEquals(0xFFE57373, shown(reader));
        // At the first page a backward swipe stays put and shows the first-page toast; at the last
        // page a forward swipe shows the end toast.
        swipe(reader, 50, 250);
        assertEquals("1 / 5", label(reader));
        assertEquals(reader.getString(R.string.message_first), ShadowToast.getTextOfLatestToast());

        reader.load(4, true);
        swipe(reader, 250, 50);
        assertEquals("5 / 5", label(reader));
        assertEquals(reader.getString(R.string.message_end), ShadowToast.getTextOfLatestToast());
        // a short move is no swipe
        swipe(reader, 150, 100);
        // A 50-pixel move counts as no swipe and leaves the page where it was.
        assertEquals("5 / 5", label(reader));
    }

    @Test
    public void rightToLeftReadingTurnsTheOtherWay() {
        open();
        reader.getSharedPreferences("settings_pref", Context.MODE_PRIVATE).edit()
                .putInt("settings_reader_direction", 1).commit();
        // Writing the direction alone does not change an open reader; returning from settings
        // makes it read the setting again.
        reader.onActivityResult(CommonViewActivity.REQUEST_CODE_SETTINGS, android.app.Activity.RESULT_OK, null);
        // the marker of the first page moves to the right-hand side at once
        assertTrue(reader.findViewById(R.id.pagePointView).getPaddingLeft() > 0);

        // Right to left, a rightward swipe turns forward and a leftward one goes back, and the
        // toasts at the two ends swap sides as well.
        swipe(reader, 50, 250);
        assertEquals("2 / 5", label(reader));
        swipe(reader, 250, 50);
        assertEquals("1 / 5", label(reader));
        swipe(reader, 250, 50);
        assertEquals(reader.getString(R.string.message_first), ShadowToast.getTextOfLatestToast());
        reader.load(4, true);
        swipe(reader, 50, 250);
        assertEquals(reader.getString(R.string.message_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedRightToLeftAppliesOnANewStart() {
        // A direction saved before open applies without any trip through settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).edit()
                .putInt("settings_reader_direction", 1).commit();
        open();
        swipe(reader, 50, 250);
        assertEquals("2 / 5", label(reader));
    }

    @Test
    public void doubleTapZoomsAndSingleTapHidesThePageBar() {
        open();
        ImageView page = (ImageView) reader.switcher.getCurrentView();
        // Two taps in a row zoom both the shown page view and the next one to the unscaled CENTER
        // type.
        tap(reader);
        tap(reader);
        assertEquals(ImageView.ScaleType.CENTER, page.getScaleType());
        assertEquals(ImageView.ScaleType.CENTER, ((ImageView) reader.switcher.getNextView()).getScaleType());
        // zoomed, a swipe scrolls instead of turning the page
        swipe(reader, 250, 50);
        assertEquals("1 / 5", label(reader));
        // Idling 400 ms runs the reader's pending delayed work on the main looper before the next
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        tap(reader);
        tap(reader);
        assertEquals(ImageView.ScaleType.FIT_CENTER, page.getScaleType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After zooming out the page bar is visible. A single tap, once its delay has run, hides
        // the bar and leaves the scale as it was.
        assertEquals(View.VISIBLE, reader.pageEntireView.getVisibility());

        tap(reader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, reader.pageEntireView.getVisibility());
        assertEquals(ImageView.ScaleType.FIT_CENTER, page.getScaleType());
    }

    @Test
    public void zoomedPageAsWideAsTheViewDoesNotScrollSideways() {
        open();
        View page = reader.switcher.getCurrentView();
        // The page view is 320 pixels wide, so a zoomed page of the same width has no room to
        // scroll sideways.
        assertEquals(320, page.getWidth());
        tap(reader);
        tap(reader);
        touch(page, MotionEvent.ACTION_DOWN, 250);
        touch(page, MotionEvent.ACTION_MOVE, 50);
        touch(page, MotionEvent.ACTION_UP, 50);
        // A drag of 200 pixels leaves the horizontal scroll at 0.
        assertEquals(0, page.getScrollX());
    }

    @Test
    public void rotationWhileZoomedStillTurnsPages() {
        open();
        tap(reader);
        tap(reader);
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change rebuilds the reader, and the zoom it had must not stop a later
        // swipe from turning the page.
        controller.configurationChange(new Configuration(reader.getResources().getConfiguration()));
        swipe(reader, 250, 50);
        assertEquals("2 / 5", label(reader));
    }

    @Test
    public void pageMoveTogglesThePageBarAndTouchJumps() {
        open();
        // Menu item 6 toggles the page bar; the bar starts visible, so the first press hides it.
        menu(reader, 6);
        assertEquals(View.INVISIBLE, reader.pageEntireView.getVisibility());
        menu(reader, 6);
        assertEquals(View.VISIBLE, reader.pageEntireView.getVisibility());

        View bar = reader.findViewById(R.id.pageImageView);
        int width = bar.getWidth();
        assertTrue(width > 100);
        // the index is (x - 16) * pageCount / (width - 48)
        float x = 16 + (width - 48) * 3.5F / 5;
        // Worked example: x = 16 + (width - 48) * 3.5 / 5 gives (x - 16) * 5 / (width - 48) = 3.5,
        // which is index 3, page 4.
        touch(bar, MotionEvent.ACTION_DOWN, x);
        // Dragging only updates the current-page number on the bar; the page itself changes on
        // release.
        touch(bar, MotionEvent.ACTION_MOVE, x);
        assertEquals("4", ((TextView) reader.findViewById(R.id.pageCurrent)).getText().toString());
        assertEquals("1 / 5", label(reader));
        touch(bar, MotionEvent.ACTION_UP, x);
        assertEquals("4 / 5", label(reader));
        // Near the right edge the index works out past the last page and is held at page 5. At x =
        // 5 it is negative and is held at page 1.
        touch(bar, MotionEvent.ACTION_UP, width - 10);
        assertEquals("5 / 5", label(reader));
        touch(bar, MotionEvent.ACTION_UP, 5);
        assertEquals("1 / 5", label(reader));

        // right to left: the bar is mirrored
        reader.defaultDirection = CommonViewActivity.DIRECTION_LEFT;
        // Right to left, the same x gives page 2, that is index 4 - 3. The left edge gives the
        // last page, whose marker then sits at padding 0.
        touch(bar, MotionEvent.ACTION_UP, x);
        assertEquals("2 / 5", label(reader));
        touch(bar, MotionEvent.ACTION_UP, 5);
        assertEquals("5 / 5", label(reader));
        assertEquals(0, reader.findViewById(R.id.pagePointView).getPaddingLeft());
    }

    @Test
    public void bookmarkSavesAndGoesBack() {
        open();
        reader.load(2, true);
        // Menu 41 saves a bookmark at index 2; after moving to the first page, menu 42 goes back
        // to it.
        menu(reader, 41);
        reader.load(0, true);
        menu(reader, 42);
        assertEquals("3 / 5", label(reader));
    }

    @Test
    public void shareByMailOpensTheComposerWithTheShareText() {
        open();
        menu(reader, 2);
        // Menu 2 opens a choice dialog, whose first item is mail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent mail = nextStarted(reader);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail has no recipient: the data is a bare mailto:, and the subject and text come
        // from the book.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Photo Book", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am reading Photo Book. http://www.bookstore.example/book", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchDialogOpensTheSearchUrl() {
        open();
        // Gallery item 2 opens the search dialog.
        galleryItem(reader, 2);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.menu_search_radio_author)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.menu_search_text)).setText("  ");
        dialog.findViewById(R.id.menu_search_button).performClick();
        // A query made only of spaces starts nothing.
        assertEquals(null, nextStarted(reader));

        ((EditText) dialog.findViewById(R.id.menu_search_text)).setText(" photo book ");
        dialog.findViewById(R.id.menu_search_button).performClick();
        // The query is trimmed and URL-encoded, so its inner space becomes %20. The author button
        // sends src=artist and the title button sends src=article.
        assertEquals("http://www.bookstore.example/search?src=artist&q=photo%20book", nextStarted(reader).getDataString());
        ((RadioButton) dialog.findViewById(R.id.menu_search_radio_title)).setChecked(true);
        dialog.findViewById(R.id.menu_search_button).performClick();
        assertEquals("http://www.bookstore.example/search?src=article&q=photo%20book", nextStarted(reader).getDataString());
    }

    @Test
    public void storeLinksOpenTheirPages() throws Exception {
        open();
        // Tags 0, 1 and 4 open the store pages given by their string resources; in the paid
        // edition tag 0 opens the new-release page instead.
        galleryItem(reader, 0);
        assertEquals(reader.getString(R.string.url_get_full), nextStarted(reader).getDataString());
        galleryItem(reader, 1);
        assertEquals(reader.getString(R.string.url_get_more), nextStarted(reader).getDataString());
        galleryItem(reader, 4);
        assertEquals(reader.getString(R.string.url_recommended), nextStarted(reader).getDataString());

        setPaidType(Constants.PAID_TYPE_PAID);
        open();
        galleryItem(reader, 0);
        assertEquals(reader.getString(R.string.url_check_new_release), nextStarted(reader).getDataString());
    }

    @Test
    public void wallpaperIsTheCurrentPage() {
        open();
        reader.load(1, true);
        // Menu 5 sets the current page, the second, as wallpaper, and the shadow keeps the bitmap
        // it was given.
        menu(reader, 5);
        Bitmap wallpaper = WallpaperManagerShadow.wallpaper;
        assertNotNull(wallpaper);
        assertEquals(320, wallpaper.getWidth());
        assertEquals(0xFFFFB74D, wallpaper.getPixel(10, 10));
    }

    @Test
    public void rotationRebuildsTheViewsAndKeepsPageAndMusic() {
        open();
        reader.load(2, true);
        reader.findViewById(R.id.reader_music_play).performClick();
        galleryItem(reader, 5);
        View oldPage = reader.switcher.getCurrentView();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(reader.getResources().getConfiguration()));
        // Rotation builds new page views but keeps page 3 shown, the music playing and the music
        // panel open.
        assertFalse(oldPage == reader.switcher.getCurrentView());
        assertEquals("3 / 5", label(reader));
        assertTrue(reader.musicPlayer.player.isPlaying());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_music_layout).getVisibility());
        swipe(reader, 250, 50);
        assertEquals("4 / 5", label(reader));

        // the contents shelf rebuilds too, still marking the current page
        menu(reader, 0);
        // Menu 0 starts the contents screen, which is built here from that intent so its own
        // rotation can be checked.
        Intent intent = nextStarted(reader);
        ActivityController<TOCActivity> contents = Robolectric.buildActivity(TOCActivity.class, intent).setup();
        View oldList = contents.get().findViewById(R.id.toc_list);
        RuntimeEnvironment.setQualifiers("+port");
        contents.configurationChange(new Configuration(reader.getResources().getConfiguration()));
        android.widget.ListView shelf = (android.widget.ListView) contents.get().findViewById(R.id.toc_list);
        assertFalse(oldList == shelf);
        shadowOf(shelf).populateItems();
        assertEquals(2, shelf.getCount());
        // After rotating back to portrait, the shelf is rebuilt with two rows, and the first row
        // shows the book_02 drawable.
        assertEquals(R.drawable.book_02, shadowOf(((ImageView) shelf.getChildAt(0).findViewById(R.id.toc_row_bookshelf4_book)).getDrawable()).getCreatedFromResId());
    }
}
