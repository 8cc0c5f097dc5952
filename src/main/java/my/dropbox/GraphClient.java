/*
 * Sends HTTP requests to the Graph REST endpoint with the account's bearer token, taking the
 * relative URL and extra headers from a GraphRequest. fetch and fetchAll read the whole reply and,
 * on a 2xx status, deserialize it into the request's result type. delete reports success as a
 * boolean, and download returns the open response stream. Failures end in false, null or -1 rather
 * than an exception.
 */
package my.dropbox;

import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.serializer.DefaultSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GraphClient {
	AuthManager.AccountInfo account;
	DefaultSerializer serializer = new DefaultSerializer();
	/** The system property graph.url (http://host:port/v1.0) replaces the Graph service. */
	final String baseUrl = System.getProperty("graph.url", "https://graph.microsoft.com/v1.0");

	public GraphClient(AuthManager.AccountInfo acc) {
		this.account = acc;
	}

	private HttpURLConnection openConnection2(String method, String path, ArrayList<HeaderOption> headers) throws IOException {
		// The path is appended to baseUrl as it is, so it must start with "/" and already be
		// encoded.
		HttpURLConnection connection = (HttpURLConnection) (new URL(baseUrl + path)).openConnection();
		connection.setRequestMethod(method);
		connection.addRequestProperty("SdkVersion", "graph-android-v1.7.0");
		connection.addRequestProperty("Authorization", "Bearer " + account.accessToken);
		if (headers.size() > 0) {
			for (HeaderOption ho : headers) {
				connection.addRequestProperty(ho.getName(), ho.getValue());
			}
		}
		connection.setDoInput(true);
		return connection;
	}

	public boolean delete(GraphRequest request) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection2("DELETE", request.url, request.headers);
			int responseCode = connection.getResponseCode();
			// A 404 counts as success because the item is already gone. A 403 returns false
			// without reading the body; other codes return false after the error reply is parsed.
			if (responseCode / 100 == 2 || responseCode == 404) {
				return true;
			} else if (responseCode == 403) {
				return false;
			}
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(16 * 1024);
			InputStream inputStream = (InputStream) connection.getContent();
			int numChars;
			while ((numChars = inputStream.read(buffer)) > 0) {
				bo.write(buffer, 0, numChars);
			}
			String result = new String(bo.toByteArray(), "UTF-8");
			GraphErrorResponse r = serializer.deserializeObject(result, GraphErrorResponse.class);
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
	}

	public int fetch(GraphRequest request) {
		return execute(request, "GET", null);
	}

	public InputStream download(GraphRequest request) {
		try {
			HttpURLConnection connection = openConnection2("GET", request.url, request.headers);
			int responseCode = connection.getResponseCode();
			if (responseCode / 100 == 2) {
				// On success the live stream is returned and the connection stays open, so the
				// caller closes the stream.
				return (InputStream) connection.getContent();
			}
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(16 * 1024);
			InputStream inputStream = (InputStream) connection.getContent();
			int numChars;
			while ((numChars = inputStream.read(buffer)) > 0) {
				bo.write(buffer, 0, numChars);
			}
			String result = new String(bo.toByteArray(), "UTF-8");
			GraphErrorResponse r = serializer.deserializeObject(result, GraphErrorResponse.class);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public int fetchAll(GraphRequest request) {
		// 2147483647 is Integer.MAX_VALUE, which asks for every item in one page. execute adds it
		// after "?", so request.url must carry no query string.
		return execute(request, "GET", "$top=2147483647");
	}

	private int execute(GraphRequest request, String method, String qs) {
		HttpURLConnection connection = null;
		// Stays -1 if no status arrives, e.g. when the connection cannot be made.
		int code = -1;
		try {
			String url = request.url;
			if (qs != null) {
				url = url + "?" + qs;
			}
			connection = openConnection2(method, url, request.headers);
			code = connection.getResponseCode();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(16 * 1024);
			InputStream inputStream = (InputStream) connection.getContent();
			int numChars;
			// The body is read in 4 KB chunks and decoded as UTF-8 before parsing. If reading
			// fails after the status arrived, that status is still returned and result keeps its
			// previous value.
			while ((numChars = inputStream.read(buffer)) > 0) {
				bo.write(buffer, 0, numChars);
			}
			String result = new String(bo.toByteArray(), "UTF-8");
			if (code / 100 == 2) {
				request.result = serializer.deserializeObject(result, request.resultType);
			} else {
				GraphErrorResponse r = serializer.deserializeObject(result, GraphErrorResponse.class);
			}
		} catch (Exception ignored) {
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return code;
	}
}
