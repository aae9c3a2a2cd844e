/*
 * Shows the reader's settings screen as a list whose rows depend on the viewer type and SNS flag
 * read from the app's manifest meta-data, with row summaries taken from the "settings_pref" and
 * "share_pref" preferences. A row click is routed by its item id, not its position, to a choice
 * dialog, a checkbox toggle or an account sign-in. Every confirmed change is written to
 * preferences, and the list is redrawn by installing a fresh SettingsAdapter. Choice dialogs are
 * managed dialogs: onCreateDialog builds each once, and onPrepareDialog resets the shared
 * selectedIndex before every showing. Twitter sign-in spans checkTwitter, TwitterActivity and
 * onActivityResult, with the OAuth pair kept across recreation in the saved state; Facebook
 * sign-in runs through a listener passed to authorize.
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Acts as its own item-click listener so that onItemClick can dispatch on the ids SettingsAdapter
 * assigns. Rows are prebuilt views, so a change to what a row shows is made by replacing the
 * adapter, not by notifying it.
 */
public class SettingsActivity extends Activity implements OnItemClickListener{
	/**
	 * Request code for the TwitterActivity started in checkTwitter; onActivityResult handles only
	 * this code and ignores any other.
	 */
	protected static final int REQUEST_CODE_TWITTER_IN_SETTINGS = 101;
	private ListView listview;
	/**
	 * Working choice of whichever single-choice dialog is showing, shared by dialogs 0 to 6. It is
	 * set when a dialog is created or prepared, updated on each item click, and read by that
	 * dialog's Set button; Cancel leaves it as is, and onPrepareDialog overwrites it before the
	 * next showing.
	 */
	private int selectedIndex;
	/**
	 * OAuth pair of a Twitter sign-in in progress. checkTwitter creates it, or reuses a restored
	 * pair, to get a request token; onActivityResult exchanges the PIN with the same pair and then
	 * sets both fields to null.
	 */
	private CommonsHttpOAuthConsumer consumer;
	private OAuthProvider provider;
	/**
	 * Created on demand by checkFacebook and set back to null by every authorize callback. Dialog
	 * 4 calls logout on it, which works because checkFacebook creates it before showing that
	 * dialog.
	 */
	private Facebook facebook;
	/**
	 * Read from manifest meta-data in onCreate. It decides which rows init builds, which id array
	 * getItemId uses and the default of dialog 6. It stays 0 if the package lookup fails.
	 */
	private int viewerType;
	/**
	 * Manifest meta-data value used as the default index of "settings_reader_direction", both in
	 * the direction row and in dialog 5.
	 */
	private int defaultDirection;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(savedInstanceState != null){
			// A sign-in that was under way when the activity was recreated keeps its pair.
			consumer = (CommonsHttpOAuthConsumer)savedInstanceState.getSerializable("consumer");
			provider = (OAuthProvider)savedInstanceState.getSerializable("provider");
		}
		// Looks up the application by the Java package of this class, so the meta-data is found
		// only when that name matches the application package. On NameNotFoundException both
		// fields keep 0 and the stack trace is only printed.
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(this.getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData;
			viewerType = metaData.getInt("FORSIDE_COMMONVIEWER_TYPE");
			defaultDirection = metaData.getInt("FORSIDE_COMMONVIEWER_DEFAULT_DIRECTION");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
    	// The adapter is built only after viewerType and defaultDirection are read, because
    	// SettingsAdapter.init picks its rows and defaults from them.
    	setContentView(R.layout.settings);
    	
		listview = (ListView)findViewById(R.id.settings_list);
		listview.setAdapter(new SettingsAdapter(this));
		listview.setOnItemClickListener(this);
	}
	
