// Stands in for com.microsoft.graph.extensions.IdentitySet of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): the identities (user) behind an owner.
package com.microsoft.graph.extensions;

public class IdentitySet {
	public Identity user;
}
