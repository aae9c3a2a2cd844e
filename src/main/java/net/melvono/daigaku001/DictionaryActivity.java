/*
 * Looks a word up through Translator and appends one result row for each successful look-up.
 * onCreate finds the input field, the language radio group and the result list, and wires the
 * image button to lookUp. When the starting intent carries a non-blank dictText extra, onCreate
 * puts it in the field and looks it up at once. lookUp reads the field afresh on each call, so a
 * later button press looks up whatever the field holds then.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * 辞書アクティビティ: looks the word of the extra dictText (or the one typed) up through Translator,
 * in English or Japanese by the checked radio button, and adds one result line per look-up.
 */
public class DictionaryActivity extends Activity {

    private EditText edittext;

    private RadioGroup langRadio;

    private LinearLayout resultLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dictionary);
        edittext = (EditText) this.findViewById(R.id.EditText01);
        langRadio = (RadioGroup) this.findViewById(R.id.lang_radio);
        resultLayout = (LinearLayout) this.findViewById(R.id.result_layout);

        ImageButton button = (ImageButton) this.findViewById(R.id.ImageButton01);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUp();
            }
        });

        //検索語があれば最初に引く
        String dictText = this.getIntent().getStringExtra("dictText");
        // A null, empty or whitespace-only extra starts the screen with no look-up and an
        // untouched field.
        if (dictText != null && !"".equals(dictText.trim())) {
            edittext.setText(dictText);
            lookUp();
        }
    }

    private void lookUp() {
        String word = edittext.getText().toString().trim();
        if ("".equals(word)) {
            return;
        }
        // Only the radio_jp button picks Japanese; any other checked button, or none at all (-1),
        // falls back to English.
        int mode = langRadio.getCheckedRadioButtonId() == R.id.radio_jp ? Translator.TO_JAPANESE : Translator.TO_ENGLISH;
        try {
            String detail = Translator.translate(mode, word);
            View line = View.inflate(this, R.layout.dict_result_line, null);
            ((TextView) line.findViewById(R.id.dict_result_word)).setText(word);
            ((TextView) line.findViewById(R.id.dict_result_detail)).setText(detail);
            // Rows accumulate: each look-up adds a row below the earlier ones, and nothing here
            // clears them.
            resultLayout.addView(line);
        } catch (IOException e) {
            // A failed translation adds no row; its message is shown briefly instead.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
