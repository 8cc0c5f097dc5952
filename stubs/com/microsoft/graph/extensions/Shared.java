// Stands in for com.microsoft.graph.extensions.Shared of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): sharing facet of an item (its owner).
package com.microsoft.graph.extensions;

public class Shared {
	public IdentitySet owner;
}
