// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInClient of play-services-auth
// (the real one talks to the Google Play services app, which is not here): the sign-in intent
// starts SignInStandInActivity; signing out forgets which account signed in last.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private final Context context;

	/**
	 * Options are dropped, while the real client builds its sign-in request from them.
	 */
	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		context = activity;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInStandInActivity.class);
	}

	public Task<Void> signOut() {
		SignInStandInActivity.store(context).edit().remove("last").commit();
		return Tasks.forResult(null);
	}
}
