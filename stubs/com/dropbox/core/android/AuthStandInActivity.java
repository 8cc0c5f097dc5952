// Stands in for the Dropbox OAuth activity (com.dropbox.core.android.AuthActivity with Dropbox's
// sign-in page). Sign-in is not rebuilt: on start it signs in a local account at once - a new
// account id, a short-lived access token (4 hours, like Dropbox's) and a refresh token - puts them
// into AuthActivity.result with the extras the real flow sets, and finishes, so the app picks
// them up in onResume through Auth.getDbxCredential().
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

public class AuthStandInActivity extends Activity {
	private static final SecureRandom random = new SecureRandom();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Intent result = new Intent();
		result.putExtra("ACCESS_TOKEN", "sl." + randomHex(48));
		result.putExtra("ACCESS_SECRET", "oauth2code:");
		result.putExtra("UID", randomHex(8));
		result.putExtra("CONSUMER_KEY", request.getStringExtra("CONSUMER_KEY"));
		result.putExtra("REFRESH_TOKEN", randomHex(32));
		result.putExtra("EXPIRES_AT", System.currentTimeMillis() + 4 * 3600 * 1000L);
		if (request.getStringArrayListExtra("SCOPE") != null) {
			result.putExtra("SCOPE", String.join(" ", request.getStringArrayListExtra("SCOPE")));
		}
		AuthActivity.result = result;
		finish();
	}

	private static String randomHex(int bytes) {
		byte[] raw = new byte[bytes];
		random.nextBytes(raw);
		StringBuilder sb = new StringBuilder();
		for (byte b : raw) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
