// Stands in for com.microsoft.identity.common.adal.internal.cache.StorageHelper of MSAL's
// identity-common library (not served), which encrypts the token cache; this stand-in keeps the
// cache as plain text.
package com.microsoft.identity.common.adal.internal.cache;

import android.content.Context;

public class StorageHelper {
	final Context context;

	public StorageHelper(Context context) {
		this.context = context;
	}
}
