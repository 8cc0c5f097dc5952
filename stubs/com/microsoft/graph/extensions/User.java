// Stands in for com.microsoft.graph.extensions.User of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): a Graph user; the fields the app reads.
package com.microsoft.graph.extensions;

public class User {
	public String displayName;
	public String userPrincipalName;
}
