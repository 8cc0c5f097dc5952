// Stands in for com.microsoft.identity.client.exception.MsalException of MSAL for Android (not
// served): a sign-in or token failure.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
	public MsalException(String errorCode, String message) {
		super(message);
	}
}
