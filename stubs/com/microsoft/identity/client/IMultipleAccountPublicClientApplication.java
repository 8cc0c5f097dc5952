// Stands in for com.microsoft.identity.client.IMultipleAccountPublicClientApplication of MSAL for
// Android (not served): an app registration that may hold several signed-in accounts.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication {
	IAccount getAccount(String identifier) throws MsalException, InterruptedException;

	IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
			throws MsalException, InterruptedException;

	void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}
