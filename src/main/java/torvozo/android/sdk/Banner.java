package torvozo.android.sdk;

import java.util.ArrayList;

/**
 * This abstract Banner class is being implemented by both the image and text
 * Ads banner.
 * 
 */
public abstract class Banner {

	private String cid;
	private String cntr;
	private String link;

	public Banner(String cntr, String cid, String link) {
		this.cid = cid;
		this.cntr = cntr;

		setLink(link);
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCntr() {
		return cntr;
	}

	public void setCntr(String cntr) {
		this.cntr = cntr;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}
	
	public abstract Object getItem();
	public abstract ArrayList<String> getmAds();
	public abstract ArrayList<String> getSplashAds();
}
