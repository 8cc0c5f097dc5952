// Stands in for com.microsoft.graph.extensions.ItemReference of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): where an item lives (its drive).
package com.microsoft.graph.extensions;

public class ItemReference {
	public String driveId;
}
