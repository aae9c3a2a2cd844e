/*
 * Provides the shared base of a paged reader screen. Subclasses build the views, fill pageCount
 * and the TOC lists, and implement load; this class handles the option menu, the search and music
 * panels, the page scrubber, bookmarks, sharing, and reading page assets. Settings come from
 * application metadata in onCreate and from preference files, and the current page is saved on
 * every stop and restored by initPage. Child screens are started for a result after
 * musicContinueFlag is set, so onStop leaves the music playing; the flag is cleared when the
 * result comes back. The search and music panels slide in and out and are never shown at the same
 * time.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

// 共通ビューアー
public abstract class CommonViewActivity extends Activity implements ViewFactory {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which child screen has returned.
	 */
	protected static final int REQUEST_CODE_MUSICLIST = 0;
	protected static final int REQUEST_CODE_SETTINGS	= 1;
	protected static final int REQUEST_CODE_TOC				= 2;
	protected static final int REQUEST_CODE_TWITTER		= 3;
	/**
	 * Reading direction held in defaultDirection; DIRECTION_LEFT mirrors page positions on the
	 * scrubber, so page 0 sits at the right edge.
	 */
	protected static final int DIRECTION_RIGHT				= 0;
	protected static final int DIRECTION_LEFT					= 1;
	/**
	 * Dialog ids for showDialog; onCreateDialog here builds only DIALOG_ID_SEARCH and returns null
	 * for any other id.
	 */
	protected static final int DIALOG_ID_SEARCH_IN_TEXT			= 5000;
	protected static final int DIALOG_ID_SEARCH_IN_TEXT_NOTHING	= 5001;
	protected static final int DIALOG_ID_SEARCH							= 5100;
	/**
	 * Tags stored on searchLayout by showSearchLayout; the search button in initSearch reads the
	 * tag back to choose a web search, a title search or the dictionary screen.
	 */
	protected static final int SEARCH_TAG_SEARCH										= 0;
	protected static final int SEARCH_TAG_SEARCH_TITLE							= 1;
	protected static final int SEARCH_TAG_DICTIONARY								= 2;
	/**
	 * Values of selectedIndex in the search dialog, parsed from the radio buttons' string tags;
	 * each one picks the src parameter of the search URL.
	 */
	private static final int SEARCH_KEYWORD													= 0;
	private static final int SEARCH_TITLE														= 1;
	private static final int SEARCH_AUTHOR													= 2;

	// フリッパー
	protected ViewSwitcher switcher;

	// 現在のページ位置
	protected int currentIndex;

	// 選択位置
	protected int selectedIndex;

	// アニメーションフラグ
	protected boolean animationFlag;

	// 出力タイプ
	protected int viewerType;

	// 有料タイプ
	protected int paidType;

	// 無料ページ数
	protected int freePages;

	// デフォルト表示方向
	protected int defaultDirection;

	// ページ動画部品
	protected FrameLayout	pageEntireView;
	/**
	 * Scrubber parts: pageImageView is the touch track, pagePointView the marker and pageCurrent
	 * the page-number label, both placed by left padding.
	 */
	protected ImageView		pageImageView;
	protected ImageView		pagePointView;
	protected TextView		pageLabel;
	protected TextView		pageCurrent;
	
	// ページ数
	protected int pageCount;

	// ＴＯＣリスト
	protected ArrayList<TOC> list;

	// ＴＯＣサムネール
	protected ArrayList<TOC> thumbList;

	// 基準ピクセル
	protected float baseWidth;

	// サムネール計算中
	protected boolean calculating;

	// 検索レイアウト
	protected TableLayout	searchLayout;
	/**
	 * Text field shared by the search panel's button handler and by the keyboard hiding in
	 * showSearchLayout.
	 */
	protected EditText		searchText;

	// 音楽レイアウト
	protected boolean					musicLayoutVisible;
	/**
	 * Created by initMusic; the lifecycle methods and the music handlers all use
	 * musicPlayer.player, so initMusic must run before the first onResume.
	 */
	protected LinearLayout		musicLayout;
	protected MusicPlayer			musicPlayer;
	/**
	 * musicContinueFlag is true while a child screen is open so onStop keeps the music going;
	 * playFlag records whether music was playing at onStop so onResume can restart it.
	 */
	protected boolean					musicContinueFlag;
	protected boolean					playFlag;

	// 暗号フラグ
	protected final static byte[] CRYPT_FLAG = {
		0
	};

	// Facebook
	private Facebook	facebook;

	// Twitter
	private OAuthProvider provider;
	/**
	 * Twitter OAuth objects, created on demand and set back to null after each post or PIN
	 * exchange, so every sharing attempt starts with fresh instances.
	 */
	private CommonsHttpOAuthConsumer consumer;

	/**
	 * Reads four integer settings from the application's metadata Bundle; a missing key gives 0
	 * through Bundle.getInt, so viewerType 0 and DIRECTION_RIGHT are the fallbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 出力タイプの取得
		try {
			viewerType			= getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getInt("FORSIDE_COMMONVIEWER_TYPE");
			paidType				= getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getInt("FORSIDE_COMMONVIEWER_PAID_TYPE");
			freePages				= getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getInt("FORSIDE_COMMONVIEWER_FREE_PAGES");
			defaultDirection= getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getInt("FORSIDE_COMMONVIEWER_DEFAULT_DIRECTION");

		} catch (NameNotFoundException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Recomputes baseWidth, a quarter of the display width in orientation 0 and a sixth otherwise
	 * (480 px gives 120, 800 px gives about 133.3), then restarts music that onStop recorded as
	 * playing.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 基準ピクセルの取得
		Display display = getWindowManager().getDefaultDisplay();
		baseWidth			= display.getWidth() / (display.getOrientation() == Surface.ROTATION_0 ? 4.0F : 6.0F);	// 縦：1/4、横：1/6

		// 音楽の再生継続フラグ
		if (playFlag && !musicPlayer.player.isPlaying()) {
			musicPlayer.player.start();
			((Button)findViewById(R.id.reader_music_play)).setBackgroundResource(R.drawable.music_playing_selector);
		}
		// Cleared so a later resume does not restart music that the user has paused since.
		playFlag = false;
	}

	/**
	 * Runs on every stop, child screens included. It records the play state, pauses music unless a
	 * child screen asked for it to continue, and saves currentIndex as reader_last_index, which
	 * initPage reads back.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// 音楽の再生フラグ
		playFlag = musicPlayer.player.isPlaying();

		// 音楽の停止
		if (!musicContinueFlag && musicPlayer.player.isPlaying()) {
			musicPlayer.player.pause();
			((Button)findViewById(R.id.reader_music_play)).setBackgroundResource(R.drawable.music_play_selector);
		}

		// ブックマークの保留
		SharedPreferences pref = getSharedPreferences("reader_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("reader_last_index", currentIndex);
		editor.commit();
	}

	/**
	 * Releases the music player; musicPlayer is assumed to have been created by initMusic.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// 音楽終了
		musicPlayer.release();
	}

	/**
	 * Back first closes the search panel if it is visible, then the music panel; only when neither
	 * is open does the key go to the default handling, which finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (searchLayout.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
			// 検索レイアウト
			showSearchLayout(false, -1);
			consumed = true;
		} else if (musicLayout.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
			// 音楽レイアウト
			showMusicLayout(false);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event); 
		}
		return consumed;
	}

	/**
	 * Routes each child result by request code. For every code except Twitter, musicContinueFlag
	 * is cleared, so from then on onStop pauses the music again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CommonViewActivity.REQUEST_CODE_MUSICLIST:
				// 音楽リスト選択
				if (resultCode == RESULT_OK) {
					// 音楽プレイヤーを一旦停止する
					boolean flag = musicPlayer.player.isPlaying();
					// The player is paused while its source changes and started again only if it
					// was playing before, so a stopped player stays stopped after a new list is
					// chosen.
					if (flag) {
						musicPlayer.player.pause();
					}

					// リストの入れ替え
					musicPlayer.selectedList	= (ArrayList<AudioMeta>)data.getSerializableExtra("SELECTED_LIST");
					musicPlayer.mediaList			= (ArrayList<AudioMeta>)data.getSerializableExtra("MEDIA_LIST");

					// 現在の音楽インデックスを初期化
					musicPlayer.currentIndex	= 0;

					// ソースのセット
					musicPlayer.setDataSource(musicPlayer.currentIndex);

					if (flag) {
						musicPlayer.player.start();
					}
				}
				musicContinueFlag = false;
				break;

			// Re-reads the settings, which the child screen may have changed. The animation
			// default is on except for viewerType 3, and the direction is taken only if the user
			// saved one, with the metadata value as fallback.
			case CommonViewActivity.REQUEST_CODE_SETTINGS:
				{
					// 設定画面から戻る
					SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
					animationFlag = pref.getBoolean("settings_reader_page_animation", !(viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML));
					if (viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML && pref.contains("settings_reader_direction")) {
						try {
							defaultDirection = pref.getInt("settings_reader_direction", getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getInt("FORSIDE_COMMONVIEWER_DEFAULT_DIRECTION"));
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					// the page-bar marker moves to the side of the direction now in force
					setCurrentIndex(currentIndex);

					// アニメーションが無しだった場合は、Inアニメーション、Outアニメーションをリセット
					if(!animationFlag){
						// With animation off, the switcher's in and out animations and any running
						// or disappearing views are cleared, so later page changes are immediate.
						switcher.setInAnimation(null);
						switcher.setOutAnimation(null);
						switcher.clearAnimation();
						switcher.clearDisappearingChildren();
					}
				}
				musicContinueFlag = false;
				break;

			// The TOC screen returns the chosen entry as TOC_INDEX; 0 is used if it is absent.
			case CommonViewActivity.REQUEST_CODE_TOC:
				// 目次選択
				if (resultCode == RESULT_OK) {
					int index = data.getIntExtra("TOC_INDEX", 0);
					load(index, true);
				}
				musicContinueFlag = false;
				break;

			// TwitterActivity returns the PIN the user entered. A non-blank PIN is exchanged for
			// an access token, the PIN, token and secret are stored in share_pref, and the post
			// follows; a failed exchange shows the failure dialog. The OAuth objects are cleared
			// whether or not the exchange worked.
			case CommonViewActivity.REQUEST_CODE_TWITTER:
				// Twitter認証
				if (data != null) {
					String pin = data.getStringExtra("PIN");
					if (pin != null && !"".equals(pin.trim())) {
						boolean exchanged = false;
						try {
							// 認証情報の取得
							provider.retrieveAccessToken(consumer, pin);
							exchanged = true;

							// 認証情報の保存
							SharedPreferences pref = getSharedPreferences("share_pref", Context.MODE_PRIVATE);
							Editor editor = pref.edit();
							editor.putString("share_twitter_pin", pin);
							editor.putString("share_twitter_access_token", consumer.getToken());
							editor.putString("share_twitter_token_secret", consumer.getTokenSecret());
							editor.commit();
							
							// つぶやき
							postTwitter();

						} catch (OAuthMessageSignerException e) {
							e.printStackTrace();
						} catch (OAuthNotAuthorizedException e) {
							e.printStackTrace();
						} catch (OAuthExpectationFailedException e) {
							e.printStackTrace();
						} catch (OAuthCommunicationException e) {
							e.printStackTrace();
						}
						// A refused exchange (such as a wrong PIN) ends in the failure dialog too.
						if (!exchanged) {
							showTwitterResult(false);
						}
					}
					provider	= null;
					consumer	= null;
				}
				break;
		}
	}

	/**
	 * Item ids here are the cases in onOptionsItemSelected. The TOC is hidden for viewerType 3,
	 * text search is shown only for types 0 and 2, wallpaper only for type 1, and sharing only
	 * when the USE_SNS metadata flag is true.
	 */
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		if (viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML) {
			menu.add(0, 0, 0, R.string.option_menu_index).setIcon(android.R.drawable.ic_menu_sort_by_size);
		}
		menu.add(0, 1, 1, R.string.option_menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

		// 共有メニューの表示（設定が例えば「Trueの場合のみ」等）
		try {
			if (getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData.getBoolean("FORSIDE_COMMONVIEWER_USE_SNS")) {
				menu.add(0, 2, 2, R.string.option_menu_share).setIcon(R.drawable.option_share);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (viewerType == Constants.VIEWER_TYPE_EPUB || viewerType == Constants.VIEWER_TYPE_EPUB_VERTICAL) {
			// テキスト内検索
			menu.add(0, 3, 3, R.string.option_menu_search_in_text).setIcon(android.R.drawable.ic_menu_search);
		}

		// The bookmark submenu holds ids 41 (save the current page) and 42 (jump to the saved
		// page); onOptionsItemSelected has no case for the submenu id 4 itself.
		SubMenu submenu = menu.addSubMenu(0, 4, 4, R.string.option_menu_bookmark_add).setIcon(android.R.drawable.ic_menu_add);
		submenu.add(0, 41, 41, R.string.option_menu_bookmark_add).setIcon(android.R.drawable.ic_menu_add);
		submenu.add(0, 42, 42, R.string.option_menu_bookmark_goto).setIcon(R.drawable.reader_bookmark_goto);

		if (viewerType == Constants.VIEWER_TYPE_PHOTO) {
			menu.add(0, 5, 5, R.string.option_menu_wallpaper).setIcon(android.R.drawable.ic_menu_gallery);
		}
		menu.add(0, 6, 6, R.string.option_menu_page_move).setIcon(R.drawable.reader_bookmark_goto);

    return true;
  }

	/**
	 * Always returns true, so no item falls through to the default handling.
	 */
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				{
					musicContinueFlag = true;
					// Text viewer types 0 and 2 send the full TOC list; other types send
					// thumbList. Either way the current page goes with it so the TOC screen can
					// mark it.
					Intent intent = new Intent(this, TOCActivity.class);
					if (viewerType == Constants.VIEWER_TYPE_EPUB || viewerType == Constants.VIEWER_TYPE_EPUB_VERTICAL) {
						intent.putExtra("TOC_LIST", list);
					} else {
						intent.putExtra("TOC_LIST", thumbList);
					}
					intent.putExtra("TOC_INDEX", currentIndex);
					startActivityForResult(intent, CommonViewActivity.REQUEST_CODE_TOC);
				}
				break;

			case 1:
				{
					musicContinueFlag = true;
					Intent intent = new Intent(this, SettingsActivity.class);
					startActivityForResult(intent, CommonViewActivity.REQUEST_CODE_SETTINGS);
				}
				break;

			// Shows a list dialog from R.array.share_list; the position picks mail (0), Twitter
			// (1) or Facebook (2).
			case 2:
				// 共有
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.option_menu_share);
	        builder.setCancelable(true);
	        builder.setItems(R.array.share_list, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									// メール
									{
										// The mail text is a template in which #APP_NAME and
										// #URL_MAIL are replaced with string resources before the
										// mail composer opens.
										Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
										intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
										String text = (String)getText(R.string.share_phrase_mail);
										text = text.replace("#APP_NAME", getText(R.string.app_name));
										text = text.replace("#URL_MAIL", getText(R.string.url_share_mail));
										intent.putExtra(Intent.EXTRA_TEXT, text);
										startActivity(intent);
									}
									break;

								case 1:
									// Twitter
									{
										// The stored PIN, access token and secret must all be
										// non-blank to post directly. Otherwise a request token is
										// fetched for out-of-band PIN entry, and the authorisation
										// URL is opened in TwitterActivity, which returns to
										// onActivityResult with REQUEST_CODE_TWITTER.
										if(consumer == null){
											consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
										}
										if (provider == null) {
											provider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");
										}
										
										// 認証情報チェック
										SharedPreferences pref		= getSharedPreferences("share_pref", Context.MODE_PRIVATE);
										String pin								= pref.getString("share_twitter_pin", "");
										String accessToken				= pref.getString("share_twitter_access_token", "");
										String tokenSecret				= pref.getString("share_twitter_token_secret", "");
										if (pin != null && !"".equals(pin.trim()) &&
												accessToken != null && !"".equals(accessToken.trim()) &&
												tokenSecret != null && !"".equals(tokenSecret.trim())) {

											// そのまま呟く
											postTwitter();
					        	} else {
					        		// トークンを取得して認証ページ表示
											try {
												String url = provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
												Intent intent = new Intent(CommonViewActivity.this, TwitterActivity.class);
												intent.putExtra("URL", url);
												startActivityForResult(intent, CommonViewActivity.REQUEST_CODE_TWITTER);

											} catch (OAuthMessageSignerException e) {
												e.printStackTrace();
												showTwitterResult(false);
												
											} catch (OAuthNotAuthorizedException e) {
												e.printStackTrace();
												showTwitterResult(false);
												
											} catch (OAuthExpectationFailedException e) {
												e.printStackTrace();
												showTwitterResult(false);
												
											} catch (OAuthCommunicationException e) {
												e.printStackTrace();
												showTwitterResult(false);
												
											}
					        	}
									}
									break;

								case 2:
									// Facebook
									{
										// インスタンス化
										if(facebook == null){
											facebook = new Facebook();
										}

										// ログインチェック
										SharedPreferences pref	= getSharedPreferences("share_pref", Context.MODE_PRIVATE);
										String accessToken			= pref.getString("share_facebook_access_token", "");
										if(accessToken == null || "".equals(accessToken.trim())){
											// ログインページへの遷移
									    facebook.authorize(CommonViewActivity.this, getString(R.string.facebook_api_key), new String[] {"publish_stream"}, new DialogListener() {
									    	@Override
						          	public void onFacebookError(FacebookError e) {}
				
						          @Override
						          public void onError(DialogError e) {}
				
						          @Override
						          public void onComplete(Bundle values) {
								        // An expiry of 0 is passed so the session is treated as
								        // not expiring, matching the token kept in share_pref
								        // without a time.
								        facebook.setAccessExpires(0);

				        				// トークンを保存する
								        Context context = CommonViewActivity.this;
								        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
								        Editor editor = pref.edit();
								        editor.putString("share_facebook_access_token", values.getString("access_token"));
								        editor.commit();

								        // 書き込む
								        postFacebook();
						          }
				
						          @Override
						          public void onCancel() {}
									    });
										} else {
											facebook.setAccessToken(accessToken);
											
											// 書き込む
											postFacebook();
										}
									}
									break;
							}
						}
					});
	        AlertDialog alert = builder.create();
		      alert.show();
				}
				break;

			case 3:
				// The search dialog reads selectedIndex, so it is reset to SEARCH_KEYWORD before
				// the dialog is requested.
				selectedIndex = SEARCH_KEYWORD;
				showDialog(CommonViewActivity.DIALOG_ID_SEARCH_IN_TEXT);
				break;

			// The wallpaper is the current page asset, decoded with decrypt and BitmapFactory; a
			// read failure is only printed.
			case 5:
				try {
					byte[] buffer = decrypt(currentIndex);
					Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					setWallpaper(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			// Toggles the scrubber panel: it is shown when currently INVISIBLE and hidden
			// otherwise.
			case 6:
				showPageLayout(pageEntireView.getVisibility() == View.INVISIBLE);
				break;

			// There is one bookmark slot; saving again overwrites reader_bookmark_page.
			case 41:
				{
					// ブックマーク追加
					SharedPreferences pref = getSharedPreferences("reader_pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("reader_bookmark_page", currentIndex);
					editor.commit();
				}
				break;

			case 42:
				// ブックマークへ移動
				{
					// With no bookmark saved, this jumps to page 0.
					SharedPreferences pref = getSharedPreferences("reader_pref", Context.MODE_PRIVATE);
					load(pref.getInt("reader_bookmark_page", 0), true);
				}
				break;
		}
		return true;
	}

	/**
	 * Builds the search dialog once per activity, since showDialog caches it. The radio buttons
	 * update selectedIndex, and the search button joins R.string.url_search, a src parameter
	 * chosen by selectedIndex and the URL-encoded text (for example "a b" becomes "a%20b"), then
	 * opens it in a browser.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case CommonViewActivity.DIALOG_ID_SEARCH:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.label_search);
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.label_cancel, null);

					// 内部ビュー
					View v = View.inflate(this, R.layout.menu_search, null);

					// ボタンにイベントを設定
					ImageButton ib = (ImageButton)v.findViewById(R.id.menu_search_button);
					ib.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The text field is found through the button's parent, so the layout
							// must keep menu_search_text in the same parent as the button. Blank
							// input opens nothing.
							String str = ((EditText)((View)v.getParent()).findViewById(R.id.menu_search_text)).getText().toString();
							if (str != null) {
								str = str.trim();
								if (!"".equals(str)) {
									StringBuilder sb = new StringBuilder(getString(R.string.url_search));
									switch(selectedIndex){
									case SEARCH_KEYWORD:
										sb.append("src=all&q=");
										break;
									case SEARCH_TITLE:
										sb.append("src=article&q=");
										break;
									case SEARCH_AUTHOR:
										sb.append("src=artist&q=");
										break;
									default:
										sb.append("src=all&q=");
										break;
									}
									sb.append(Uri.encode(str));

									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
									startActivity(intent);
								}
							}
						}
					});

					// ラジオボタンにイベントを設定
					OnCheckedChangeListener occListener = new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								// 選択状態（タグ）を保持
								selectedIndex = Integer.parseInt((String)buttonView.getTag());
							}
						}
					};
					RadioButton rb = (RadioButton)v.findViewById(R.id.menu_search_radio_keyword);
					rb.setOnCheckedChangeListener(occListener);
					rb = (RadioButton)v.findViewById(R.id.menu_search_radio_title);
					rb.setOnCheckedChangeListener(occListener);
					rb = (RadioButton)v.findViewById(R.id.menu_search_radio_author);
					rb.setOnCheckedChangeListener(occListener);

					builder.setView(v);

					dialog = builder.create();
				}
				break;
		}
		return dialog;
	}

	// Twitterポスト
	private void postTwitter() {

		// 認証情報
        SharedPreferences pref	= getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        // Posts the share phrase as a status. Tokens come from share_pref, and OAuth objects are
        // created if a caller has cleared them. The form body is signed and sent, and any non-200
        // status is turned into OAuthNotAuthorizedException so that every failure takes the same
        // path. In finally, the OAuth objects are always cleared and a success or failure dialog
        // is shown.
        String accessToken			= pref.getString("share_twitter_access_token", "");
        String tokenSecret			= pref.getString("share_twitter_token_secret", "");

        // インスタンス化（二回目以降初期化されない場合チェック）
        if(consumer == null){
	        consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
        }
        if (provider == null) {
					provider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");
        }

        HttpClient httpClient	= new DefaultHttpClient();
				boolean result				= false;
        try {
	        String text = getString(R.string.share_phrase_twitter);
					text = text.replace("#APP_NAME", getText(R.string.app_name));
					text = text.replace("#URL_TWITTER", getText(R.string.url_share_twitter));

					// 認証だが、個人の認証情報をセットする
					consumer.setTokenWithSecret(accessToken, tokenSecret);

		      HttpPost request = new HttpPost("https://twitter.com/statuses/update.xml");
		      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		      nvps.add(new BasicNameValuePair("status", text));
		      request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

		      // Stops the HTTP client sending an Expect: 100-continue header, so the signed body
		      // goes out with the request at once.
		      request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		      consumer.sign(request);

		      HttpResponse response = httpClient.execute(request);
		      int statusCode = response.getStatusLine().getStatusCode();
		      // The response body is consumed so the client's connection is released before the
		      // status is checked.
		      response.getEntity().consumeContent();
		      if (statusCode != HttpStatus.SC_OK) {
		        throw new OAuthNotAuthorizedException();
		      }
		      result = true;
        } catch (OAuthMessageSignerException e) {
        	result = false;
        } catch (OAuthNotAuthorizedException e) {
        	result = false;
        } catch (OAuthExpectationFailedException e) {
        	result = false;
        } catch (OAuthCommunicationException e) {
        	result = false;
        } catch (UnsupportedEncodingException e) {
        	result = false;
        } catch (ClientProtocolException e) {
        	result = false;
        } catch (IOException e) {
        	result = false;
        } finally {
					httpClient.getConnectionManager().shutdown();
					provider	= null;
					consumer	= null;
				
					// 通知
					showTwitterResult(result);
				}
	}

	// Twitter結果の通知
	private void showTwitterResult(boolean result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_title_twitter);
		builder.setMessage(result ? R.string.share_text_twitter_success : R.string.share_text_twitter_failure);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.create().show();
	}

	// Facebookポスト
	private void postFacebook(){

		// 文字列を生成
		String text = getString(R.string.share_phrase_facebook);
		// Replaces the #APP_NAME and #URL_FACEBOOK placeholders, then joins the app name, the
		// share URL and that text into a JSON attachment string by plain concatenation. It is
		// posted through the stream.publish dialog, with a result dialog on completion or error
		// and nothing on cancel. facebook must already hold a token or have been authorised.
		text = text.replace("#APP_NAME", getText(R.string.app_name));
		text = text.replace("#URL_FACEBOOK", getText(R.string.url_share_facebook));

		// JSON形式で文字列を生成
		StringBuilder sb = new StringBuilder();
		sb.append("{\"name\":\"");
		sb.append(getText(R.string.app_name));
		sb.append("\",\"href\":\"");
		sb.append(getText(R.string.url_share_facebook));
		sb.append("\",\"description\":\"");
		sb.append(text);
		sb.append("\",\"properties\":{\"mobi-book\":{\"text\":\"www.bookstore.example\",\"href\":\"http://www.bookstore.example\"}}}");

		// 投稿パラメータを設定
		Bundle params = new Bundle();
		params.putString("attachment", sb.toString());

		// 投稿ページへの遷移
		facebook.dialog(CommonViewActivity.this, "stream.publish", params, new DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				// 通知
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewActivity.this);
				builder.setTitle(R.string.share_title_facebook);
				builder.setMessage(R.string.share_text_facebook_failure);
				builder.setPositiveButton(R.string.label_ok, null);
				builder.create().show();
			}

			@Override
			public void onError(DialogError e) {
				// 通知
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewActivity.this);
				builder.setTitle(R.string.share_title_facebook);
				builder.setMessage(R.string.share_text_facebook_failure);
				builder.setPositiveButton(R.string.label_ok, null);
				builder.create().show();
			}

			@Override
			public void onComplete(Bundle values) {
				// 通知
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewActivity.this);
				builder.setTitle(R.string.share_title_facebook);
				builder.setMessage(R.string.share_text_facebook_success);
				builder.setPositiveButton(R.string.label_ok, null);
				builder.create().show();
			}

			@Override
			public void onCancel() {}
		}, true);
	}

	// 初期化
	protected void initPage() {
		// Restores the last page only when settings_reader_page_memory is 0, which is also its
		// default; otherwise currentIndex keeps whatever the subclass set. Must run before
		// initPageViews, which places the scrubber from currentIndex.
		SharedPreferences pref;

		// 初期化
		pref = getSharedPreferences("settings_pref", MODE_PRIVATE);

		// 現在値（最終値）の取得
		if (pref.getInt("settings_reader_page_memory", 0) == 0) {
			currentIndex = getSharedPreferences("reader_pref", Context.MODE_PRIVATE).getInt("reader_last_index", 0);
		}
		animationFlag = pref.getBoolean("settings_reader_page_animation", !(viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML));
		if (viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML && pref.contains("settings_reader_direction")) {
			defaultDirection = pref.getInt("settings_reader_direction", defaultDirection);
		}
	}

	// 共通ビューアーメニュー初期化
	protected void initMenu(BaseAdapter adapter, OnItemClickListener listener) {
		// Wires the menu gallery. Each item view must be a LinearLayout whose second child is a
		// TextView, because the selection listener casts to those to keep the selected title
		// white.
		Gallery gallery = (Gallery)findViewById(R.id.reader_menu);
		gallery.setAdapter(adapter);
		gallery.setSpacing(5);
		gallery.setOnItemClickListener(listener);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// タイトルの文字色を白に固定
				((TextView)((LinearLayout)view).getChildAt(1)).setTextColor(Color.WHITE);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {}
		});
		gallery.setSelection(0);
	}

	// 検索初期化
	protected void initSearch() {
		// 検索ウィジェット
		searchLayout = (TableLayout)findViewById(R.id.reader_search_layout);
		// The button action depends on the Integer tag that showSearchLayout(true, tag) stores on
		// searchLayout, so the panel must have been opened with a tag before the button is
		// pressed. Tags 0 and 1 open a web search with src=all or src=article; tag 2 passes the
		// trimmed text to DictionaryActivity as dictText.
		searchText = (EditText)findViewById(R.id.reader_search_text);

		// 検索ボタン
		ImageButton searchButton = (ImageButton)findViewById(R.id.reader_search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				switch ((Integer)searchLayout.getTag()) {
					case SEARCH_TAG_SEARCH:
						// 検索
						sb.append(getString(R.string.url_search));
						sb.append("src=all&q=");
						sb.append(Uri.encode(searchText.getText().toString().trim()));
						
						// 遷移
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
						startActivity(intent);
						break;

					case SEARCH_TAG_SEARCH_TITLE:
						// 検索
						sb.append(getString(R.string.url_search));
						sb.append("src=article&q=");
						sb.append(Uri.encode(searchText.getText().toString().trim()));
						
						// 遷移
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
						startActivity(intent);
						break;

					case SEARCH_TAG_DICTIONARY:
						// 辞書
						sb.append(searchText.getText().toString().trim());

						// 遷移
						intent = new Intent(CommonViewActivity.this, DictionaryActivity.class);
						intent.putExtra("dictText", sb.toString());
						startActivity(intent);
						break;
				}
			}
		});
	}
	
	// 音楽初期化
	protected void initMusic() {
		// Creates the player bound to the music panel; initMusicList, initMusicButtons and every
		// lifecycle method depend on this having run.
		musicLayout	= (LinearLayout)findViewById(R.id.reader_music_layout);
		musicPlayer = new MusicPlayer(this, musicLayout);
	}

	// 音楽リスト初期化
	protected void initMusicList() {
    // 外部メディアがマウントされている場合再生リストに追加
    String externalStorageState = Environment.getExternalStorageState();
    // Only when external storage is mounted, lists its audio sorted by title and appends each
    // track to mediaList, with a content URI built from its id (id 42 gives the media URI ending
    // in /42). A blank artist is replaced by R.string.text_unknown.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
    	Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "title", "artist" }, null, null, "title");
    	while (cur.moveToNext()) {
    		AudioMeta meta = new AudioMeta();
    		meta.id			= Long.parseLong(cur.getString(0));
    		meta.title	= cur.getString(1);
    		meta.artist	= cur.getString(2);
    		meta.path		= "content://media/external/audio/media/".concat(String.valueOf(meta.id));

    		if (meta.artist == null || "".equals(meta.artist.trim())) {
    			meta.artist = getString(R.string.text_unknown);
    		}
    		
    		musicPlayer.mediaList.add(meta);
    	}
    	cur.close();
    }
	}

	/**
	 * The hide button slides the music panel out. The list button keeps music playing while
	 * MusicListActivity edits both lists, which come back under REQUEST_CODE_MUSICLIST.
	 */
	protected void initMusicButtons() {
		// 音楽プレイヤー非表示ボタン／ハンドラ
		Button musicHideButton = (Button)findViewById(R.id.reader_music_hide);
		musicHideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMusicLayout(false);
			}
		});

		// 音楽設定ボタン／ハンドラ
		Button musicListButton = (Button)findViewById(R.id.reader_music_list);
		musicListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				musicContinueFlag = true;

				Intent intent = new Intent(CommonViewActivity.this, MusicListActivity.class);
				intent.putExtra("MEDIA_LIST", musicPlayer.mediaList);
				intent.putExtra("SELECTED_LIST", musicPlayer.selectedList);
				startActivityForResult(intent, CommonViewActivity.REQUEST_CODE_MUSICLIST);
			}
		});
	}

	// ページ部品初期化
	protected void initPageViews() {
		// ページ数
		pageEntireView	= (FrameLayout)findViewById(R.id.pageEntireView);
		// The touch track leaves a 16 px margin at the left and about 32 px at the right. The
		// index is (x - 16) * pageCount / (width - 48), clamped to 0..pageCount-1 and mirrored for
		// DIRECTION_LEFT. With pageCount 10 and width 368, x 176 gives 5 (4 when mirrored), and x
		// 400 clamps to 9.
		pageImageView		= (ImageView)findViewById(R.id.pageImageView);
		pagePointView		= (ImageView)findViewById(R.id.pagePointView);
		pageLabel				= (TextView)findViewById(R.id.pageLabel);
		pageCurrent			= (TextView)findViewById(R.id.pageCurrent);

		// イメージにタッチハンドラを設定
		pageImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	      int x			= (int)event.getX();
        int index = (int)((x - 16.0F) * pageCount / (pageImageView.getWidth() - 48));
        if (index < 0) {
        	index = 0;
        } else if (index >= pageCount) {
        	index = pageCount;
        }
        if (index == pageCount) {
        	index--;
        }
        if (defaultDirection == DIRECTION_LEFT) {
        	index = pageCount - 1 - index;
        }

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 表示範囲
						if (x >= 16 && x <= pageImageView.getWidth() - 32) {
						}
						break;
	
					// On release, a touch in the left margin jumps to the first page in reading
					// order, one in the right margin to the last, and anything else loads the
					// computed index.
					case MotionEvent.ACTION_UP:
						// ページロード
						if(x < 16){
							load(defaultDirection == DIRECTION_RIGHT ? 0 : pageCount - 1, true);
						}else if(x > pageImageView.getWidth() - 32){
							load(defaultDirection == DIRECTION_RIGHT ? pageCount - 1 : 0, true);
						}else{
							load(index, true);
						}
						break;
	
				// While dragging inside the track, the marker and the page label follow the
				// finger, and the label shows the 1-based page under it.
				case MotionEvent.ACTION_MOVE:
					// ページ選択
					if (x >= 16 && x <= pageImageView.getWidth() - 32) {
						// ポイントの移動
						pagePointView.setPadding(x - 16, 30, 0, 0);

						// ページの移動
						pageCurrent.setPadding(x - 10, 30, 0, 0);
						pageCurrent.setText(String.valueOf(index + 1));
					}
					break;
				}
				return true;
			}
		});

		// The scrubber is placed at the restored page for every type except viewerType 3.
		if(viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML){
			// ページのセット
			setCurrentIndex(currentIndex);
		}
	}

	// ページインデックスの設定
	protected void setCurrentIndex(int index) {
		// Maps the page to a left padding of (width - 48) * position / pageCount, where position
		// is mirrored for DIRECTION_LEFT. With width 368 and pageCount 10, page 5 gives 160, or
		// 128 when mirrored, and the label sits 6 px to the right. Before layout the width is 0,
		// so the display width is used instead. pageCount must be non-zero.
		currentIndex = index;

		int width = pageImageView.getWidth();
		if (width == 0) {
			width = getWindowManager().getDefaultDisplay().getWidth();
		}
		int point = (int)((width - 48) * (float)(defaultDirection == DIRECTION_RIGHT ? index : pageCount - 1 - index) / pageCount);
		pagePointView.setPadding(point, 30, 0, 0);
		pageCurrent.setPadding(point + 6, 30, 0, 0);
		pageCurrent.setText(String.valueOf(index + 1));
	}

	// ＴＯＣのロード
	protected abstract void load(int index, boolean direction);

	// 検索レイアウトの表示＆非表示
	protected void showSearchLayout(boolean flag, int tag) {
		// Animates only when the visibility actually changes. Hiding drops the keyboard first;
		// showing closes the music panel first, so the two panels never overlap. The panel slides
		// in from one width to the left and out the same way over 500 ms.
		if ((flag && searchLayout.getVisibility() == View.INVISIBLE) || (!flag && searchLayout.getVisibility() == View.VISIBLE)) {
			// 入力エリアからフォーカスを外し、キーボードを非表示
			if (!flag) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	
			} else {
				// 音楽レイアウトが表示中の場合非表示
				if (musicLayout.getVisibility() == View.VISIBLE) {
					showMusicLayout(false);
				}
			}
	
			// 開始アニメーションの設定
	    TranslateAnimation anime = new TranslateAnimation(
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? -1.0F : 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? 0.0F : -1.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
    	anime.setDuration(500);
	    searchLayout.startAnimation(anime);
	
	    // レイアウトの表示設定
	    searchLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		}
    
    // The tag is stored whenever flag is true, even if the panel was already open, so reopening
    // with another tag switches the button's action.
    if(flag){
    	searchLayout.setTag(Integer.valueOf(tag));
    }
	}

	// 音楽レイアウトの表示＆非表示
	protected void showMusicLayout(boolean flag) {
		// 検索レイアウトが表示中の場合非表示
		if (searchLayout.getVisibility() == View.VISIBLE) {
			// Closes the search panel first so that only one panel is visible. The music panel
			// slides in from the right edge and out to it over 500 ms.
			showSearchLayout(false, -1);
		}

		if ((flag && musicLayout.getVisibility() != View.VISIBLE) || (!flag && musicLayout.getVisibility() != View.INVISIBLE)) {
			// 開始アニメーションの設定
	    TranslateAnimation anime = new TranslateAnimation(
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? 1.0F : 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? 0.0F : 1.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
    	anime.setDuration(500);
	    musicLayout.startAnimation(anime);
	
			// レイアウトの表示設定
	    musicLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	
	    // 音楽中の場合、プレイボタンを変える
	    if (musicLayout.getVisibility() == View.VISIBLE && musicPlayer.player.isPlaying()) {
				((Button)findViewById(R.id.reader_music_play)).setBackgroundResource(R.drawable.music_playing_selector);
			}
	
	    // Kept in step with the real visibility after each toggle.
	    musicLayoutVisible = musicLayout.getVisibility() == View.VISIBLE;
		}
	}

	// ページレイアウトの表示＆非表示
	protected void showPageLayout(boolean flag) {
		// Slides the scrubber panel vertically by its own height over 500 ms, in when shown and
		// out when hidden, and does nothing if it is already in the requested state.
		if ((flag && pageEntireView.getVisibility() != View.VISIBLE) || (!flag && pageEntireView.getVisibility() != View.INVISIBLE)) {
			// アニメーションの設定
	    TranslateAnimation anime = new TranslateAnimation(
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? 1.0F : 0.0F,
	    		TranslateAnimation.RELATIVE_TO_SELF, flag ? 0.0F : 1.0F);
    	anime.setDuration(500);
    	pageEntireView.startAnimation(anime);
	
			// 可視性
    	pageEntireView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		}
	}

	// 復号
	protected synchronized byte[] decrypt(int index) {
		// Reads the whole asset named by list.get(index).src, so list must hold an entry for
		// index. Every fourth byte (0, 4, 8, ...) has a key byte subtracted, with the key position
		// advancing once per changed byte and wrapping around CRYPT_FLAG. If the asset cannot be
		// opened, null is returned. The method is synchronized so concurrent page loads do not
		// interleave.
		InputStream is = null;
		byte[] buffer = null;
		try {
			is = getAssets().open(list.get(index).src);
			buffer = new byte[is.available()];
			is.read(buffer);

			// 復号
			for (int i = 0, count = 0; i < buffer.length; i += 4, count++) {
				buffer[i] = (byte)(buffer[i] - CommonViewActivity.CRYPT_FLAG[count % CommonViewActivity.CRYPT_FLAG.length]);
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {}
			}
		}
		return buffer;
	}

	// ビューの生成
	protected abstract void initViews();
}
