// Stands in for com.microsoft.graph.generated.BaseDriveItemCollectionResponse of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): one page of a drive item listing ("value").
package com.microsoft.graph.generated;

import com.microsoft.graph.extensions.DriveItem;

import java.util.List;

public class BaseDriveItemCollectionResponse {
	public List<DriveItem> value;
}
