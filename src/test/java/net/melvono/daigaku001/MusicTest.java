/*
 * Drives the reader's music panel and the music list screen from start to finish, on a device
 * whose store holds three tracks. Each test starts a new PhotoActivity and opens the panel through
 * gallery item 5. pick goes through MusicListActivity and hands its result back to the reader. The
 * tests then check the shown title and artist, whether the player plays, and the buttons'
 * backgrounds. The store sorts by title, so row 0 is Autumn Leaves, row 1 Blue Sky and row 2
 * Canon.
 */
package net.melvono.daigaku001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The music panel and the music list screen, from the reader's gallery menu. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private PhotoActivity reader;

    @Before
    public void setUp() {
        // The second track's blank artist is what makes the list show its fallback text for that
        // row.
        Device.setUp(new Object[] {1L, "Blue Sky", "Aoi"}, new Object[] {2L, "Autumn Leaves", " "},
                new Object[] {3L, "Canon", "Pachelbel"});
        reader = Robolectric.buildActivity(PhotoActivity.class).setup().get();
    }

    private String shown(int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private void press(int id) {
        reader.findViewById(id).performClick();
    }

    private int background(int id) {
        return shadowOf(reader.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Opens the music list from the panel, taps the rows and presses the button. */
    private MusicListActivity pick(int button, int... rows) {
        press(R.id.reader_music_list);
        MusicListActivity list = ScreensTest.follow(reader, MusicListActivity.class);
        ListView view = (ListView) list.findViewById(R.id.musiclist_list);
        // populateItems lays the rows out, so performItemClick has row views whose checkboxes it
        // can toggle.
        shadowOf(view).populateItems();
        for (int row : rows) {
            shadowOf(view).performItemClick(row);
        }
        list.findViewById(button).performClick();
        // The list's result, whichever button ended it, is passed back to the reader under the
        // music list's request code.
        ScreensTest.returnResult(reader, CommonViewActivity.REQUEST_CODE_MUSICLIST, list);
        return list;
    }

    @Test
    public void panelPlaysTheDefaultTrackAndKeepsRepeatAndShuffle() {
        ReaderTest.galleryItem(reader, 5);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_music_layout).getVisibility());
        assertEquals("Default Track", shown(R.id.reader_music_title));
        assertEquals("Photo Book", shown(R.id.reader_music_artist));

        press(R.id.reader_music_play);
        assertTrue(reader.musicPlayer.player.isPlaying());
        press(R.id.reader_music_stop);
        assertFalse(reader.musicPlayer.player.isPlaying());
        assertEquals(R.drawable.music_play_selector, background(R.id.reader_music_play));

        // Repeat and shuffle are stored. A second reader built afterwards starts with both on, and
        // its repeat button already shows the on state.
        press(R.id.reader_music_repeat);
        press(R.id.reader_music_shuffle);
        assertEquals(R.drawable.music_repeating_selector, background(R.id.reader_music_repeat));
        assertEquals(R.drawable.music_shuffling_selector, background(R.id.reader_music_shuffle));
        PhotoActivity again = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        assertTrue(again.musicPlayer.repeat);
        assertTrue(again.musicPlayer.shuffle);
        assertEquals(R.drawable.music_repeating_selector, shadowOf(again.findViewById(R.id.reader_music_repeat).getBackground()).getCreatedFromResId());
        // Turning repeat off on the first reader writes false. The default of true in getBoolean
        // means a key that was never written would fail this check.
        press(R.id.reader_music_repeat);
        assertFalse(reader.getSharedPreferences("music_pref", 0).getBoolean("music_repeat", true));

        // Back first closes the music panel and is reported as handled.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.reader_music_layout).getVisibility());
    }

    @Test
    public void listPicksTheDevicesTracksAndThePlayerFollows() {
        ReaderTest.galleryItem(reader, 5);
        press(R.id.reader_music_play);
        // Tapping rows 1 and 2 selects Blue Sky and Canon. Play was pressed before the pick, and
        // afterwards the player is playing the first selected track.
        MusicListActivity list = pick(R.id.musiclist_set, 1, 2);
        ListView rows = (ListView) list.findViewById(R.id.musiclist_list);
        assertEquals(3, rows.getCount());
        assertEquals("Autumn Leaves", ((TextView) rows.getChildAt(0).findViewById(R.id.musiclist_row_top)).getText().toString());
        assertEquals("Unknown", ((TextView) rows.getChildAt(0).findViewById(R.id.musiclist_row_bottom)).getText().toString());

        assertEquals(2, reader.musicPlayer.selectedList.size());
        assertEquals("Blue Sky", shown(R.id.reader_music_title));
        assertEquals("Aoi", shown(R.id.reader_music_artist));
        assertTrue(reader.musicPlayer.player.isPlaying());
        press(R.id.reader_music_next);
        assertEquals("Canon", shown(R.id.reader_music_title));
        assertTrue(reader.musicPlayer.player.isPlaying());
        // Next wraps from the last selected track back to the first, and prev wraps from the first
        // back to the last.
        press(R.id.reader_music_next);
        assertEquals("Blue Sky", shown(R.id.reader_music_title));
        press(R.id.reader_music_prev);
        assertEquals("Canon", shown(R.id.reader_music_title));

        // the list opens with the selection checked; Cancel keeps it
        list = pick(R.id.musiclist_cancel, 2);
        // The list opened with Blue Sky and Canon checked, so the tap on row 2 unchecked Canon.
        // Cancel discards that change, so the reader keeps both tracks and stays on Canon.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertEquals(2, reader.musicPlayer.selectedList.size());
        assertEquals("Canon", shown(R.id.reader_music_title));

        // unchecking both picks nothing: the default track again
        pick(R.id.musiclist_set, 1, 2);
        // Both rows opened checked, so the two taps unchecked them and Set sent back an empty
        // selection. The panel then falls back to the default track.
        assertTrue(reader.musicPlayer.selectedList.isEmpty());
        assertEquals("Default Track", shown(R.id.reader_music_title));
    }

    @Test
    public void aTrackThatFailsGivesWayToTheNextOne() {
        ReaderTest.galleryItem(reader, 5);
        press(R.id.reader_music_play);
        pick(R.id.musiclist_set, 1, 2);
        // A playback error on Blue Sky drops it from the selection and moves to Canon. The play
        // button goes back to showing play, so playback has to be started again.
        shadowOf(reader.musicPlayer.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(1, reader.musicPlayer.selectedList.size());
        assertEquals("Canon", shown(R.id.reader_music_title));
        assertEquals(R.drawable.music_play_selector, background(R.id.reader_music_play));
        press(R.id.reader_music_play);
        assertTrue(reader.musicPlayer.player.isPlaying());

        // the default track, with nothing selected
        pick(R.id.musiclist_set, 2);
        // The selection was Canon alone, so tapping row 2 cleared it and the default track took
        // over. An error on the default track keeps it shown, and play still works afterwards.
        shadowOf(reader.musicPlayer.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Default Track", shown(R.id.reader_music_title));
        press(R.id.reader_music_play);
        assertTrue(reader.musicPlayer.player.isPlaying());
    }

    @Test
    public void theReaderStoppedAndRestartedKeepsItsMusicList() {
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        // After a stop and a restart, the reader's music list still holds all three tracks.
        controller.pause().stop().restart().start().resume();
        assertEquals(3, controller.get().musicPlayer.mediaList.size());
    }
}
