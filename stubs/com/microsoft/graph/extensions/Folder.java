// Stands in for com.microsoft.graph.extensions.Folder of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): present on an item that is a folder.
package com.microsoft.graph.extensions;

public class Folder {
}
