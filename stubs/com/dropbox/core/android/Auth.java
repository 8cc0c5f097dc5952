// Stands in for com.dropbox.core.android.Auth of the Dropbox SDK (dropbox-core-sdk; this class of the
// same name comes first on the class path). Sign-in is not rebuilt: the real startOAuth2PKCE opens
// Dropbox's web page and trades the code at Dropbox's token endpoint, neither of which can be
// reached here. This one starts AuthStandInActivity, which signs in a local account at once and
// leaves the result in AuthActivity.result with the extras the real flow sets; getDbxCredential
// reads them back the way the real one does.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.ArrayList;
import java.util.Collection;

public class Auth {

	public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig,
			Collection<String> scope) {
		Intent intent = new Intent(context, AuthStandInActivity.class);
		intent.putExtra("CONSUMER_KEY", appKey);
		intent.putStringArrayListExtra("SCOPE", scope == null ? new ArrayList<String>() : new ArrayList<String>(scope));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static DbxCredential getDbxCredential() {
		Intent data = AuthActivity.result;
		if (data == null) {
			return null;
		}
		String token = data.getStringExtra("ACCESS_TOKEN");
		String secret = data.getStringExtra("ACCESS_SECRET");
		String uid = data.getStringExtra("UID");
		if (token == null || token.isEmpty() || secret == null || secret.isEmpty() || uid == null || uid.isEmpty()) {
			return null;
		}
		long expiresAt = data.getLongExtra("EXPIRES_AT", -1);
		return new DbxCredential(token, expiresAt >= 0 ? Long.valueOf(expiresAt) : null,
				data.getStringExtra("REFRESH_TOKEN"), data.getStringExtra("CONSUMER_KEY"));
	}
}
