/*
 * Translates text by sending it URL-encoded in a GET request to a translation web service and
 * reading the JSON reply. The mode picks the language pair: TO_JAPANESE always sends English to
 * Japanese, while AUTO first queries the detection endpoint and sends English to Japanese only if
 * it reports English. Every other mode sends Japanese to English. A reply without responseStatus
 * 200 and unparsable JSON both surface as IOException.
 */
package net.melvono.daigaku001;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google翻訳APIで文章を翻訳するクラス
 */

public class Translator {
	public static final int AUTO=0;
	public static final int TO_JAPANESE=1;
	public static final int TO_ENGLISH=2;

	protected static final int Japanese=0;
	protected static final int English=1;
	protected static final int Spanish=2;
	protected static final int CHINESE_SIMPLIFIED=2;
	protected static final int CHINESE_TRADITIONAL=3;

	/**
	 * Each prefix ends in q= so the encoded text is appended directly; langpair is source and
	 * target joined by a percent-encoded vertical bar (%7C).
	 */
	private static final String TO_JA="http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&" +
	"langpair=en%7Cja&key=YOUR_API_KEY&q=";

	private static final String TO_EN="http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&" +
	"langpair=ja%7Cen&key=YOUR_API_KEY&q=";

	private static final String TO_SP="http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&" +
	"langpair=en%7Ces&key=YOUR_API_KEY&q=";

	private static final String TO_ZHCH="http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&" +
	"langpair=en%7Czh-CN&key=YOUR_API_KEY&q=";

	private static final String TO_ZHTW="http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&" +
	"langpair=en%7Czh-TW&key=YOUR_API_KEY&q=";

	private static final String DETECT="http://ajax.googleapis.com/ajax/services/language/detect?v=1.0&" +
	"key=YOUR_API_KEY&q=";

	public int inLanguage=English;
	public int outLanguage=Japanese;

	/**
	 * 文章を翻訳する
	 * @param mode AUTO, TO_JAPANESE, TO_ENGLISH のいずれか
	 * @param sentence 翻訳する文章
	 * @return 翻訳後の文章
	 * @throws IOException 通信エラーまたは翻訳失敗時
	 */
    public static String translate(int mode, CharSequence sentence) throws IOException {
        try {
            // The sentence is encoded once here, and this encoded form is also what isEnglish
            // sends for detection.
            sentence = URLEncoder.encode(sentence.toString(), "UTF-8");
            String resp;
            if (mode == TO_JAPANESE || (mode == AUTO && isEnglish(sentence))) {
                resp = getResponseString(TO_JA + sentence);
            } else {
                resp = getResponseString(TO_EN + sentence);
            }
            JSONObject json = new JSONObject(resp);
            if (json.has("responseStatus") && json.getInt("responseStatus") == 200) {
                return json.getJSONObject("responseData").getString("translatedText");
            } else {
                // The full JSON reply becomes the exception message.
                throw new IOException(json.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
    /**
     * A reply whose status is not 200 yields false instead of an error, so AUTO then falls back to
     * Japanese to English.
     */
    private static boolean isEnglish(CharSequence sentence) throws IOException {
        try {
            String resp = getResponseString(DETECT + sentence);
            JSONObject json = new JSONObject(resp);
            return json.has("responseStatus") && json.getInt("responseStatus") == 200 && "en".equals(json.getJSONObject("responseData").getString("language"));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
    /**
     * Response lines are joined without separators, so line breaks are dropped, which does not
     * change how the JSON parses.
     */
    private static String getResponseString(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        for (String line; (line = reader.readLine()) != null;) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
