// Stands in for com.microsoft.graph.extensions.RemoteItem of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): the item of another drive that a shared DriveItem points to.
package com.microsoft.graph.extensions;

import java.util.Calendar;

public class RemoteItem {
	public String id;
	public Long size;
	public Calendar lastModifiedDateTime;
	public Folder folder;
	public File file;
	public ItemReference parentReference;
}
