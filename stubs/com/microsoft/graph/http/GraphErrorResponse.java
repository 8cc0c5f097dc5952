// Stands in for com.microsoft.graph.http.GraphErrorResponse of the Microsoft Graph SDK for Android
// (msgraph-sdk-android, not served): the type a failed Graph call's error body is read into.
package com.microsoft.graph.http;

public class GraphErrorResponse {
}
