// Stands in for com.microsoft.graph.extensions.Identity of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): one identity with its display name.
package com.microsoft.graph.extensions;

public class Identity {
	public String displayName;
}
