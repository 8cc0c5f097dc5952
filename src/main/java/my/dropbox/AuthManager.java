/*
 * Handles sign-in for the Graph-backed storage through the identity client library, and moves its
 * token cache to and from shared preferences. showReauth records which stored account is being
 * re-authorized in accountKey and accountName, then calls acquireToken. acquireToken starts an
 * interactive sign-in, and its callback hands the user, id and token to an activity. clientFor
 * gets a token silently for a known account and wraps it in a GraphClient. serializeCache and
 * restoreCache turn the cache entries into one separator-joined string and back.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

import java.util.Map;

import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class AuthManager {
	/**
	 * Holds the stored account being re-authorized, set by showReauth and read by the sign-in
	 * callback; its field 2 must match the signed-in id. When both fields are null, a new account
	 * is being added.
	 */
	public static String accountKey;
	public static String accountName;
	/**
	 * Non-null while a re-auth dialog is pending, and showReauth returns early then, so only one
	 * such dialog is open at a time.
	 */
	static ShowAgainDialog pendingDialog;

	static final String[] scopes = {"user.read", "files.readwrite.all", "email"};
	static IMultipleAccountPublicClientApplication msalApp;

	/**
	 * Each entry is appended as separator, key, separator, value, so the string alternates keys
	 * and values; substring(1) drops the first character of the leading separator. Returns null
	 * when the cache is empty.
	 */
	public static String serializeCache(Context context) {
		SharedPreferencesFileManager f = new SharedPreferencesFileManager(context,
				"com.microsoft.identity.client.account_credential_cache", new StorageHelper(context));
		Map<String, String>  c = f.getAll();
		if (c.size() > 0) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> e : c.entrySet()) {
				b.append(StorageConstants.recordSeparator);
				b.append(e.getKey());
				b.append(StorageConstants.recordSeparator);
				b.append(e.getValue());
			}
			return b.substring(1);
		}
		return null;
	}

	/**
	 * Reads all entries, clears the file, then writes back each entry whose key does not start
	 * with uid, so only that account's keys disappear.
	 */
	public static void removeAccounts(Context context, String uid) {
		SharedPreferencesFileManager f = new SharedPreferencesFileManager(context,
			"com.microsoft.identity.client.account_credential_cache", new StorageHelper(context));
		Map<String, String>  c = f.getAll();
		f.clear();
		if (c.size() > 0) {
			for (Map.Entry<String, String> e : c.entrySet()) {
				if (e.getKey().startsWith(uid) == false)
					f.putString(e.getKey(), e.getValue());
			}
		}
	}

	public static void showReauth(final Activity p, final String cs, final Runnable onReady) {
		if (pendingDialog != null) {
			return;
		}
		// The target is cleared here and set only when the dialog's getCurrentPath runs, so an
		// earlier re-auth target is not matched against a new sign-in.
		accountKey = accountName = null;
		pendingDialog = new ShowAgainDialog(p, p.getString(R.string.guide),
			p.getString(R.string.reauth_desc).replace("{0}", "OneDrive"), p.getString(R.string.reauth)) {
			@Override
			public void getUri() {
				pendingDialog = null;
			}

			@Override
			public void getCurrentPath() {
				pendingDialog = null;
				accountKey = cs;
				accountName = StorageRegistry.findNameByUrl(cs);
				if (onReady != null) {
					onReady.run();
				}
				acquireToken(p);
			}
		};
		pendingDialog.getIndex();
	}

	static class AccountInfo {
		String username;
		String accessToken;

		public AccountInfo(String user, String token) {
			this.username = user;
			this.accessToken = token;
		}
	}

	/**
	 * The client is created here only on first use. The blocking getAccount and acquireTokenSilent
	 * calls make the calling thread wait for the token, with cs as the account identifier.
	 */
	static GraphClient clientFor(String cs, Activity context) throws MsalException, InterruptedException {
		if (msalApp == null) {
			initClient(context);
		}
		IAccount account = msalApp.getAccount(cs);
		IAuthenticationResult result = msalApp.acquireTokenSilent(scopes, account, account.getAuthority());
		return new GraphClient(new AccountInfo(account.getUsername(), result.getAccessToken()));
	}

	static AuthenticationCallback createCallback(final Activity context) {
		return new AuthenticationCallback() {
			@Override
			public void onSuccess(IAuthenticationResult authenticationResult) {
				String user = authenticationResult.getAccount().getUsername();
				String token = authenticationResult.getAccessToken();
				String uid = authenticationResult.getAccount().getId();
				Intent intent = new Intent(context, AddMSOnedriveActivity.class);
				if (accountKey != null && accountName != null) {
					// check id
					String oid = accountKey.split(StorageConstants.recordSeparator)[2];
					// Compares field 2 of accountKey with the signed-in id after hyphens and
					// leading zeros are removed, e.g. "0000-12ab" becomes "12ab". For a different
					// account it shows a warning whose getCurrentPath starts another sign-in, and
					// no activity is launched.
					if (!oid.equals(stripLeadingZeros(uid))) {
						new ShowAgainDialog(context, context.getString(R.string.warning),
							context.getString(R.string.reauth_desc2), context.getString(R.string.reauth)) {
							@Override
							public void getCurrentPath() {
								acquireToken(context);
							}
						}.getIndex();
						return;
					}
					intent.putExtra("name", accountName);
					intent.putExtra("replace", true);
				}
				intent.putExtra("user", user);
				intent.putExtra("uid", uid);
				intent.putExtra("token", token);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.
					FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivityForResult(intent, 27);
			}

			@Override
			public void onError(MsalException exception) {
			}

			@Override
			public void onCancel() {
			}
		};
	}


	private static void initClient(final Activity context) throws MsalException, InterruptedException {
		msalApp = PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.ms_auth_config);
	}

	/**
	 * Each call rebuilds the client on a new thread before the interactive sign-in, because this
	 * creation overload blocks. Results arrive through createCallback, and an exception ends the
	 * attempt with no callback.
	 */
	public static void acquireToken(final Activity context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initClient(context);
					msalApp.acquireToken(context, scopes, createCallback(context));
				} catch (Exception ex) {
				}
			}
		}).start();
	}

	/**
	 * Reverses serializeCache by splitting the record on the separator (String.split reads it as a
	 * regular expression) and writing consecutive parts as key/value pairs into the preferences
	 * file named key. A trailing unpaired part is ignored, e.g. five parts store two pairs.
	 */
	public static void restoreCache(Context ctx, String key, String rec) {
		SharedPreferencesFileManager f = new SharedPreferencesFileManager(ctx, key,new StorageHelper(ctx));
		String[] parts = rec.split(StorageConstants.recordSeparator);
		int i = 0;
		while (i+1 < parts.length) {
			f.putString(parts[i], parts[i+1]);
			i+=2;
		}
	}

	/**
	 * Removes every hyphen and then the leading zeros, e.g. "00-0a1" becomes "000a1" and then
	 * "a1".
	 */
	static String stripLeadingZeros(String s) {
		s = s.replace("-", "");
		char[] a = s.toCharArray();
		int st = -1;
		for (int i=0; i<a.length; i++) {
			if (a[i] != '0' && st == -1) {
				st = i;
				break;
			}
		}
		// an id made only of zeros is kept whole
		if (st < 0) {
			st = 0;
		}
		return new String(a, st, a.length - st);
	}
}
