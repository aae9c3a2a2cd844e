/*
 * Shows a splash screen of ad banners and finishes itself after a fixed time. onCreate reads
 * "partnerid" from the extras, starts fetchDataTask and begins checkBanner, which polls once a
 * second and cancels the task if no banner has arrived by the tenth check. On its worker thread
 * the task builds the client and gets a banner. When the banner has splash entries, it also
 * downloads and resizes a full-screen image. onPostExecute then either finishes at once (with
 * "skip" and no splash entries) or builds the views and posts STOPSPLASH to finish five seconds
 * later. The banner, adBanner and splashAdsClient fields are written on the worker thread and read
 * on the UI thread.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Splash screen activity to display advertisements for SPLASHTIME
 * milliseconds.
 */

public class SplashAds extends Activity {
  /**
   * Any other status makes httpCall return a null stream.
   */
  private static final int HTTP_STATUS_OK = 200;

  /**
   * The delay runs from when the ads are shown, not from onCreate.
   */
  private static final long SPLASHTIME = 5000; // in milliseconds
  /**
   * The only message code messageHandler acts on.
   */
  private static final int STOPSPLASH = 0;
  /**
   * Kept as a field so checkBanner can cancel the running fetch.
   */
  private fetchDataTask fd;
  /**
   * Set only by showAlertDialog, so it stays null unless the exit dialog was opened; hence the
   * null check before dismissing.
   */
  private AlertDialog alert;
  private Handler countdownHandler;
  /**
   * Created during construction on the UI thread, so its messages run there.
   */
  private Handler messageHandler = new Handler() {

    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case STOPSPLASH:
          if (alert != null) {
            alert.dismiss();
          }
          stopActivity();
          break;
      }
      super.handleMessage(msg);
    }
  };

  /**
   * count starts at 1 and is incremented after each log, so checks run at about 0, 1, …, 9
   * seconds. On the tenth check count becomes 11, which is over 10, and the fetch is cancelled.
   */
  private Runnable checkBanner = new Runnable() {
    private int count = 1;

    public void run() {
      log("Check Banner " + Integer.toString(count++));
      if (banner != null) {
        log("Banner retrieved");
        countdownHandler.removeCallbacks(this);
      } else if (count > 10) {
        log("Banner retrival expired");
        countdownHandler.removeCallbacks(this);
        // Cancelling routes the task's end to onCancelled, which finishes the activity.
        fd.cancel(true);
      } else {
        log("Banner not retrieved, try again");
        countdownHandler.postDelayed(this, 1000);
      }
    }
  };


  private ImageView ads;
  private ImageView ads1;
  private ImageView ads2;
  /**
   * Created in doInBackground; showAds later calls getBanner on it again and every ad click goes
   * through it.
   */
  private BCAdsClientBanner splashAdsClient;
  private Banner banner;
  private int partnerid;

  /**
   * Holds the last bitmap placed in a view; in full-screen mode the worker thread fills it before
   * showAds runs.
   */
  private Bitmap adBanner;

  /**
   * Shown in onPreExecute and dismissed on every way the task can end.
   */
  private ProgressDialog myProgressDialog = null;
  /**
   * Intent extras, read for "partnerid" here, "section" in onKeyDown and "skip" in onPostExecute;
   * the activity must be started with extras.
   */
  Bundle data;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    data = this.getIntent().getExtras();
    partnerid = data.getInt("partnerid");

    fd = new fetchDataTask();
    // Set before execute because onPreExecute uses it to show the progress dialog.
    fd.context = this;
    fd.execute();

    countdownHandler = new Handler();
    // The first check is posted without delay, so it runs as soon as the UI thread is free.
    countdownHandler.post(checkBanner);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Runs on the UI thread from onPostExecute, only after a non-null banner arrived. It puts a
   * RelativeLayout inside a gray ScrollView, so a tall stack of banners can scroll.
   */
  private void showAds() {

    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(Color.LTGRAY);

    RelativeLayout rl = new RelativeLayout(this);
    rl.setBackgroundColor(Color.LTGRAY);
    sv.addView(rl);


    // A non-empty splash list shows one full-screen image, which the fetch task has already fetched
    // from the URL at index 2, so the list needs at least three entries. Otherwise three separate
    // banners are stacked around the view with id 1.
    if (!banner.getSplashAds().isEmpty()) {
      ads = new ImageView(this);

      ads.setImageBitmap(adBanner);
      ads.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stopService(getIntent());
          splashAdsClient.clickAd();
        }
      });
      RelativeLayout.LayoutParams adsLayout =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      adsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
      adsLayout.addRule(RelativeLayout.CENTER_VERTICAL);
      rl.addView(ads, adsLayout);
    } else {
      ads = new ImageView(this);
      ads.setId(1);
      // Each click listener captures its own banner before the field is reassigned, so a click
      // reports the ad the user actually touched.
      final Banner first = banner;
      // The cast requires this banner's getItem to return a Bitmap.
      adBanner = (Bitmap) banner.getItem();
      ads.setImageBitmap(adBanner);
      ads.setPadding(0, 20, 0, 20);
      ads.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stopService(getIntent());
          splashAdsClient.clickAd(first);
        }
      });
      RelativeLayout.LayoutParams adsLayout =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      adsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
      // The rule refers to id 2, which is added later; RelativeLayout resolves such rules once all
      // children are in place.
      adsLayout.addRule(RelativeLayout.BELOW, 2);
      rl.addView(ads, adsLayout);

      ads1 = new ImageView(this);
      ads1.setId(2);
      // getBanner runs again, now on the UI thread, and replaces the field. Afterwards banner
      // holds the third banner, which onKeyDown and showAlertDialog then read.
      banner = splashAdsClient.getBanner();
      final Banner second = banner;

      adBanner = (Bitmap) banner.getItem();
      ads1.setImageBitmap(adBanner);
      ads1.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stopService(getIntent());
          splashAdsClient.clickAd(second);
        }
      });
      RelativeLayout.LayoutParams adsLayout1 =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      adsLayout1.addRule(RelativeLayout.CENTER_HORIZONTAL);
      // At the top; id 1 is placed just below it and the third ad below id 1.
      rl.addView(ads1, adsLayout1);

      // This view gets no id, since no rule refers to it.
      ads2 = new ImageView(this);
      banner = splashAdsClient.getBanner();
      final Banner third = banner;

      adBanner = (Bitmap) banner.getItem();
      ads2.setImageBitmap(adBanner);
      ads2.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          stopService(getIntent());
          splashAdsClient.clickAd(third);
        }
      });
      RelativeLayout.LayoutParams adsLayout2 =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      adsLayout2.addRule(RelativeLayout.CENTER_HORIZONTAL);
      adsLayout2.addRule(RelativeLayout.BELOW, 1);
      rl.addView(ads2, adsLayout2);
    }

    setContentView(sv);
  }

  /**
   * Returns true for back so the press is consumed here; other keys go to the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean ret = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      // The exit dialog is shown only for the EXIT section and a non-null first splash entry. Every other
      // back press finishes at once. A back press before the fetch finishes throws, because banner
      // is still null.
      if (data.getInt("section") == BCAdsClientBanner.EXIT && !banner.getSplashAds().isEmpty()) {
        if (banner.getSplashAds().get(0) != null) {
          showAlertDialog();
        } else {
          stopActivity();
        }
      } else {
        stopActivity();
      }

    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  /**
   * The dialog's message is splash entry 0. Yes opens entry 4 as a URL with a VIEW intent but
   * leaves the activity running until STOPSPLASH. No cancels and finishes. Because the dialog is
   * not cancelable, back cannot dismiss it.
   */
  private void showAlertDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String msg = banner.getSplashAds().get(0);
    builder.setMessage(msg).setCancelable(false).setPositiveButton("Yes",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Intent viewIntent =
                new Intent("android.intent.action.VIEW", Uri.parse(banner.getSplashAds()
                    .get(4)));
            SplashAds.this.startActivity(viewIntent);
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        SplashAds.this.finish();
      }
    });
    alert = builder.create();
    alert.show();

  }


  /**
   * Takes no parameters and yields the fetched Banner; the middle type parameter is the progress
   * type.
   */
  private class fetchDataTask extends AsyncTask<Void, Banner, Banner> {

    protected Context context;

    @Override
    protected void onPreExecute() {
      // The final true makes the dialog indeterminate, with no progress value.
      myProgressDialog =
          ProgressDialog.show(context, "Please wait", "Loading...", true);
    }

    @Override
    protected Banner doInBackground(Void... params) {

      // Gives this worker thread a Looper, which the client construction or getBanner may need.
      // The pool reuses its threads, so a later splash screen may find one already there.
      if (Looper.myLooper() == null) {
        Looper.prepare();
      }

      splashAdsClient = new BCAdsClientBanner(partnerid, 4,
          SplashAds.this, true);
      // Written on the worker thread and polled by checkBanner on the UI thread.
      banner = splashAdsClient.getBanner();
      if (banner != null && !banner.getSplashAds().isEmpty()) {
        // The image is downloaded and resized here so the network wait stays off the UI thread.
        adBanner = getImage(banner.getSplashAds().get(2));
      }
      // A cancelled fetch ends in onCancelled; a fetch with no banner ends in onPostExecute. Both
      // end the activity.
      return isCancelled() ? null : banner;
      
    }

    @Override
    protected void onPostExecute(Banner bn) {
      if (bn != null) {
        // With "skip" set and no splash ads, the activity finishes without showing the ads.
        if (banner.getSplashAds().isEmpty() && data.getBoolean("skip")) {
          // Stops the polling before finishing, the same as on the path that shows ads.
          countdownHandler.removeCallbacks(checkBanner);
          myProgressDialog.dismiss();
          stopActivity();
          return;
        }
        showAds();
        myProgressDialog.dismiss();
        Message msg = new Message();
        msg.what = STOPSPLASH;
        // After five seconds messageHandler dismisses any open exit dialog and finishes.
        messageHandler.sendMessageDelayed(msg, SPLASHTIME);
      } else {
        myProgressDialog.dismiss();
        stopActivity();
      }

    }

    @Override
    protected void onCancelled() {
      myProgressDialog.dismiss();
      stopActivity();

    }

  }


  /**
   * Builds a new client for each call, with a 1000 ms connect timeout and a 3000 ms read timeout.
   * The User-Agent carries the device model. It returns the response content only on status 200,
   * otherwise null, and the caller must close the stream. An IOException from execute goes to the
   * caller.
   */
  private InputStream httpCall(String urlString) throws IOException {
    log("httpCall to url : " + urlString);

    HttpGet httpGetMethod = new HttpGet(urlString);

    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
    HttpConnectionParams.setSoTimeout(httpParameters, 3000);
    HttpClient hc = new DefaultHttpClient(httpParameters);
    httpGetMethod.setHeader("User-Agent", "Android/" + Build.MODEL
        + " Android_SDK");

    InputStream in = null;

    HttpResponse resp = hc.execute(httpGetMethod);
    if (resp.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
      HttpEntity entity = resp.getEntity();
      in = entity.getContent();
    }
    return in;
  }

  /**
   * On an IOException img stays null; the result then passes through resizeBitmap, which returns
   * null for null.
   */
  private Bitmap getImage(String url) {
    InputStream in = null;
    Bitmap img = null;
    try {
      in = httpCall(url);
      img = BitmapFactory.decodeStream(in);
      if (in != null) {
        in.close();
      }
    } catch (IOException e) {
      Log.e("Splash Ads", "Unable to fetch image for ad from server.");
    }
    return resizeBitmap(img);
  }

  /**
   * Stretches the image to exactly the portrait display size, scaling each axis on its own. On a
   * 480x800 display a 240x400 image scales by 2.0 on both axes, while a 300x300 image scales by
   * 1.6 and about 2.667, so its aspect ratio changes.
   */
  private Bitmap resizeBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    }

    // determine orientation
    int deviceWidth;
    int deviceHeight;

    Display display = getWindowManager().getDefaultDisplay();
    // At the 90 and 270 degree turns width and height are swapped to give portrait dimensions.
    if (Surface.ROTATION_90 != display.getOrientation() && Surface.ROTATION_270 != display.getOrientation()) {
      deviceWidth = display.getWidth();
      deviceHeight = display.getHeight();
    }else{
      deviceWidth = display.getHeight();
      deviceHeight = display.getWidth();
    }

    Bitmap resizedBitmap;
    // An exact size match reuses the bitmap and skips creating a new one.
    if (bitmap.getWidth() == deviceWidth && bitmap.getHeight() == deviceHeight) {
      resizedBitmap = bitmap;
    } else {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      float scaleWidth = ((float) deviceWidth) / width;
      float scaleHeight = ((float) deviceHeight) / height;
      Matrix matrix = new Matrix();
      matrix.postScale(scaleWidth, scaleHeight);
      // The final true turns on filtering for a smoother scaled image.
      resizedBitmap =
          Bitmap
              .createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    return resizedBitmap;
  }




  /**
   * Every path that ends the activity calls this.
   */
  private void stopActivity() {
    finish();
  }


  /**
   * The body is empty, so every log call has no effect.
   */
  private void log(String msg) {
  }
}
