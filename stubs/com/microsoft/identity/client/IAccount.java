// Stands in for com.microsoft.identity.client.IAccount of MSAL for Android (not served): a signed-in
// account.
package com.microsoft.identity.client;

public interface IAccount {
	String getId();

	String getUsername();

	String getAuthority();
}
