// Stands in for com.microsoft.graph.generated.BaseDriveSharedWithMeCollectionResponse of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): one page of the items shared with the user ("value").
package com.microsoft.graph.generated;

import com.microsoft.graph.extensions.DriveItem;

import java.util.List;

public class BaseDriveSharedWithMeCollectionResponse {
	public List<DriveItem> value;
}
