// Stands in for com.microsoft.graph.extensions.DriveItem of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): a OneDrive file or folder; the fields the app reads, filled from Graph JSON.
package com.microsoft.graph.extensions;

import java.util.Calendar;

public class DriveItem {
	public String id;
	public String name;
	public Long size;
	public Calendar lastModifiedDateTime;
	public Folder folder;
	public File file;
	public ItemReference parentReference;
	public RemoteItem remoteItem;
	public Shared shared;
}
