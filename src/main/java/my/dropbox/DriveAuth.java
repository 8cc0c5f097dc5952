/*
 * Hands out Drive API clients per Google account and runs the sign-in and re-authorization flow.
 * getDrive takes the email from a stored link and reuses the cached client until it is too old;
 * otherwise it fetches a new OAuth token and rebuilds the client. When the token needs user
 * action, a ReauthRunnable dialog sets pendingAccount and calls startSignIn. onSignInResult then
 * checks the chosen email against pendingAccount before opening AddGDriveActivity.
 */
package my.dropbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.HashMap;

import my.dialog.AppUtils;
import my.dialog.ShowAgainDialog;
import my.dialog.StorageRegistry;

import neo.maruglobal.R;

public class DriveAuth {
    /** Link of the account waiting for re-authorization; null otherwise. */
    public static String pendingAccount;

    /**
     * Keyed by account email; an entry may hold a null service after a failed token fetch.
     */
    private static HashMap<String, CachedDrive> serviceCache = new HashMap<>();


    /**
     * lastRefresh is the elapsedRealtime at which the service was built; 0 means it was never
     * built.
     */
    static class CachedDrive {
        Drive service;
        long lastRefresh;
    }


    public static Drive getDrive(String link, Context context, int[] mStatus) {
        // The email is the field at index 2 of the link split by recordSeparator; a link with
        // fewer fields throws here.
        String email = link.split(StorageConstants.recordSeparator)[2];

        boolean refresh = false;
        CachedDrive cached = serviceCache.get(email);
        // The new entry is cached before the token fetch, so after a failure it stays with
        // lastRefresh 0 and the next call retries.
        if (cached == null) {
            cached = new CachedDrive();
            serviceCache.put(email, cached);
            refresh = true;
        }
        else refresh = isExpired(cached);
        if (refresh) {
            try {
                String token = GoogleAuthUtil.getToken(context,
                        new Account(email, "com.google"), "oauth2:profile email");
                buildService(token, cached);
            }
            catch (UserRecoverableAuthException e) {
                // pendingAccount is set again only if the user accepts the dialog; without an
                // Activity context the call just returns null.
                pendingAccount = null;
                mStatus[0] = StorageConstants.kindRemote;
                if (context instanceof Activity) {
                    Activity act = (Activity) context;
                    act.runOnUiThread(new ReauthRunnable(act, link));
                }
                return null;
            }
            catch (Exception e) {
                // Any other failure reports kindLink rather than kindRemote, so callers can tell
                // the two outcomes apart.
                mStatus[0] = StorageConstants.kindLink;
                return null;
            }
        }
        return cached.service;
    }

    public static void startSignIn(Activity activity) {
        // Sign-in is refused with a toast in multi-window mode, checked only above API 23.
        if (android.os.Build.VERSION.SDK_INT > 23 && activity.isInMultiWindowMode()) {
            Toast.makeText(activity, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }

        GoogleSignInOptions option = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, option);
        client.signOut();
        Intent intent = client.getSignInIntent();
        activity.startActivityForResult(intent, 23);
    }

    public static void onSignInResult(Activity activity, GoogleSignInAccount account) {
        Intent intent = new Intent(activity, AddGDriveActivity.class);

        // On a re-authorization the chosen email must match the stored one; on a mismatch
        // pendingAccount stays set, so the restarted sign-in is checked again.
        if (pendingAccount!=null) {
            String account2 = pendingAccount.split(StorageConstants.recordSeparator)[2];
            if (!account2.equals(account.getEmail())) {
                new ShowAgainDialog(activity, activity.getString(R.string.warning),
                        AppUtils.formatParagraphs(activity.getString(R.string.reauth_desc2) +
                                "\n\n" + activity.getString(R.string.ftp_user) + ": " + account2),
                        activity.getString(R.string.reauth)) {
                    @Override
                    public void getCurrentPath() {
                        startSignIn(activity);
                    }
                }.getIndex();
                return;
            }
            else {
                // On a match AddGDriveActivity gets the existing entry's name and a replace flag.
                intent.putExtra("name", StorageRegistry.findNameByUrl(pendingAccount));
                intent.putExtra("replace", true);
                pendingAccount = null;
            }
        }
        intent.putExtra("email", account.getEmail());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 24);
    }

    /**
     * Drops the cached service of the account, so the next request builds a new one.
     */
    public static void evictService(String email) {
        serviceCache.remove(email);
    }

    /**
     * Builds a client from a token obtained elsewhere and stamps it fresh, so getDrive reuses it
     * until it expires.
     */
    public static void cacheAccessToken(String email, String token) {
        evictService(email);
        CachedDrive cached = new CachedDrive();
        buildService(token, cached);
        serviceCache.put(email, cached);
    }

    private static void buildService(String token, CachedDrive box) {
        box.lastRefresh = SystemClock.elapsedRealtime();
        GoogleCredential _credential = new GoogleCredential();
        _credential.setAccessToken(token);
        // The drive.url system property overrides the root URL; otherwise Drive.DEFAULT_ROOT_URL
        // is used.
        box.service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), _credential)
                .setRootUrl(System.getProperty("drive.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("MaruArar").build();
    }

    private static boolean isExpired(CachedDrive box) {
        if (box.lastRefresh == 0) return true;
        // Example: lastRefresh 1000 and now 3481001 differ by 3480001, over the limit, so the
        // service is rebuilt; a difference of exactly 3480000 still reuses it.
        return SystemClock.elapsedRealtime() - box.lastRefresh > 3480000;
    }
}
