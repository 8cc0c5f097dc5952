// Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn of play-services-auth: the
// real one needs the Google Play services app, which is not here. Sign-in is not rebuilt: the
// client's sign-in intent starts SignInStandInActivity, and getSignedInAccountFromIntent reads
// the account from its result the way the real one reads the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL);
		if (email == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
	}
}
