/*
 * Tests TranslateActivity and DictionaryActivity against StandInServer, which is started once for
 * the class. Some tests stop it inside try/finally to make requests fail. Each translated piece
 * comes back prefixed "[ja] " or "[en] ". TranslateActivity reads the "htmlSrc" and "trChapter"
 * extras, shows the joined result in its WebView and keeps it in "translate_jp" under a key per
 * chapter. DictionaryActivity adds one result row per lookup to its result layout.
 */
package net.melvono.daigaku001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The translate screen and the dictionary screen against the stand-in translation API. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    @BeforeClass
    public static void server() {
        // Tests that stop it restart it in finally so later tests can still reach it.
        StandInServer.start();
    }

    @Before
    public void setUp() {
        Device.setUp();
    }

    private static String line(DictionaryActivity dictionary, int row, int id) {
        LinearLayout results = (LinearLayout) dictionary.findViewById(R.id.result_layout);
        // Result rows are added in lookup order, so row index 1 is the second lookup.
        return ((TextView) results.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void translatesHtmlInPiecesAndKeepsItPerChapter() {
        StringBuilder html = new StringBuilder();
        // Each paragraph is 38 characters, so 66 copies give 2508, enough for three pieces.
        while (html.length() < 2500) {
            html.append("<p>The photo book &amp; its pages.</p>");
        }
        String src = html.toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class)
                .putExtra("htmlSrc", src).putExtra("trChapter", 3);
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();

        // The source is cut every 1000 characters regardless of tags or entities, at 0–1000,
        // 1000–2000 and 2000–2508. Each piece is translated alone, and the pieces are joined in
        // order.
        String expected = "[ja] " + src.substring(0, 1000) + "[ja] " + src.substring(1000, 2000) + "[ja] " + src.substring(2000);
        WebView web = (WebView) translate.findViewById(R.id.wv1);
        assertEquals(expected, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The key translate_jp3 is built from chapter 3.
        assertEquals(expected, translate.getSharedPreferences("translate_jp", Context.MODE_PRIVATE).getString("translate_jp3", null));

        // a piece that fails: nothing is shown and the kept translation stays
        StandInServer.stop();
        try {
            translate = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
        } finally {
            // Restarted in finally so a failed assertion cannot leave the server down for other
            // tests.
            StandInServer.start();
        }
        assertNull(shadowOf((WebView) translate.findViewById(R.id.wv1)).getLastLoadDataWithBaseURL());
        assertEquals(expected, translate.getSharedPreferences("translate_jp", Context.MODE_PRIVATE).getString("translate_jp3", null));
    }

    @Test
    public void looksWordsUpInEnglishAndJapanese() {
        PhotoActivity reader = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // The reader's dictionary search trims the word: " 写真 " is looked up as "写真", translated
        // into English by default.
        reader.showSearchLayout(true, CommonViewActivity.SEARCH_TAG_DICTIONARY);
        ((EditText) reader.findViewById(R.id.reader_search_text)).setText(" 写真 ");
        reader.findViewById(R.id.reader_search_button).performClick();
        DictionaryActivity dictionary = ScreensTest.follow(reader, DictionaryActivity.class);
        assertEquals("写真", line(dictionary, 0, R.id.dict_result_word));
        assertEquals("[en] 写真", line(dictionary, 0, R.id.dict_result_detail));

        ((RadioButton) dictionary.findViewById(R.id.radio_jp)).setChecked(true);
        ((EditText) dictionary.findViewById(R.id.EditText01)).setText("book");
        // Checking the Japanese button switches the direction, and the new result is added below
        // the first.
        dictionary.findViewById(R.id.ImageButton01).performClick();
        assertEquals("book", line(dictionary, 1, R.id.dict_result_word));
        assertEquals("[ja] book", line(dictionary, 1, R.id.dict_result_detail));
    }

    @Test
    public void blankWordLooksNothingUpAndAFailureIsToasted() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictionaryActivity.class).putExtra("dictText", "  ");
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
        View button = dictionary.findViewById(R.id.ImageButton01);
        // A blank word sends no request and adds no row.
        button.performClick();
        LinearLayout results = (LinearLayout) dictionary.findViewById(R.id.result_layout);
        assertEquals(0, results.getChildCount());

        ((EditText) dictionary.findViewById(R.id.EditText01)).setText("book");
        StandInServer.stop();
        try {
            // With the server stopped the lookup fails: no row is added, and a toast shows an
            // error containing "refused".
            button.performClick();
        } finally {
            StandInServer.start();
        }
        assertEquals(0, results.getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }
}
