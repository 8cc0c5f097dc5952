// Stands in for com.microsoft.graph.options.HeaderOption of the Microsoft Graph SDK for Android
// (msgraph-sdk-android, not served): a request header name and value.
package com.microsoft.graph.options;

public class HeaderOption {
	private final String name;
	private final String value;

	public HeaderOption(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
