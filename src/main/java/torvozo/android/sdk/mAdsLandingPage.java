/*
 * Builds the ad landing page in code from the starting intent's extras. A white scroll view holds
 * a vertical list with the mtitle text, the mmsg text and then up to four buttons. Each button
 * appears only when its extra (murl, mcall, msmsto, mmurl) is present and not blank, and the
 * buttons always come in that order. Pressing a button starts the intent prepared for it.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Landing page of an mAds banner, opened by BCAdsClientBanner.clickAd with the ad's extras. The
 * views are built in code, as in SplashAds: the title, the message and one button for each action
 * the ad carries.
 */
public class mAdsLandingPage extends Activity {
  private Bundle data;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    data = getIntent().getExtras();

    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(Color.WHITE);
    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setPadding(20, 20, 20, 20);
    sv.addView(ll);

    TextView title = new TextView(this);
    title.setTextColor(Color.BLACK);
    title.setTextSize(22);
    title.setText(data.getString("mtitle"));
    ll.addView(title);

    TextView msg = new TextView(this);
    msg.setTextColor(Color.DKGRAY);
    msg.setText(data.getString("mmsg"));
    ll.addView(msg);

    if (has("murl")) {
      addAction(ll, "Visit site", new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("murl"))));
    }
    if (has("mcall")) {
      // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
      // call.
      addAction(ll, "Call", new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.getString("mcall"))));
    }
    if (has("msmsto")) {
      Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + data.getString("msmsto")));
      // The message body goes in the sms_body extra, and it is added even when msmsmsg is absent.
      sms.putExtra("sms_body", data.getString("msmsmsg"));
      addAction(ll, "Send SMS", sms);
    }
    if (has("mmurl")) {
      Intent media = new Intent(Intent.ACTION_VIEW);
      // mmtype supplies the MIME type, so the system can offer an app that plays that type.
      media.setDataAndType(Uri.parse(data.getString("mmurl")), data.getString("mmtype"));
      addAction(ll, "Play media", media);
    }

    setContentView(sv);
  }

  /**
   * A missing, empty or spaces-only extra counts as absent; for example, murl " " adds no button.
   */
  private boolean has(String key) {
    String value = data.getString(key);
    return value != null && value.trim().length() > 0;
  }

  private void addAction(LinearLayout ll, String label, final Intent intent) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(intent);
      }
    });
    ll.addView(button);
  }
}
