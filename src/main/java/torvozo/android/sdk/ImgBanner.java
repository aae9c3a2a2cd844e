/*
 * Holds one image ad: the cid, counter and click link kept by Banner, plus a bitmap that stays
 * null until set and two string lists for mAds and splash data, where an empty mAds list makes a
 * click open the link.
 */
package torvozo.android.sdk;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ImgBanner extends Banner {
    private Bitmap img;
    private ArrayList<String> mAds = new ArrayList<String>();
    private ArrayList<String> splashAds = new ArrayList<String>();

    public ImgBanner(String cntr, String cid, String link,
	    ArrayList<String> mAds, ArrayList<String> splashAds, Bitmap img) {
	this(cntr, cid, link, mAds, splashAds);
	setAd(img);
    }

    public ImgBanner(String cntr, String cid, String link,
	    ArrayList<String> mAds, ArrayList<String> splashAds) {
	super(cntr, cid, link);
	this.mAds = mAds;
	this.splashAds = splashAds;
    }

    @Override
    public Bitmap getItem() {
	return img;
    }

    /**
     * A failed download passes null here, so getItem stays null and the next request for this ad
     * fetches the image again.
     */
    public void setAd(Bitmap img) {
	this.img = img;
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
