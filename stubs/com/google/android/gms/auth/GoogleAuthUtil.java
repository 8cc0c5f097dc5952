// Stands in for com.google.android.gms.auth.GoogleAuthUtil of play-services-auth-base: the real one
// asks the Google Play services app, which is not here, for tokens. Sign-in is not rebuilt: an
// account that signed in through the sign-in stand-in (SignInStandInActivity) holds a grant, and
// getToken hands out its access token, a new one after each sign-in; an account without a
// grant (never signed in) gets UserRecoverableAuthException, as from
// Google when the user must sign in and consent again. Grants and tokens are kept in the app's
// SharedPreferences file "google_signin_standin".
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import java.io.IOException;
import java.security.SecureRandom;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	static final String STORE = "google_signin_standin";

	private GoogleAuthUtil() {
	}

	/**
	 * The scope argument is ignored, so each account gets one token for every scope, while the
	 * real getToken requests a token for the scope it is given.
	 */
	public static String getToken(Context context, Account account, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		SharedPreferences store = store(context);
		if (!store.getBoolean("grant:" + account.name, false))
			throw new UserRecoverableAuthException("NeedPermission", new Intent(context, SignInStandInActivity.class));
		String token = store.getString("token:" + account.name, null);
		if (token == null) {
			byte[] raw = new byte[24];
			new SecureRandom().nextBytes(raw);
			StringBuilder b = new StringBuilder("ya29.");
			for (byte x : raw)
				b.append(String.format("%02x", x));
			token = b.toString();
			store.edit().putString("token:" + account.name, token).commit();
		}
		return token;
	}

	/** Sign-in grants the account access; its next token is a new one. */
	public static void setGranted(Context context, String email) {
		store(context).edit().remove("token:" + email).putBoolean("grant:" + email, true).commit();
	}

	static SharedPreferences store(Context context) {
		return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}
}