	/**
	 * Keeps the sign-in pair while TwitterActivity is open, so that onActivityResult can finish
	 * the exchange even if this activity was destroyed and recreated in between. Both values are
	 * null when no sign-in is running.
	 */
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable("consumer", consumer);
		outState.putSerializable("provider", provider);
	}
	
    /**
     * Back finishes with RESULT_OK instead of the default cancelled result, so the caller sees a
     * normal return from the settings screen. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
    
	/**
	 * Finishes Twitter sign-in. A null data intent, as when TwitterActivity returns without a
	 * result, does nothing and leaves consumer and provider set. Otherwise a non-blank PIN is
	 * traded for an access token, and the PIN, token and secret are stored together. A blank PIN
	 * or any OAuth exception shows the failure message instead, and then no credentials are
	 * written.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_CODE_TWITTER_IN_SETTINGS:
			if(data != null){
				String pin_str = data.getStringExtra("PIN");
				boolean isAllowed = false;
				if(pin_str != null && !"".equals(pin_str.trim())){
					try {
						// Needs the same consumer and provider whose request token TwitterActivity
						// authorized. The consumer's token and secret are read only after this
						// call has replaced them with the access token.
						provider.retrieveAccessToken(consumer, pin_str);
						SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
				    	Editor editor = pref.edit();
				    	editor.putString("share_twitter_pin", pin_str);
				    	editor.putString("share_twitter_access_token", consumer.getToken());
				    	editor.putString("share_twitter_token_secret", consumer.getTokenSecret());
				    	// commit writes synchronously, so the adapter rebuilt below already reads
				    	// the new values.
				    	editor.commit();
				    	
				    	isAllowed = true;
					} catch (OAuthMessageSignerException e) {
					} catch (OAuthNotAuthorizedException e) {
					} catch (OAuthExpectationFailedException e) {
					} catch (OAuthCommunicationException e) {
					}
				}
				// The pair is cleared whether or not the exchange succeeded, so the next
				// checkTwitter starts with a fresh request token. The new adapter then shows the
				// row as set or not set from the stored values.
				provider = null;
				consumer = null;
				listview.setAdapter(new SettingsAdapter(this));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.share_title_twitter);
				builder.setMessage(isAllowed ? R.string.share_text_twitter_success_for_account : R.string.share_text_twitter_failure_for_account);
				builder.setPositiveButton(R.string.label_ok, null);
				AlertDialog ad = builder.create();
				ad.show();
			}
			break;
		default:
			break;
		}
	}
    
	/**
	 * Dispatches on the row id from SettingsAdapter.getItemId, so a setting keeps its case
	 * whatever position it has for the current viewer type. Ids 1, 2, 11, 13 and 15 open dialogs
	 * 0, 1, 2, 5 and 6. Ids 12 and 14 flip a checkbox in place. Ids 21 and 22 go to the account
	 * flows, which show dialogs 3 and 4 when an account is already stored. Ids with no case do
	 * nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch((int)id){
		case 1:
			showDialog(0);
			break;
		case 2:
			showDialog(1);
			break;
		case 11:
			showDialog(2);
			break;
		case 12:
			{
				// The clicked view is the prebuilt row from the adapter, so this checkbox is the
				// one on screen. toggle also fires the listener set in init, which writes the same
				// key with the same value as the write below.
				LinearLayout ll = (LinearLayout)view;
				CheckBox cb = (CheckBox)ll.findViewById(R.id.settings_row_check);
				cb.toggle();
				
				SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
		    	Editor editor = pref.edit();
		    	editor.putBoolean("settings_reader_page_animation", cb.isChecked());
		    	editor.commit();
			}
			break;
		case 13:
			showDialog(5);
			break;
		case 14:
			{
				// Same handling as id 12, for "reader_ruby" on the aozora row.
				LinearLayout ll = (LinearLayout)view;
				CheckBox cb = (CheckBox)ll.findViewById(R.id.settings_row_check);
				cb.toggle();
				
				SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
		    	Editor editor = pref.edit();
		    	editor.putBoolean("reader_ruby", cb.isChecked());
		    	editor.commit();
			}
			break;
		case 15:
			showDialog(6);
			break;
		case 21:
			checkTwitter();
			break;
		case 22:
			checkFacebook();
			break;
		}
	}
	
    /**
     * Treats Twitter as signed in only when PIN, access token and token secret are all non-blank,
     * the same test init uses for the row summary; dialog 3 then offers to clear it or redo it.
     * Otherwise it starts sign-in: a request token is fetched with the out-of-band callback, so
     * the service shows a PIN instead of redirecting. The authorization URL is handed to
     * TwitterActivity, whose PIN comes back in onActivityResult.
     */
    private void checkTwitter(){
    	SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
		String pin_str = pref.getString("share_twitter_pin", "");
		String access_token_str = pref.getString("share_twitter_access_token", "");
		String token_secret_str = pref.getString("share_twitter_token_secret", "");
		
		if(pin_str != null && !"".equals(pin_str.trim()) && access_token_str != null && !"".equals(access_token_str.trim()) && token_secret_str != null && !"".equals(token_secret_str.trim())){
			showDialog(3);
		}else{
			// An existing consumer or provider, such as one restored from saved state, is reused
			// rather than replaced.
			if(consumer == null)
				consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
			if(provider == null)
				provider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");
			
			try {
				// Performs the request-token call on the calling thread and returns the URL the
				// user must open to authorize that token.
				String url = provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
				Intent intent = new Intent(this, TwitterActivity.class);
				intent.putExtra("URL", url);
				startActivityForResult(intent, REQUEST_CODE_TWITTER_IN_SETTINGS);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
				// Only a communication failure is shown to the user. The other OAuth exceptions
				// are printed, and the screen stays as it was.
				new AlertDialog.Builder(this).setTitle(R.string.share_title_twitter).setMessage(R.string.share_text_twitter_failure_for_account).setPositiveButton(R.string.label_ok, null).show();
			}
		}
    }
    
    /**
     * Treats Facebook as signed in when a non-blank access token is stored, and then shows dialog
     * 4. Otherwise it runs authorize with the "publish_stream" permission. Each of the four
     * callbacks drops the Facebook instance, rebuilds the list so the row summary updates, and
     * shows a success or failure message; only onComplete stores a token.
     */
    private void checkFacebook(){
    	// An instance left from an earlier call is reused, as when dialog 4 logs out and then
    	// calls checkFacebook again.
    	if(facebook == null)
    		facebook = new Facebook();

    	SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
		String token_str = pref.getString("share_facebook_access_token", "");
		if(token_str != null && !"".equals(token_str.trim())){
			showDialog(4);
		}else{
    		facebook.authorize(this, getString(R.string.facebook_api_key), new String[]{ "publish_stream" }, new DialogListener(){
    			public void onCancel() {
    				facebook = null;
    				listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
    				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
    				builder.setTitle(R.string.share_title_facebook);
    				builder.setMessage(R.string.share_text_facebook_failure_for_account);
    				builder.setPositiveButton(R.string.label_ok, null);
    				AlertDialog ad = builder.create();
    				ad.show();
    			}

    			public void onComplete(Bundle values) {
    				facebook.setAccessExpires(0);
    				
    				SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
    		    	Editor editor = pref.edit();
    		    	// The token is the only Facebook value kept. If the returned bundle lacks
    		    	// "access_token", storing null removes the key, so checkFacebook and init read
    		    	// the account as not signed in.
    		    	editor.putString("share_facebook_access_token", values.getString("access_token"));
    		    	editor.commit();
    		    	
    		    	facebook = null;
    				listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
    				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
    				builder.setTitle(R.string.share_title_facebook);
    				builder.setMessage(R.string.share_text_facebook_success_for_account);
    				builder.setPositiveButton(R.string.label_ok, null);
    				AlertDialog ad = builder.create();
    				ad.show();
    			}

    			public void onError(DialogError e) {
    				facebook = null;
    				listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
    				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
    				builder.setTitle(R.string.share_title_facebook);
    				builder.setMessage(R.string.share_text_facebook_failure_for_account);
    				builder.setPositiveButton(R.string.label_ok, null);
    				AlertDialog ad = builder.create();
    				ad.show();
    			}

    			public void onFacebookError(FacebookError fe) {
    				facebook = null;
    				listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
    				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
    				builder.setTitle(R.string.share_title_facebook);
    				builder.setMessage(R.string.share_text_facebook_failure_for_account);
    				builder.setPositiveButton(R.string.label_ok, null);
    				AlertDialog ad = builder.create();
    				ad.show();
    			}
    		});
		}
    }
	
	/**
	 * Builds every row view once in init and keeps the views in list in display order, which must
	 * match, entry for entry, the id array for the current viewerType. getView returns the stored
	 * view and ignores convertView, so rows are never recycled. Besides the ids explained for
	 * id_epub, 13 is the photo direction row, 14 the "reader_ruby" row and 15 the "reader_kumi"
	 * row.
	 */
	private class SettingsAdapter extends BaseAdapter{
		private Context context;
		/**
		 * One id per row position for viewerType 0 and 2. 0, 10, 20 and 30 are section headers,
		 * 31 is the version row, and onItemClick switches on the rest: 1 is TOC display type, 2 is
		 * background, 11 is page memory, 12 is page animation, 21 is Twitter and 22 is Facebook.
		 */
		private long[] id_epub = {0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 31};
		/**
		 * Photo rows: no TOC display type row, and a direction row (13) after page animation.
		 */
		private long[] id_photo = {0, 2, 10, 11, 12, 13, 20, 21, 22, 30, 31};
		/**
		 * Aozora rows: no TOC section and no page animation; ruby (14) and "reader_kumi" (15)
		 * follow page memory.
		 */
		private long[] id_aozora = {10, 11, 14, 15, 20, 21, 22, 30, 31};
		private ArrayList<View> list = new ArrayList<View>();
		/**
		 * Set in init from manifest meta-data. When it is false, the three account rows are
		 * missing and getItemId shifts the last two positions past their ids.
		 */
		private boolean useSns;

		private SettingsAdapter(Context context){
			this.context = context;
			init();
		}
		
		/**
		 * Adds rows in a fixed order: the TOC section unless the type is aozora, the reader
		 * section, the account section when SNS is on, then the info section. Each stored int is
		 * used directly as an index into its string array, so stored values must stay within each
		 * array's range. Example for photo with SNS: header, background, reader header, page
		 * memory, animation, direction, account header, Twitter, Facebook, info header and
		 * version, which gives eleven rows matching id_photo.
		 */
		private void init(){
			//TOCの設定
			SharedPreferences prefSettings = context.getSharedPreferences("settings_pref", MODE_PRIVATE);
			int index;
			
			if(viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML){
				TextView headerView = (TextView)View.inflate(context, R.layout.settings_header, null);
				headerView.setText(R.string.settings_toc_title);
				list.add(headerView);
			
				// Only the EPUB types get the display type row, which is id 1 in id_epub.
				if(viewerType == Constants.VIEWER_TYPE_EPUB || viewerType == Constants.VIEWER_TYPE_EPUB_VERTICAL){
					LinearLayout ll = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
					TextView topView = (TextView)ll.findViewById(R.id.settings_row_top);
					TextView bottomView = (TextView)ll.findViewById(R.id.settings_row_bottom);
					Button moreView = (Button)ll.findViewById(R.id.settings_row_more);
					
					topView.setText(R.string.settings_toc_display_type);
					index = prefSettings.getInt("settings_toc_display_type", 0);
					bottomView.setText(getResources().getStringArray(R.array.toc_display_type_list)[index]);
					moreView.setVisibility(View.VISIBLE);
					
					list.add(ll);
				}
			
				// Background row for every type except aozora; id 2.
				LinearLayout ll = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topView = (TextView)ll.findViewById(R.id.settings_row_top);
				TextView bottomView = (TextView)ll.findViewById(R.id.settings_row_bottom);
				Button moreView = (Button)ll.findViewById(R.id.settings_row_more);
				
				topView.setText(R.string.settings_toc_bagkround);
				index = prefSettings.getInt("settings_toc_background", 0);
				bottomView.setText(getResources().getStringArray(R.array.toc_bookshelf_list)[index]);
				moreView.setVisibility(View.VISIBLE);
				
				list.add(ll);
			}

			//Readerの設定
			TextView headerView = (TextView)View.inflate(context, R.layout.settings_header, null);
			headerView.setText(R.string.settings_reader_title);
			list.add(headerView);
			
			LinearLayout ll = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
			TextView topView = (TextView)ll.findViewById(R.id.settings_row_top);
			TextView bottomView = (TextView)ll.findViewById(R.id.settings_row_bottom);
			Button moreView = (Button)ll.findViewById(R.id.settings_row_more);
			
			topView.setText(R.string.settings_reader_page_memory);
			index = prefSettings.getInt("settings_reader_page_memory", 0);
			bottomView.setText(getResources().getStringArray(R.array.reader_page_memory_list)[index]);
			moreView.setVisibility(View.VISIBLE);
			
			list.add(ll);
			
			// The checkbox listener writes every change straight to preferences, including the
			// toggle made by onItemClick for id 12. Animation counts as on until the key is stored
			// as false.
			if(viewerType != Constants.VIEWER_TYPE_AOZORA_XHTML){
				LinearLayout ll1 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topView1 = (TextView)ll1.findViewById(R.id.settings_row_top);
				CheckBox checkView1 = (CheckBox)ll1.findViewById(R.id.settings_row_check);
				
				topView1.setText(R.string.settings_reader_page_animation);
				boolean checkValue = prefSettings.getBoolean("settings_reader_page_animation", true);
				checkView1.setChecked(checkValue);
				checkView1.setVisibility(View.VISIBLE);
				checkView1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
				    	Editor editor = pref.edit();
				    	editor.putBoolean("settings_reader_page_animation", isChecked);
				    	editor.commit();
					}
				});
				
				list.add(ll1);
			}
			
			// Direction row, photo only; like dialog 5, it takes its default from
			// defaultDirection.
			if(viewerType == Constants.VIEWER_TYPE_PHOTO){
				LinearLayout ll1 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topView1 = (TextView)ll1.findViewById(R.id.settings_row_top);
				TextView bottomView1 = (TextView)ll1.findViewById(R.id.settings_row_bottom);
				Button moreView1 = (Button)ll1.findViewById(R.id.settings_row_more);
				
				topView1.setText(R.string.settings_reader_direction);
				index = prefSettings.getInt("settings_reader_direction", defaultDirection);
				bottomView1.setText(getResources().getStringArray(R.array.reader_direction_list)[index]);
				moreView1.setVisibility(View.VISIBLE);
				
				list.add(ll1);
			}
			
			// Aozora only: the ruby checkbox, on by default, followed by the "reader_kumi" row.
			if(viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML){
				LinearLayout ll1 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topView1 = (TextView)ll1.findViewById(R.id.settings_row_top);
				CheckBox checkView1 = (CheckBox)ll1.findViewById(R.id.settings_row_check);
				
				topView1.setText(R.string.settings_reader_ruby);
				boolean checkValue = prefSettings.getBoolean("reader_ruby", true);
				checkView1.setChecked(checkValue);
				checkView1.setVisibility(View.VISIBLE);
				checkView1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
				    	Editor editor = pref.edit();
				    	editor.putBoolean("reader_ruby", isChecked);
				    	editor.commit();
					}
				});
				
				list.add(ll1);
				
				LinearLayout ll2 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topView2 = (TextView)ll2.findViewById(R.id.settings_row_top);
				TextView bottomView2 = (TextView)ll2.findViewById(R.id.settings_row_bottom);
				Button moreView2 = (Button)ll2.findViewById(R.id.settings_row_more);
				
				topView2.setText(R.string.settings_reader_tategaki);
				// Only aozora builds this row, so the default of 0 agrees with dialog 6's default
				// for that type.
				index = prefSettings.getInt("reader_kumi", 0);
				bottomView2.setText(getResources().getStringArray(R.array.kumi_list)[index]);
				moreView2.setVisibility(View.VISIBLE);
				
				list.add(ll2);
			}
			
			//SNSの設定
			try {
				// Reads the SNS flag from meta-data in the same way as onCreate. If the lookup
				// fails, both the account section and the info section are left out.
				Bundle b = getPackageManager().getApplicationInfo(this.getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData;
				useSns = b.getBoolean("FORSIDE_COMMONVIEWER_USE_SNS");
				if(useSns){
					headerView = (TextView)View.inflate(context, R.layout.settings_header, null);
					headerView.setText(R.string.settings_account_title);
					list.add(headerView);

					//各SNSの設定
					SharedPreferences prefShare = context.getSharedPreferences("share_pref", MODE_PRIVATE);
					LinearLayout ll1 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
					TextView topView1 = (TextView)ll1.findViewById(R.id.settings_row_top);
					TextView bottomView1 = (TextView)ll1.findViewById(R.id.settings_row_bottom);
					Button moreView1 = (Button)ll1.findViewById(R.id.settings_row_more);
					
					topView1.setText(R.string.settings_account_twitter);
					String pin_str = prefShare.getString("share_twitter_pin", "");
					String access_token = prefShare.getString("share_twitter_access_token", "");
					String token_secret = prefShare.getString("share_twitter_token_secret", "");
					// Twitter reads as set only when all three values are non-blank, the same test
					// checkTwitter uses.
					if(pin_str != null && !"".equals(pin_str.trim()) && access_token != null && !"".equals(access_token.trim()) && token_secret != null && !"".equals(token_secret.trim()))
						bottomView1.setText(R.string.label_setted);
					else
						bottomView1.setText(R.string.label_not_setted);
					moreView1.setVisibility(View.VISIBLE);
					
					list.add(ll1);
					
					LinearLayout ll2 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
					TextView topView2 = (TextView)ll2.findViewById(R.id.settings_row_top);
					TextView bottomView2 = (TextView)ll2.findViewById(R.id.settings_row_bottom);
					Button moreView2 = (Button)ll2.findViewById(R.id.settings_row_more);
					
					topView2.setText(R.string.settings_account_facebook);
					String token = prefShare.getString("share_facebook_access_token", "");
					if(token != null && !"".equals(token.trim()))
						bottomView2.setText(R.string.label_setted);
					else
						bottomView2.setText(R.string.label_not_setted);
					moreView2.setVisibility(View.VISIBLE);
					
					list.add(ll2);
				}
				
				// The info section is added whether or not SNS is on and comes last, which
				// getItemId relies on when it maps the final two positions.
				headerView = (TextView)View.inflate(context, R.layout.settings_header, null);
				headerView.setText(R.string.settings_info_title);
				list.add(headerView);

				LinearLayout linear1 = (LinearLayout)View.inflate(context, R.layout.settings_row, null);
				TextView topTextView1 = (TextView)linear1.findViewById(R.id.settings_row_top);
				TextView bottomTextView1 = (TextView)linear1.findViewById(R.id.settings_row_bottom);
				Button buttonView1 = (Button)linear1.findViewById(R.id.settings_row_more);
				
				topTextView1.setText(R.string.settings_info_version);
				String version_info = getString(R.string.app_viewer_name).concat("\n").concat(getString(R.string.app_module_version));
				bottomTextView1.setText(version_info);
				// INVISIBLE rather than GONE hides the button but keeps its space in the row
				// layout.
				buttonView1.setVisibility(View.INVISIBLE);
				
				list.add(linear1);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returning false tells the list that some rows are disabled, so it asks isEnabled for
		 * each position.
		 */
		public boolean areAllItemsEnabled(){
			return false;
		}
		
		/**
		 * Headers 0, 10, 20 and 30 and the version row 31 cannot be clicked. Every other id is
		 * enabled, including -1 for an unknown viewer type.
		 */
		public boolean isEnabled(int position){
			int id = (int)getItemId(position);
			if(id == 0 || id == 10 || id == 20 || id == 30 || id == 31)
				return false;
			else
				return true;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself; rows are identified through getItemId instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Maps a position to its row id through the array for the current viewerType. Any other
		 * viewerType gets -1, which matches no case in onItemClick and no disabled id in
		 * isEnabled. Every array ends with the account rows (20, 21, 22) and the info rows (30,
		 * 31); without the account rows the info rows take their positions.
		 */
		public long getItemId(int position) {
			// Example: EPUB without SNS has 8 rows, so positions 6 and 7 become 9 and 10, which
			// give ids 30 and 31 from id_epub.
			if(!useSns && position >= list.size() - 2)
				position += 3;
			return viewerType == Constants.VIEWER_TYPE_EPUB || viewerType == Constants.VIEWER_TYPE_EPUB_VERTICAL ? id_epub[position]
					: (viewerType == Constants.VIEWER_TYPE_PHOTO ? id_photo[position]
					: (viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML ? id_aozora[position] : -1));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the prebuilt row for the position. convertView is ignored because each row
			// is a distinct view that holds its own state.
			return list.get(position);
		}
	}

	/**
	 * Builds each dialog once per id for the activity's managed dialogs; later showings reuse it
	 * after onPrepareDialog. Dialogs 0, 1, 2, 5 and 6 follow one pattern: start at the stored
	 * index, track clicks in selectedIndex, and on Set store the choice under the row's key and
	 * rebuild the list. None can be cancelled by back or an outside touch, so only a button closes
	 * them. An id outside 0 to 6 returns null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
		switch(id){
		case 0:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_toc_display_type);
				selectedIndex = pref.getInt("settings_toc_display_type", 0);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.toc_display_type_list), selectedIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    selectedIndex = which;
	                }
	             });
				// Cancel stores nothing. selectedIndex keeps the discarded choice until
				// onPrepareDialog resets it.
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.putInt("settings_toc_display_type", selectedIndex);
    			    	editor.commit();
                    	dialog.dismiss();
                        // A new adapter rebuilds every row, so the summary shows the stored
                        // choice.
                        listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                    }
                 });
				dialog = builder.create();
				break;
			}
		case 1:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_toc_bagkround);
				selectedIndex = pref.getInt("settings_toc_background", 0);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.toc_bookshelf_list), selectedIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.putInt("settings_toc_background", selectedIndex);
    			    	editor.commit();
                    	dialog.dismiss();
                        listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                    }
                 });
				dialog = builder.create();
				break;
			}
		case 2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_reader_page_memory);
				selectedIndex = pref.getInt("settings_reader_page_memory", 0);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.reader_page_memory_list), selectedIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.putInt("settings_reader_page_memory", selectedIndex);
    			    	editor.commit();
                    	dialog.dismiss();
                        listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                    }
                 });
				dialog = builder.create();
				break;
			}
		// Shown when Twitter credentials are stored. Set always removes all three values. If the
		// choice at index 1 was picked, checkTwitter then starts a fresh sign-in, which now takes
		// the sign-in branch because the values are gone.
		case 3:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.share_title_twitter);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.share_settings), 0, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.remove("share_twitter_pin");
    			    	editor.remove("share_twitter_access_token");
    			    	editor.remove("share_twitter_token_secret");
    			    	editor.commit();
                    	dialog.dismiss();
                        listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                        if(selectedIndex == 1)
                        	checkTwitter();
                    }
                 });
				dialog = builder.create();
				break;
			}
		// Facebook counterpart of dialog 3: Set removes the stored token and logs out, printing
		// any network error. Index 1 then runs checkFacebook, which reuses the existing instance
		// to authorize again.
		case 4:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.share_title_facebook);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.share_settings), 0, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("share_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.remove("share_facebook_access_token");
    			    	editor.commit();
    			    	try {
							facebook.logout(SettingsActivity.this);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
                    	dialog.dismiss();
                        listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                        if(selectedIndex == 1)
                        	checkFacebook();
                    }
                 });
				dialog = builder.create();
				break;
			}
		case 5:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_reader_direction);
				// The default comes from the manifest meta-data, read in onCreate.
				selectedIndex = pref.getInt("settings_reader_direction", defaultDirection);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.reader_direction_list), selectedIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.putInt("settings_reader_direction", selectedIndex);
    			    	editor.commit();
                    	dialog.dismiss();
    			    	listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                    }
                 });
				dialog = builder.create();
				break;
			}
		case 6:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_reader_tategaki);
				// The default is 0 for aozora and 1 for other types, and onPrepareDialog uses the
				// same rule.
				selectedIndex = pref.getInt("reader_kumi", viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML ? 0 : 1);
				builder.setCancelable(false);
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.kumi_list), selectedIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    selectedIndex = which;
	                }
	             });
				builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 });
				builder.setPositiveButton(R.string.label_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
    			    	Editor editor = pref.edit();
    			    	editor.putInt("reader_kumi", selectedIndex);
    			    	editor.commit();
                    	dialog.dismiss();
                    	listview.setAdapter(new SettingsAdapter(SettingsActivity.this));
                    }
                 });
				dialog = builder.create();
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Runs before every showing of a managed dialog and resets both selectedIndex and the checked
	 * item from preferences. Without this, a reused dialog would keep its last click, including
	 * one that was cancelled. Every id here is built by AlertDialog.Builder, so the cast holds.
	 */
	public void onPrepareDialog(int id, Dialog dialog){
		SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
		switch(id){
		case 0:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = pref.getInt("settings_toc_display_type", 0);
				ad.getListView().setItemChecked(selectedIndex, true);
				break;
			}
		case 1:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = pref.getInt("settings_toc_background", 0);
				ad.getListView().setItemChecked(selectedIndex, true);
				break;
			}
		case 2:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = pref.getInt("settings_reader_page_memory", 0);
				ad.getListView().setItemChecked(selectedIndex, true);
				break;
			}
		// The account dialogs always reopen on index 0, matching the initial checked item set in
		// onCreateDialog.
		case 3:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = 0;
				ad.getListView().setItemChecked(0, true);
				break;
			}
		case 4:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = 0;
				ad.getListView().setItemChecked(0, true);
				break;
			}
		case 5:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = pref.getInt("settings_reader_direction", defaultDirection);
				ad.getListView().setItemChecked(selectedIndex, true);
				break;
			}
		case 6:
			{
				AlertDialog ad = (AlertDialog)dialog;
				selectedIndex = pref.getInt("reader_kumi", viewerType == Constants.VIEWER_TYPE_AOZORA_XHTML ? 0 : 1);
				ad.getListView().setItemChecked(selectedIndex, true);
				break;
			}
		}
	}
}
