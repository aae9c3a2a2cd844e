package torvozo.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BCAdsClientBanner {
	private static final String BROWSER_NAME = "app_android";
	public static final int START = 0, MIDDLE = 1, EXIT = 2;
	private static final int VERSION = 2;
	private static final int HTTP_STATUS_OK = 200;
	private static final String step = "1.0.0";
	private static String deviceid = null;
	private static int refreshMin = 10; // set initial default to 10 min
	private static int addexposureMin = 17; // set initial default to 17 min
	private SharedPreferences sharedPrefs = null;
	private String sharedPrefKeyClientId = "_torvozo";
	private String sharedPrefKeyExposures = "_exposure";
	private String clickUrl = "http://click.torvozo.net/click.php";
	private Handler timerRefreshHandler, timerExposureHandler;
	private Runnable RefreshTask = new Runnable() {
		public void run() {
			try {
				fetchAdsToCache(fetchAdsUrl.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			timerRefreshHandler.postDelayed(this, refreshMin * 60 * 1000); // call
																			// this
																			// runnable
																			// every
																			// refreshMin
		}
	};
	private Runnable ExposureTask = new Runnable() {
		public void run() {
			sendExposures();
			timerExposureHandler.postDelayed(this, addexposureMin * 60 * 1000); // call
																				// this
																				// runnable
																				// every
																				// addexposureMin
		}
	};
	protected static final boolean debug = false;

	private String clientid;
	private Context context;
	private int partnerid, imgsize, requestNumber = 0;
	private ArrayList<TxtBanner> txtAdsCache;
	private ArrayList<ImgBanner> imgAdsCache;

	private Banner banner;
	private HashMap<String, Integer> cidExposures;
	private StringBuffer connectUrl = new StringBuffer(
			"http://apps.torvozo.net/connect.php");
	private StringBuffer fetchAdsUrl = new StringBuffer(
			"http://apps.torvozo.net/fetchads.php");

	private StringBuffer mAdsClickUrl = new StringBuffer(
			"http://apps.torvozo.net/click.php");
	private String addExposuresUrl = "http://apps.torvozo.net/addexposures.php";
	private String showPngUrl = "http://apps.torvozo.net/showpng.php";

	/**
	 * Constructor
	 * 
	 * @param partnerid
	 *            your id at torvozo
	 * @param imgsize
	 *            size of the image
	 * @param contxt
	 *            the context of the activity
	 */
	public BCAdsClientBanner(int partnerid, int imgsize, Context contxt) {
		this(partnerid, imgsize, contxt, false);
	}

	/**
	 * Constructor
	 * 
	 * @param partnerid
	 *            your id at torvozo
	 * @param imgsize
	 *            size of the image
	 * @param contxt
	 *            the context of the activity
	 * @param isSplash
	 *            if true, initiate the Splash page overlay otherwise do not.
	 *            (optional) default value is false.
	 */
	public BCAdsClientBanner(int partnerid, int imgsize, Context contxt,
			boolean isSplash) {

		log("isSplash : " + isSplash);

		if (contxt == null)
			throw new RuntimeException("Context is missing");

		this.context = contxt;
		this.partnerid = partnerid;
		if (imgsize <= 4 && imgsize >= 1)
			this.imgsize = imgsize;
		else
			this.imgsize = 3;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceid = tm.getDeviceId();

		// sharedPrefs keys are prefixed with partnerid to support multiple
		// partner ids
		sharedPrefKeyClientId = partnerid + sharedPrefKeyClientId;
		sharedPrefKeyExposures = partnerid + sharedPrefKeyExposures;

		// initialize banners cache
		imgAdsCache = new ArrayList<ImgBanner>();
		txtAdsCache = new ArrayList<TxtBanner>();
		cidExposures = new HashMap<String, Integer>();

		initClientId();

		fetchAdsUrl.append("?partnerid=");
		fetchAdsUrl.append(partnerid);
		fetchAdsUrl.append("&clientid=");
		fetchAdsUrl.append(clientid);
		fetchAdsUrl.append("&v=");
		fetchAdsUrl.append(VERSION);
		fetchAdsUrl.append("&mads=1");
		
		if(isSplash) fetchAdsUrl.append("&get=splash");
		
		// fires up retrieval of online ads from our server
		fetchAdsToCache(fetchAdsUrl.toString());

		// timers
		timerRefreshHandler = new Handler();
		timerExposureHandler = new Handler();

		timerRefreshHandler.postDelayed(RefreshTask, refreshMin * 60 * 1000); // start
																				// after
																				// x
																				// min
		timerExposureHandler.postDelayed(ExposureTask, addexposureMin * 60
				* 1000); // start after x min
	}

	/*
	 * gets user id from torvozo server
	 */
	private void initClientId() {
		connectUrl.append("?partnerid=");
		connectUrl.append(partnerid);
		connectUrl.append("&v=");
		connectUrl.append(VERSION);
		connectUrl.append("&duid=");
		connectUrl.append(deviceid);
		connectUrl.append("&step=");
		connectUrl.append(step);
		connectUrl.append("&platform=");
		connectUrl.append("android_" + Build.VERSION.RELEASE);
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId,
				Context.MODE_PRIVATE);

		if (sharedPrefs.contains("clientid")) {
			clientid = sharedPrefs.getString("clientid", null);
			connectUrl.append("&clientid=");
			connectUrl.append(clientid);
		}

		try {
			InputStream in = httpCall(connectUrl.toString());

			String response = getTextFromInputStream(in);
			// response is a ";"-separated list of key=value settings
			in.close();
			StringTokenizer st = new StringTokenizer(response, ";", false);
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.indexOf("clientid=") >= 0) {
					clientid = token.replace("clientid=", "");
				}
				if (token.indexOf("refresh_min=") >= 0) {
					refreshMin = Integer.parseInt(token.replace("refresh_min=",
							""));
				}
				if (token.indexOf("addexposure_min=") >= 0) {
					addexposureMin = Integer.parseInt(token.replace(
							"addexposure_min=", ""));
				}
			}

			if (clientid != null) {
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putString("clientid", clientid);
				prefsEditor.commit();
			}
		} catch (IOException e) {
			Log.e("TorvoZo Android SDK",
					"Unable to fetch client id from server.");
		}
	}

	private void fetchAdsToCache(String url) {
		try {
			InputStream in = httpCall(url);

			String response = getTextFromInputStream(in);
			in.close();
			log(response);
			// the answer replaces the cached ads
			txtAdsCache.clear();
			imgAdsCache.clear();

			StringTokenizer rows = new StringTokenizer(response, "\n", false);
			while (rows.hasMoreTokens()) {
				String row = rows.nextToken();
				ArrayList<String> mAds = new ArrayList<String>();
				ArrayList<String> splashAds = new ArrayList<String>();

				if (row.indexOf("text=") == -1) { // only works for image
					// retrieves cntr, cid from response string
					StringTokenizer st = new StringTokenizer(row, ";", false);
					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");

					if (st.hasMoreTokens()) {
						// check if it contains mads or splash response
						if (row.indexOf("url_show=") == -1) {
							mAds = getmAdsData(st);	
						} else {
							splashAds = getSplashAdsData(st);
						}
					}

					ImgBanner imgAd = new ImgBanner(cntr, cid,
							getClickUrl(cntr, cid), mAds, splashAds);
					imgAdsCache.add(imgAd);
				} else { // only works for text
					StringTokenizer st = new StringTokenizer(row, ";", false);
					String cntr = st.nextToken().replace("cntr=", "");
					String cid = st.nextToken().replace("cid=", "");
					String text = st.nextToken().replace("text=", "");
					
					if (st.hasMoreTokens()) {
						mAds = getmAdsData(st);
					}

					TxtBanner textAd = new TxtBanner(cntr, cid,
							getClickUrl(cntr, cid), text, mAds, splashAds);
					txtAdsCache.add(textAd);
				}
			}

		} catch (IOException e) {
			Log.e("TorvoZo Android SDK", "Unable to fetch ads from server.");
		}
	}

	/**
	 * Return an ArrayList of mAds Data
	 * 
	 * @param st
	 *            a StringTokenizer of the server's string
	 * @return an ArrayList of all the mAds Data
	 */
	private ArrayList<String> getmAdsData(StringTokenizer st) {
		ArrayList<String> mAds = new ArrayList<String>();

		mAds.add(URLDecoder.decode(st.nextToken().replace("mtype=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("mtitle=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("mmsg=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("mmtype=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("mmurl=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("murl=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("mcall=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("msmsto=", "")));
		mAds.add(URLDecoder.decode(st.nextToken().replace("msmsmsg=", "")));

		return mAds;
	}
	
	/**
	 * Return an ArrayList of splash Data
	 * 
	 * @param st
	 *            a StringTokenizer of the server's string
	 * @return an ArrayList of all the splash Data
	 */
	private ArrayList<String> getSplashAdsData(StringTokenizer st) {
		ArrayList<String> splashAds = new ArrayList<String>();

		splashAds.add(URLDecoder.decode(st.nextToken().replace("question=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("bgcolor=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("url_show=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("url_click=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("url_redirect=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("img_width=", "")));
		splashAds.add(URLDecoder.decode(st.nextToken().replace("img_height=", "")));

		return splashAds;
	}

	private String getClickUrl(String cntr, String cid) {
		StringBuffer clickURL = new StringBuffer(clickUrl);

		clickURL.append("?partnerid=");
		clickURL.append(partnerid);
		clickURL.append("&cid=");
		clickURL.append(cid);
		clickURL.append("&cntr=");
		clickURL.append(cntr);
		clickURL.append("&duid=");
		clickURL.append(deviceid);
		clickURL.append("&browser=");
		clickURL.append(BROWSER_NAME);
		clickURL.append("&ts=");
		clickURL.append(createTs());

		return clickURL.toString();
	}

	/**
	 * Where the ads fetching occurs. Ads fetched from here will be round robin
	 * if there are more than one available.
	 * 
	 * @return Banner object whose getItem() method holds the ad content, or
	 *         null if no ads are cached.
	 */
	public Banner getBanner() {
		requestNumber++;

		/**
		 * Txt or Img ads ? text ads take priority over image ads.
		 */

		if (!txtAdsCache.isEmpty()) {

			// bit of a fancy math to handle roundrobin.
			int nidx = (requestNumber - 1)
					% Math.min(txtAdsCache.size(), requestNumber);
			log(Integer.toString(nidx));

			banner = txtAdsCache.get(nidx);

		} else if (!imgAdsCache.isEmpty()) {
			// only load image ads when required. otherwise save server call.
			int nidx = (requestNumber - 1)
					% Math.min(imgAdsCache.size(), requestNumber);

			if (imgAdsCache.get(nidx).getItem() == null) {
				getImage(nidx);
			}

			banner = imgAdsCache.get(nidx);

		} else {
			return null;
		}

		// constantly updates the exposures (cidExposures) for every call.
		String cid = banner.getCid();
		if (cidExposures.containsKey(cid)) {
			cidExposures.put(cid, cidExposures.get(cid).intValue() + 1);
		} else {
			cidExposures.put(cid, 1);
		}

		return banner;
	}

	/**
	 * Opens the ad link, or the mAds landing page for mAds, when the ad is
	 * clicked.
	 * 
	 */
	public void clickAd() {
		Intent viewIntent;

		if (banner.getmAds().isEmpty()) { // Condition : url
			log(banner.getLink());

			viewIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(banner.getLink()));

		} else { // mAds clicks
			// register clicks into torvozo server
			StringBuffer clickRegisterUrl = new StringBuffer(mAdsClickUrl);
			clickRegisterUrl.append("?partnerid=");
			clickRegisterUrl.append(partnerid);
			clickRegisterUrl.append("&cid=");
			clickRegisterUrl.append(banner.getCid());
			clickRegisterUrl.append("&clientid=");
			clickRegisterUrl.append(clientid);

			try {
				InputStream in = httpCall(clickRegisterUrl.toString());
				in.close();
			} catch (IOException e) {
				Log.e("TorvoZo Android SDK", "mAds Clicks register failed.");
			}

			// prepare intent
			viewIntent = new Intent();
			Bundle mAdsData = new Bundle();
			mAdsData.putString("mtype", banner.getmAds().get(0));
			mAdsData.putString("mtitle", banner.getmAds().get(1));
			mAdsData.putString("mmsg", banner.getmAds().get(2));
			mAdsData.putString("mmtype", banner.getmAds().get(3));
			mAdsData.putString("mmurl", banner.getmAds().get(4));
			mAdsData.putString("murl", banner.getmAds().get(5));
			mAdsData.putString("mcall", banner.getmAds().get(6));
			mAdsData.putString("msmsto", banner.getmAds().get(7));
			mAdsData.putString("msmsmsg", banner.getmAds().get(8));

			viewIntent.setClassName(context, mAdsLandingPage.class.getName());
			viewIntent.putExtras(mAdsData);
		}

		context.startActivity(viewIntent);
	}
	
	/**
	 * Opens the given banner's ad, as clickAd() does for the last banner.
	 */
	void clickAd(Banner banner) {
		this.banner = banner;
		clickAd();
	}

	/**
	 * Launches the <b>SplashAds</b> class to show the splash page.
	 * 
	 * @param partnerid
	 *            The TorvoZo partner ID.
	 * @param contxt
	 *            The Context reference.
	 * @param skip
	 *            Whether the splash page may be skipped.
	 * @param section
	 * 			  Set to START / MIDDLE / EXIT.
	 */
	public static void SplashAds(int partnerid, Context contxt, int section, boolean skip) {
		Intent splashAdsIntent = new Intent();
		Bundle data = new Bundle();		
		data.putInt("section", section);
		data.putBoolean("skip", skip);
		data.putInt("partnerid", partnerid);
		
		splashAdsIntent.putExtras(data);
		splashAdsIntent.setClassName(contxt, SplashAds.class.getName());
		contxt.startActivity(splashAdsIntent);
	}

	private void getImage(int nidx) {
		ImgBanner imgAd = imgAdsCache.get(nidx);

		if (imgAd != null) {
			Bitmap img = imgAd.getItem();
			// fetches the ad image if it is not loaded yet
			if (img == null) {
				try {
					InputStream in = httpCall(showPngUrl + "?cid="
							+ imgAd.getCid() + "&imgsize=" + imgsize);
					img = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					Log.e("TorvoZo Android SDK",
							"Unable to fetch image for ad from server.");
				}

				// updates the cache
				imgAdsCache.get(nidx).setAd(img);
			}
		}

	}

	/**
	 * Saves current ads's exposure to shared preference for aggregated sending
	 * to TorvoZo server, and stops the refresh and exposure timers.
	 */

	public void saveExposures() {
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		String cidnum = "";
		HashMap<String, Integer> exposuresFromFile = getExposuresFromFile();

		if (exposuresFromFile != null) {
			for (String key : exposuresFromFile.keySet()) {
				Integer count = cidExposures.get(key);
				cidExposures.put(key, exposuresFromFile.get(key) + (count == null ? 0 : count));
			}
		}

		// appends the current exposures into the ads exposure file.
		Set<String> keySet = cidExposures.keySet();
		if (!keySet.isEmpty()) {
			for (String key : keySet) {
				Integer value = cidExposures.get(key);
				cidnum += key + ":" + value + ",";
			}
		}

		if (cidnum.length() > 3) {
			cidnum = cidnum.substring(0, cidnum.length() - 1);// trims unused
																// "," at the
																// last line.

			try {
				String save = DataHelper.encrypt("*" + cidnum, deviceid);
				prefsEditor.putString("exposures", save);
				prefsEditor.commit();
				cidExposures.clear();
			} catch (Exception e) {
				Log.e("TorvoZo Android SDK", "Unable to save exposures.");
			}
		}
		timerRefreshHandler.removeCallbacks(RefreshTask); // remove the
															// RefreshTask
															// timer
		timerExposureHandler.removeCallbacks(ExposureTask);// remove the
															// ExposureTask
															// timer
	}

	private HashMap<String, Integer> getExposuresFromFile() {
		HashMap<String, Integer> exposuresFromFile = new HashMap<String, Integer>();
		String cidnum = sharedPrefs.getString("exposures", null);
		try {
			if (cidnum != null) {
				cidnum = DataHelper.decrypt(cidnum, deviceid).replaceFirst("^\\*", "");

				StringTokenizer cidnumTokenizer = new StringTokenizer(cidnum,",", false);
				while (cidnumTokenizer.hasMoreTokens()) {
					StringTokenizer st = new StringTokenizer(cidnumTokenizer
							.nextToken(), ":", false);
					while (st.countTokens() == 2) {
						exposuresFromFile.put(st.nextToken(), Integer
								.parseInt(st.nextToken()));
					}
				}

				return exposuresFromFile;
			} else {
				return exposuresFromFile;
			}
		} catch (Exception e) {
			return null;
		}

	}

	private void sendExposures() {
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyExposures,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		String cidnum = sharedPrefs.getString("exposures", null);

		if (cidnum != null) {
			try {
				cidnum = DataHelper.decrypt(cidnum, deviceid);
				try {
					httpCall(addExposuresUrl + "?partnerid=" + partnerid
							+ "&clientid=" + clientid + "&cidnum=" + cidnum
							+ "&ts=" + createTs()).close();

					prefsEditor.clear();
				} catch (IOException e) {
					Log.e("TorvoZo Android SDK",
							"Unable to send exposures to server.");
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			prefsEditor.commit();
		}
	}

	private String createTs() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:00:00");
		return URLEncoder.encode(dateFormat.format(new Date()));
	}

	private void log(String message) {
		if ((debug) && (message != null)) {
			Log.d("TorvoZo", message);
		}
	}

	private InputStream httpCall(String url) throws IOException {
		log("httpCall to url : " + url);
		HttpGet request = new HttpGet(url);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 1000);
		HttpConnectionParams.setSoTimeout(params, 3000);

		HttpClient client = new DefaultHttpClient(params);
		request.setHeader("User-Agent", "Android/"
				+ Build.MODEL + " Android_SDK");

		InputStream content = null;

		HttpResponse response = client.execute(request);
		if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
			content = response.getEntity().getContent();
		} else {
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		}

		return content;
	}

	private String getTextFromInputStream(InputStream in) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();

		InputStreamReader r = new InputStreamReader(in, "UTF-8");
		int ch;

		while ((ch = r.read()) >= 0) {
			stringBuffer.append((char) ch);
		}

		return stringBuffer.toString();
	}
}
