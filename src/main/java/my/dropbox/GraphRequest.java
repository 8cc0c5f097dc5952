/*
 * Carries one call's relative URL, headers and result class to GraphClient, which stores the
 * parsed reply in result.
 */
package my.dropbox;

import android.net.Uri;

import com.microsoft.graph.options.HeaderOption;

import java.util.ArrayList;

public class GraphRequest<T1> {
	String url;
	ArrayList<HeaderOption> headers = new ArrayList<>();
	Class<T1> resultType;
	T1 result;

	public static String encode(String s) {
		// Uri.encode leaves the second argument's characters unescaped, and all of them are
		// unreserved anyway, so "a b/c" gives "a%20b%2Fc".
		return Uri.encode(s, "UTF-8");
	}

	public GraphRequest(String url, Class<T1> resultType) {
		this.url = url;
		this.resultType = resultType;
	}

	public T1 getResult() {
		return result;
	}

	public void addHeader(String name, String value) {
		headers.add(new HeaderOption(name, value));
	}
}
