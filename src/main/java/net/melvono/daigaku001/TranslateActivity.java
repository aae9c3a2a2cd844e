/*
 * Translates HTML passed as the htmlSrc extra into Japanese piece by piece through Translator. It
 * shows the result in a WebView and saves it in the translate_jp preferences under a key built
 * from the trChapter extra.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * 翻訳アクティビティ
 */
public class TranslateActivity extends Activity {

    private WebView webview;

    private TextView textview;

    private String src;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translate);
        webview = (WebView) this.findViewById(R.id.wv1);
    }

    /**
     * Runs on every resume, so each return to the activity re-reads the original extra and repeats
     * the whole translation.
     */
    @Override
    public void onResume(){
        super.onResume();

        Intent intent= this.getIntent();
        this.src=intent.getStringExtra("htmlSrc");

        StringBuilder res=new StringBuilder();

        //1000文字ごとに翻訳する
        for (int i = 0; i < this.src.length(); i += 1000) {
        	String t;
        	// The last piece stops at the end of the text: 2500 characters become 0-1000,
        	// 1000-2000 and 2000-2500.
        	if (i+1000 > this.src.length()){
        		t=this.src.substring(i, this.src.length());
        	}else{
        		t=this.src.substring(i, i+1000);
        	}
            String translated=translate(Translator.TO_JAPANESE,t);
            //失敗したら（トーストで通知済み）表示も保存もしない
            if (translated == null) {
                return;
            }
            res.append(translated);
        }
        this.src=res.toString();
        webview.loadDataWithBaseURL(null, this.src, "text/html", "UTF-8", null);

        //章番号を取得
        int chapter=intent.getIntExtra("trChapter",0);

        SharedPreferences pref = getSharedPreferences("translate_jp",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        //キーはtranslate_jp1のような構成
        editor.putString("translate_jp" + chapter, this.src);

        editor.commit();

    }

    /**
     * Returns null after showing the exception message in a toast, and onResume takes null as its
     * signal to stop.
     */
    private String translate(int mode, String t){
    	String returnString=null;
        try {
            returnString=Translator.translate(mode,t);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return returnString;
    }

}
