// Stands in for com.microsoft.identity.client.IAuthenticationResult of MSAL for Android (not
// served): the access token a sign-in or silent request returns, with its account.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
	String getAccessToken();

	IAccount getAccount();
}
