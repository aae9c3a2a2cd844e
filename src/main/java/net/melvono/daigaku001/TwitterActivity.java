/*
 * Loads the URL given in the URL extra in a full-screen WebView and, after each page finishes
 * loading, passes the page's body text to a JavaScript bridge named forside. The bridge looks for
 * a seven-digit PIN among the whitespace-separated words. When one appears, it returns the PIN as
 * the PIN extra with RESULT_OK and closes the activity; pages without one leave it open.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.regex.Pattern;

/*
 * Twitter認証画面表示アクティビティ
 */
public class TwitterActivity extends Activity {
	/** Web View */
    private WebView webview;
    /** 生成後の処理 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout layout = new FrameLayout(this);

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new Object() {
            // The annotation lets page script call this method on newer platform versions. Only a
            // word of exactly seven digits matches: in "PIN 1234567" the second word is returned,
            // while 12345678 is skipped.
            @JavascriptInterface
            public void getInner(String inner) {
                boolean find = false;
                String pin = null;
                if ((inner != null) && (inner.length() > 0)) {
                    String[] words = inner.split("\\s");
                    for (String s : words) {
                        if (Pattern.matches("[0-9]{7}", s.trim())) {
                            find = true;
                            pin = s;
                            break;
                        }
                    }
                }
                // PINを取得できた場合
                if (find) {

                    Intent data = new Intent();
                    data.putExtra("PIN", pin);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }, "forside");
        webview.setWebViewClient(new WebViewClient() {
            // Fires after each page load, so every page reached while signing in is scanned.
            public void onPageFinished(WebView view, String url) {
                // ページ本文を取得
                webview.loadUrl("javascript:forside.getInner(document.body.innerText);");
            }
        });
        layout.addView(webview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        setContentView(layout);
        String url = this.getIntent().getStringExtra("URL");

        // The cache is cleared before loading so the page is fetched fresh.
        webview.clearCache(true);
        webview.loadUrl(url);
    }
}
