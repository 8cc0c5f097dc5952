// Stands in for com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager of MSAL's
// identity-common library (not served): the token cache, one SharedPreferences file of strings.
package com.microsoft.identity.common.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.common.adal.internal.cache.StorageHelper;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesFileManager {
	private final SharedPreferences prefs;

	public SharedPreferencesFileManager(Context context, String name, StorageHelper helper) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public Map<String, String> getAll() {
		Map<String, String> all = new HashMap<>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getValue() instanceof String) {
				all.put(e.getKey(), (String) e.getValue());
			}
		}
		return all;
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
