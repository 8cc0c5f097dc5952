// Stands in for com.microsoft.graph.extensions.File of the Microsoft Graph SDK for Android (msgraph-sdk-android,
// not served): present on an item that is a file.
package com.microsoft.graph.extensions;

public class File {
}
