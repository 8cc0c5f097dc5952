// Stands in for com.microsoft.identity.client.exception.MsalException of MSAL for Android (not
// served): a sign-in or token failure with MSAL's error code.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
	private final String errorCode;

	public MsalException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
