/*
 * Drives the contents and settings screens under Robolectric. Each test builds a fresh reader and
 * opens a child screen through the reader's menu. The test checks the started intent, builds the
 * child from it, and works the child's lists and dialogs. It then hands the child's result code
 * and intent to the reader's onActivityResult itself, standing in for the system. Choices travel
 * between child and reader through the "settings_pref" preferences, which some tests seed before a
 * screen opens. ShareTest reuses the static helpers follow, returnResult, chooseAndSet,
 * clickSettingsRow and settingsRowText.
 */
package net.melvono.daigaku001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The contents (TOCActivity) and settings (SettingsActivity) screens as the reader starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Rebuilt before every test through setup(), so it has already been created, started and
     * resumed when a test opens its menu or reads its page label.
     */
    private PhotoActivity reader;

    @Before
    public void setUp() {
        // Called before the reader is built, so whatever it prepares is in place when the reader's
        // create and resume run.
        Device.setUp();
        reader = Robolectric.buildActivity(PhotoActivity.class).setup().get();
    }

    private static Context app() {
        // Preferences read through this context are the same named files the activities write,
        // because SharedPreferences are shared per application and name.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the reader asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next queued intent the source started. Each call consumes one, so a second
        // follow from the same activity sees the next start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks by class name that the expected screen was asked for before any child is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent the source sent, so the child gets the same extras, such as
        // the URL TwitterActivity is checked for.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to the reader, as the system would. */
    static void returnResult(CommonViewActivity reader, int requestCode, Activity child) {
        // Callers pass the request code that goes with the child, for example REQUEST_CODE_TOC for
        // TOCActivity or REQUEST_CODE_SETTINGS for SettingsActivity.
        reader.onActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // A ListView has no row views until layout. populateItems creates them now, so
        // getChildAt(i) is row i. Callers call list() again after a change to get freshly built
        // rows.
        shadowOf(list).populateItems();
        return list;
    }

    /** Picks an item of the latest single-choice dialog and presses Set. */
    static void chooseAndSet(int which) {
        // Only the most recently shown dialog is returned, so call this right after the action
        // that opens the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem only marks the choice in the single-choice list. The positive button is what
        // the tests rely on to apply and save it.
        shadowOf(dialog).clickOnItem(which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the caller checks preferences or
        // rows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void contentsShelfTapLoadsThatPage() {
        reader.load(1, true);
        ReaderTest.menu(reader, 0);
        TOCActivity toc = follow(reader, TOCActivity.class);
        ListView shelf = list(toc, R.id.toc_list);
        // The five pages sit on two shelf rows.
        assertEquals(2, shelf.getCount());

        View row = shelf.getChildAt(1);
        // In the second row the bookshelf2 slot is hidden, since that row holds fewer books than
        // it has slots.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.toc_row_bookshelf2_image).getVisibility());
        // With no background saved, rows use bookshelf0.
        assertEquals(R.drawable.bookshelf0, shadowOf(((ImageView) row.findViewById(R.id.toc_row_bookshelf_background)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.book_02, shadowOf(((ImageView) shelf.getChildAt(0).findViewById(R.id.toc_row_bookshelf2_book)).getDrawable()).getCreatedFromResId());
        // Tapping the bookshelf1 slot of the second row chooses the last page, so once the result
        // is handed back the reader shows "5 / 5".
        row.findViewById(R.id.toc_row_bookshelf1_image).performClick();
        // The contents screen sets RESULT_OK on the tap itself. The reader only sees the result
        // once returnResult passes it on.
        assertEquals(Activity.RESULT_OK, shadowOf(toc).getResultCode());
        returnResult(reader, CommonViewActivity.REQUEST_CODE_TOC, toc);
        assertEquals("5 / 5", ReaderTest.label(reader));
    }

    @Test
    public void contentsListTapReturnsTheRowAndBackCancels() {
        // Display type 1 turns the shelf into one list row per page. It is saved before the screen
        // opens so the screen reads it when created.
        app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).edit().putInt("settings_toc_display_type", 1).commit();
        ReaderTest.menu(reader, 0);
        TOCActivity toc = follow(reader, TOCActivity.class);
        ListView rows = list(toc, R.id.toc_list);
        assertEquals(5, rows.getCount());
        // Rows are titled by page number, so row index 2 reads "3" and tapping it takes the reader
        // to "3 / 5".
        assertEquals("3", ((TextView) rows.getChildAt(2).findViewById(R.id.toc_row_title)).getText().toString());
        shadowOf(rows).performItemClick(2);
        returnResult(reader, CommonViewActivity.REQUEST_CODE_TOC, toc);
        assertEquals("3 / 5", ReaderTest.label(reader));

        ReaderTest.menu(reader, 0);
        toc = follow(reader, TOCActivity.class);
        // Back on the contents screen gives RESULT_CANCELED, and the reader stays on the page it
        // had.
        toc.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(toc).getResultCode());
        returnResult(reader, CommonViewActivity.REQUEST_CODE_TOC, toc);
        assertEquals("3 / 5", ReaderTest.label(reader));
    }

    @Test
    public void contentsShelfBackgroundDialogSavesTheChoice() {
        ReaderTest.menu(reader, 0);
        TOCActivity toc = follow(reader, TOCActivity.class);
        // Menu item id 1 opens the shelf background dialog. Item 3 is saved as 3 and drawn as
        // bookshelf3.
        toc.onOptionsItemSelected(new RoboMenuItem(1));
        chooseAndSet(3);
        assertEquals(3, app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).getInt("settings_toc_background", 0));
        // Rows are read again after the choice so the new background is visible on them.
        ListView shelf = list(toc, R.id.toc_list);
        assertEquals(R.drawable.bookshelf3, shadowOf(((ImageView) shelf.getChildAt(0).findViewById(R.id.toc_row_bookshelf_background)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contentsShelfBackgroundSetWithoutPickingKeepsIt() {
        // Background 2 is saved first, so the dialog has a current choice other than the first
        // item.
        app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).edit().putInt("settings_toc_background", 2).commit();
        ReaderTest.menu(reader, 0);
        TOCActivity toc = follow(reader, TOCActivity.class);
        toc.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing Set with no item clicked keeps 2 rather than falling back to item 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).getInt("settings_toc_background", 0));

        // Here the dialog fetched first is clicked on each reopening. Item 4 is picked and then
        // cancelled, and a later Set without picking still leaves 2. So a cancelled pick does not
        // carry into the next opening.
        toc.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(dialog).clickOnItem(4);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        toc.onOptionsItemSelected(new RoboMenuItem(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE).getInt("settings_toc_background", 0));
    }

    /**
     * Finds a row by adapter item id rather than by position, because the set of rows differs, for
     * example eight rows without the account rows. If no row has the id, the test fails with an
     * AssertionError.
     */
    private static View settingsRow(SettingsActivity settings, long id) {
        ListView rows = list(settings, R.id.settings_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getAdapter().getItemId(i) == id) {
                // Child index equals adapter position only because list() has just laid out every
                // row.
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no settings row " + id);
    }

    static void clickSettingsRow(SettingsActivity settings, long id) {
        View row = settingsRow(settings, id);
        ListView rows = (ListView) settings.findViewById(R.id.settings_list);
        int position = rows.getPositionForView(row);
        // Calling performItemClick with the row view, its position and id gives the activity's
        // item click listener the same arguments a real tap would.
        rows.performItemClick(row, position, id);
    }

    static String settingsRowText(SettingsActivity settings, long id) {
        // The bottom line of a settings row holds the label of its current value.
        return ((TextView) settingsRow(settings, id).findViewById(R.id.settings_row_bottom)).getText().toString();
    }

    @Test
    public void settingsRowsOpenTheirDialogsAndTheReaderAppliesThem() {
        // Menu item 1 opens settings. Item 2 shares from the reader.
        ReaderTest.menu(reader, 1);
        SettingsActivity settings = follow(reader, SettingsActivity.class);

        // Row id 2 is the shelf background: item 4 shows "Black" and is saved as
        // settings_toc_background 4. Row 11 item 1 saves settings_reader_page_memory 1, and row 13
        // item 1 shows "Right to left".
        clickSettingsRow(settings, 2);
        chooseAndSet(4);
        assertEquals("Black", settingsRowText(settings, 2));
        clickSettingsRow(settings, 11);
        chooseAndSet(1);
        assertEquals("Start at the first page", settingsRowText(settings, 11));
        clickSettingsRow(settings, 13);
        chooseAndSet(1);
        assertEquals("Right to left", settingsRowText(settings, 13));
        // Row 12 has a check box, and after this one click it reads unchecked.
        clickSettingsRow(settings, 12);
        CheckBox animation = (CheckBox) settingsRow(settings, 12).findViewById(R.id.settings_row_check);
        assertEquals(false, animation.isChecked());

        // Cancel keeps the saved value
        clickSettingsRow(settings, 13);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Right to left", settingsRowText(settings, 13));

        // Back from settings returns RESULT_OK even after a cancelled dialog.
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        returnResult(reader, CommonViewActivity.REQUEST_CODE_SETTINGS, settings);
        // Given the result, the reader takes the saved values: DIRECTION_LEFT, animation off and
        // no in-animation on the switcher.
        assertEquals(CommonViewActivity.DIRECTION_LEFT, reader.defaultDirection);
        assertEquals(false, reader.animationFlag);
        assertNull(reader.switcher.getInAnimation());
        // With direction left, a swipe from 50 to 250 now turns from the first page to "2 / 5".
        ReaderTest.swipe(reader, 50, 250);
        assertEquals("2 / 5", ReaderTest.label(reader));

        android.content.SharedPreferences pref = app().getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
        assertEquals(4, pref.getInt("settings_toc_background", 0));
        assertEquals(1, pref.getInt("settings_reader_page_memory", 0));
    }

    @Test
    public void settingsWithoutAccountRowsLeaveTheVersionRowDisabled() {
        // The metadata is edited in the shadow package info before SettingsActivity is built, so
        // the activity sees FORSIDE_COMMONVIEWER_USE_SNS as false when it is created.
        Bundle meta = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        meta.putBoolean("FORSIDE_COMMONVIEWER_USE_SNS", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = list(settings, R.id.settings_list);
        // Without the account rows eight rows remain, and those at positions 6 and 7 are not
        // enabled.
        assertEquals(8, rows.getCount());
        assertFalse(rows.getAdapter().isEnabled(7));
        assertFalse(rows.getAdapter().isEnabled(6));
    }
}
