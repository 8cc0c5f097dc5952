// Stands in for the Google sign-in screen of play-services-auth (SignInHubActivity with the
// Google Play services account chooser), which can't run here. Sign-in is not rebuilt: on start
// it signs in a local account at once - its e-mail is the system property
// "google.standin.email", default "user@localhost" - grants it access for GoogleAuthUtil, and
// finishes with the account in its result, as the real screen returns it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;

public class SignInStandInActivity extends Activity {
	public static final String EXTRA_EMAIL = "googleSignInAccount.email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String email = System.getProperty("google.standin.email", "user@localhost");
		GoogleAuthUtil.setGranted(this, email);
		store(this).edit().putString("last", email).commit();
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
		finish();
	}

	static SharedPreferences store(Context context) {
		return context.getApplicationContext().getSharedPreferences("google_signin_standin", Context.MODE_PRIVATE);
	}
}
