/*
 * Keeps one Dropbox API v2 client and its credential in static fields, rebuilds them from stored
 * account entries, and drives re-authorization. restoreClient() reuses the cached client while its
 * token matches and is not about to expire. Otherwise it builds a new client, refreshing the token
 * and writing it back through StorageRegistry.update() when needed. startAuth() shows a dialog
 * that records the pending entry and name, then starts the PKCE OAuth flow. checkAndAddDrop()
 * later reads the resulting credential and, when those pending values are set, checks the account
 * before opening AddDropActivity.
 */
package my.dropbox;

import static my.dropbox.StorageConstants.recordSeparator;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import my.dialog.AppUtils;
import my.dialog.MainActivity;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class DropboxHelper {

	/**
	 * Shared by every caller; resetClient() clears it so that the next restore or create builds a
	 * new one.
	 */
	private static DbxClientV2 client;
	private static DbxCredential credential;
	/**
	 * Set by startAuth() when the user confirms, and cleared whenever a new prompt starts; when
	 * both are non-null, checkAndAddDrop() treats the returned credential as a re-authorization.
	 */
	public static String pendingName;
	public static String pendingEntry;
	/**
	 * The OAuth scopes requested by each startOAuth2PKCE() call in this class.
	 */
	public static ArrayList<String> scopes=new ArrayList<String>();
	private static DbxRequestConfig requestConfig;
	
	static{
		scopes.add("account_info.read");
		scopes.add("files.metadata.read");
		scopes.add("files.metadata.write");
		scopes.add("files.content.read");
		scopes.add("files.content.write");
		scopes.add("sharing.read");
		scopes.add("sharing.write");
	}

	/**
	 * Copies the tokens and app key of cred into a new credential whose expiry is set a fixed
	 * amount past now. It caches that credential with a new client and returns the client.
	 */
	public static DbxClientV2 createClient(DbxCredential cred) {
		credential=new DbxCredential(cred.getAccessToken(),
				System.currentTimeMillis()+3153600000000L,cred.getRefreshToken(),cred.getAppKey());
		client = new DbxClientV2(getRequestConfig(),credential);
		return client;
	}
	
	public static DbxClientV2 restoreClient(String[] entry) {
		try {
			// entry[1] holds three separator-joined fields, and field 1 is "v2:" followed by the
			// credential text, which substring(3) cuts out. Exceptions are swallowed; a failure
			// after the cached client is cleared returns null.
			String[] prefix=entry[1].split(recordSeparator);
			DbxCredential cred=DbxCredential.Reader.readFully(prefix[1].substring(3));
			// Reuses the cached client only when getAccessToken() matches the stored credential and the cached
			// credential's aboutToExpire() is false.
			if (client!=null && credential!=null)
				if (credential.getAccessToken().equals(cred.getAccessToken()) && !credential.aboutToExpire())
					return client;
			client = null;
			// When aboutToExpire() is true, a new credential is built from the result of refresh(config) and written
			// back in the same three-field layout, so the next restore reads it.
			if (cred.aboutToExpire()) {
				DbxRefreshResult ref = cred.refresh(getRequestConfig());
				DbxCredential refreshed=new DbxCredential(ref.getAccessToken(),
						System.currentTimeMillis()+3153600000000L,cred.getRefreshToken(),cred.getAppKey());
				client = new DbxClientV2(getRequestConfig(),refreshed);
				credential=refreshed;
				StorageRegistry.update(entry[0], prefix[0]+recordSeparator+"v2:"+serializeCredential(refreshed) + recordSeparator + prefix[2]);
			}
			else {
				client = new DbxClientV2(getRequestConfig(), cred);
				credential=cred;
			}
		} catch (Exception ex) {}
		return client;
	}

	public static void resetClient() {
		client=null;
	}
	
	static ShowAgainDialog authDialog;
	/**
	 * Does nothing when the OAuth flow left no credential. When a re-authorization is pending, a
	 * background task builds a client and compares the account e-mail with field 2 of the pending
	 * entry. A mismatch offers to start OAuth again, and a match reopens AddDropActivity with the
	 * pending name and replace=true. Without a pending re-authorization, AddDropActivity opens
	 * directly; both paths use request code 22.
	 */
	public static void checkAndAddDrop(final Activity activity) {
		final DbxCredential cred = Auth.getDbxCredential();
		if (cred == null)
			return;
		if (pendingName!=null && pendingEntry!=null) {
			AppUtils.executeAsync(new Runnable(){
				@Override
				public void run() {
					try {
						resetClient();
						DbxClientV2 client = createClient(cred);
						String[] clientEntry = pendingEntry.split(recordSeparator);
						String account_id = client.users().getCurrentAccount().getEmail();
						if (!clientEntry[2].equals(account_id)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new ShowAgainDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.reauth_desc2),
											activity.getString(R.string.reauth)) {
										@Override
										public void getCurrentPath() {	
											DbxRequestConfig config = getRequestConfig();
											Auth.startOAuth2PKCE(activity, "YOUR_DROPBOX_APP_KEY", config, scopes);
											MainActivity.dropboxLinkPending=true;
										}
									}.getIndex();
								}
							});
						}
						else {
							Intent intent = new Intent(activity,AddDropActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("name", pendingName);
							intent.putExtra("replace", true);
							activity.startActivityForResult(intent,22);
						}
					} catch (Exception ex) {}
				}
			},activity);
		}
		else {
			Intent intent = new Intent(activity,AddDropActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivityForResult(intent,22);			
		}
	}
	
	/**
	 * Returns at once while the dialog from an earlier call is still open. The getUri() override
	 * only clears authDialog. The getCurrentPath() override also stores entry and the name that
	 * StorageRegistry.findNameByUrl() gives for it, runs onDone, and starts the PKCE flow.
	 */
	public static void startAuth(final Activity activity,String entry,Runnable onDone) {
		if (authDialog!=null)
			return;
		pendingEntry=null;
		pendingName=null;
		authDialog=new ShowAgainDialog(activity,activity.getString(R.string.guide),
				activity.getString(R.string.reauth_desc).replace("{0}", "Dropbox"),
				activity.getString(R.string.reauth)) {
			@Override
			public void getUri() {
				authDialog=null;
			}			
			@Override
			public void getCurrentPath() {	
				authDialog=null;
				pendingEntry=entry;
				pendingName=StorageRegistry.findNameByUrl(entry); 
				if (onDone!=null)
					onDone.run();
				DbxRequestConfig config = getRequestConfig();
				Auth.startOAuth2PKCE(activity, "YOUR_DROPBOX_APP_KEY", config, scopes);
				MainActivity.dropboxLinkPending=true;
			}
		};
		authDialog.getIndex();
	}
	
	public static String[] findEntry(String id) {
		if (MainActivity.remoteInfo==null)
			return null;
		String[] lines = MainActivity.remoteInfo.split("\n");
		for (String line : lines) {
			String[] cols = line.split("\t");
			String[] params = cols[1].split(recordSeparator);
			if ((params[0].startsWith("dbx://") || params[0].startsWith("db2://") || params[0].startsWith("db3://")) && 
					params[2].equals(id))
				return cols;
		}
		return null;
	}

	/**
	 * Built once and cached; later calls reuse the same config.
	 */
	public static DbxRequestConfig getRequestConfig() {
		if (requestConfig == null) {
			DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("MViewer");
			// The system property dropbox.url (http://host:port) sends the requests there instead of to Dropbox's hosts.
			final String server = System.getProperty("dropbox.url");
			if (server != null)
				builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
					@Override
					protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
						// The scheme and host end at the first '/' from index 8 on; they are
						// replaced by server, and the request path is kept.
						return super.prepRequest(server + url.substring(url.indexOf('/', 8)), headers, streaming);
					}
				});
			requestConfig = builder.build();
		}
		return requestConfig;
	}

	public static String serializeCredential(DbxCredential cred) {
		String jsonText=cred.toString();
		StringBuilder sb=new StringBuilder();
		for (char c : jsonText.toCharArray()) {
			if (c=='\n')
				continue;
			if (c=='\t' || c=='\u001e')
				c=' ';
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when field 1 of the stored data begins with "v2:", the form that restoreClient()
	 * parses.
	 */
	public static boolean isV2Entry(String foreverData) {
		String credential = foreverData.split(recordSeparator)[1];
		return credential.startsWith("v2:");
	}

}
