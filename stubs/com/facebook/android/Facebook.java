/*
 * Stand-in for the Facebook sign-in SDK (com.facebook.android), which can't be had here: a plain
 * in-process replacement with only the members the app calls. authorize signs in at once and
 * hands back a token made from its arguments; dialog publishes when signed in and reports a
 * FacebookError when not; logout signs out. Nothing goes over the network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static int postCount;
	private String accessToken;

	public Facebook() {}

	public void authorize(Activity activity, String applicationId, String[] permissions, DialogListener listener) {
		accessToken = applicationId + "|" + String.join(",", permissions) + "|" + activity.getPackageName();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** Sessions here do not expire, and nothing asks whether one is still valid. */
	public void setAccessExpires(long time) {}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener, boolean show) {
		if (accessToken == null || accessToken.length() == 0) {
			listener.onFacebookError(new FacebookError("not signed in: " + action));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", action + "_" + (++postCount));
		listener.onComplete(values);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		return "true";
	}
}
