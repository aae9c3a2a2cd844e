/*
 * Holds a text banner: one ad string, which getItem returns, plus two string lists passed in by
 * the caller. The long constructor delegates to the short one and then sets the text, turning each
 * '+' into a space.
 */
package torvozo.android.sdk;

import java.util.ArrayList;

public class TxtBanner extends Banner {

  private String textAd;
  private ArrayList<String> mAds = new ArrayList<String>();
  private ArrayList<String> splashAds = new ArrayList<String>();

  public TxtBanner(String impressionId, String campaignId, String adUrl, ArrayList<String> moreAds,
      ArrayList<String> splashScreenAd) {
    super(impressionId, campaignId, adUrl);
    // Stores the caller's lists in place of the empty initial lists; they are not copied.
    mAds = moreAds;
    splashAds = splashScreenAd;
  }

  public TxtBanner(String impressionId, String campaignId, String adUrl, String txtBanner,
      ArrayList<String> moreAds, ArrayList<String> splashScreenAd) {
    this(impressionId, campaignId, adUrl, moreAds, splashScreenAd);
    // For example, "Big+Sale" becomes "Big Sale". With the short constructor textAd stays null
    // until setAd.
    textAd = txtBanner.replace('+', ' ');
  }

  @Override
  public String getItem() {
    return textAd;
  }

  /**
   * Stores the text unchanged, with no '+' replacement.
   */
  public void setAd(String adContent) {
    textAd = adContent;
  }

  @Override
  public ArrayList<String> getmAds() {
    return mAds;
  }

  @Override
  public ArrayList<String> getSplashAds() {
    return splashAds;
  }
}
