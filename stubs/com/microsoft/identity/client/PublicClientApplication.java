// Stands in for com.microsoft.identity.client.PublicClientApplication of MSAL for Android (not
// served). Sign-in is not rebuilt: acquireToken signs in a local account at once (its user name
// is the system property "msal.standin.username", default "user@localhost") and hands the app
// its id, user name and a new access token through the callback, the way the interactive flow
// returns them. Accounts and tokens are kept in MSAL's token cache file, which getAccount and
// acquireTokenSilent read back. The app registration comes from the raw JSON config.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.UUID;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
	static final String CACHE_NAME = "com.microsoft.identity.client.account_credential_cache";
	public static final String USERNAME_PROPERTY = "msal.standin.username";

	private final Context context;
	private final String clientId;
	private final String authority;

	private PublicClientApplication(Context context, String clientId, String authority) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.clientId = clientId;
		this.authority = authority;
	}

	public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(
			Context context, int configFileResourceId) throws MsalException, InterruptedException {
		JSONObject config;
		try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bo.write(buffer, 0, n);
			}
			config = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
		} catch (Exception ex) {
			throw new MsalException("invalid_configuration", "The configuration file cannot be read: " + ex);
		}
		if (!"MULTIPLE".equalsIgnoreCase(config.optString("account_mode", "MULTIPLE"))) {
			throw new MsalException("invalid_configuration", "account_mode is not MULTIPLE");
		}
		String clientId = config.optString("client_id", null);
		if (clientId == null) {
			throw new MsalException("invalid_configuration", "client_id is missing");
		}
		return new PublicClientApplication(context, clientId, authorityOf(config));
	}

	/** The authority URL that the first entry of "authorities" names. */
	static String authorityOf(JSONObject config) {
		JSONArray list = config.optJSONArray("authorities");
		JSONObject first = list != null ? list.optJSONObject(0) : null;
		if (first == null) {
			return "https://login.microsoftonline.com/common";
		}
		if (first.has("authority_url")) {
			return first.optString("authority_url");
		}
		String tenant = "common";
		JSONObject audience = first.optJSONObject("audience");
		if (audience != null) {
			String type = audience.optString("type");
			if ("AzureADMyOrg".equals(type)) {
				tenant = audience.optString("tenant_id", "common");
			} else if ("AzureADMultipleOrgs".equals(type)) {
				tenant = "organizations";
			} else if ("PersonalMicrosoftAccount".equals(type)) {
				tenant = "consumers";
			}
		}
		return "https://login.microsoftonline.com/" + tenant;
	}

	private SharedPreferencesFileManager cache() {
		return new SharedPreferencesFileManager(context, CACHE_NAME, new StorageHelper(context));
	}

	@Override
	public IAccount getAccount(String identifier) {
		SharedPreferencesFileManager cache = cache();
		String username = cache.getString(identifier + "-username");
		if (username == null) {
			return null;
		}
		return new Account(identifier, username, cache.getString(identifier + "-authority"));
	}

	/**
	 * Scopes and authority are not used, and the cached token is returned however old it is, while
	 * MSAL checks the token's scopes and expiry and refreshes it when needed.
	 */
	@Override
	public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
			throws MsalException {
		if (account == null) {
			throw new MsalException("invalid_parameter", "No account");
		}
		String token = cache().getString(account.getId() + "-accesstoken");
		if (token == null) {
			throw new MsalException("no_tokens_found", "No token for the account; sign in again");
		}
		return new Result(token, account);
	}

	/**
	 * Scopes are ignored and no sign-in page is shown, so onError and onCancel are never called
	 * here, while MSAL's interactive flow can end in either when sign-in fails or the user backs
	 * out.
	 */
	@Override
	public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
		String username = System.getProperty(USERNAME_PROPERTY, "user@localhost");
		// A personal account's object id: eight zero bytes, then 16 hex digits of its own.
		String hex = String.format("%016x", UUID.nameUUIDFromBytes((clientId + username).getBytes()).getLeastSignificantBits());
		String id = "00000000-0000-0000-" + hex.substring(0, 4) + "-" + hex.substring(4);
		byte[] raw = new byte[32];
		new SecureRandom().nextBytes(raw);
		StringBuilder token = new StringBuilder();
		for (byte b : raw) {
			token.append(String.format("%02x", b));
		}
		SharedPreferencesFileManager cache = cache();
		cache.putString(id + "-username", username);
		cache.putString(id + "-authority", authority);
		cache.putString(id + "-accesstoken", token.toString());
		final IAuthenticationResult result = new Result(token.toString(), new Account(id, username, authority));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}

	static final class Account implements IAccount {
		final String id, username, authority;

		Account(String id, String username, String authority) {
			this.id = id;
			this.username = username;
			this.authority = authority;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String getAuthority() {
			return authority;
		}
	}

	static final class Result implements IAuthenticationResult {
		final String accessToken;
		final IAccount account;

		Result(String accessToken, IAccount account) {
			this.accessToken = accessToken;
			this.account = account;
		}

		@Override
		public String getAccessToken() {
			return accessToken;
		}

		@Override
		public IAccount getAccount() {
			return account;
		}
	}
}
