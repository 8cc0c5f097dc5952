// Stands in for com.microsoft.identity.client.AuthenticationCallback of MSAL for Android (not
// served): the result of an interactive sign-in, delivered on the main thread.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
	void onSuccess(IAuthenticationResult authenticationResult);

	void onError(MsalException exception);

	void onCancel();
}
