// Stands in for the Google Drive API v3 (www.googleapis.com/drive/v3): files.list, files.get (with
// alt=media for the content) and files.delete on a folder of this machine (see CloudServer). The
// folder is "My Drive" ("root"); an item's id is its path in the folder, Base64url-encoded, so a
// link "https://drive.google.com/drive/folders/<id>" or ".../file/d/<id>/view" names it. The
// queries the app sends are read: "'<id>' in parents", "name='<name>'", "sharedWithMe=true" (no
// items are shared with this account) and "trashed=false". Pages hold at most pageSize entries and
// go on with nextPageToken.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends CloudServer {
	static final String FILES = "/drive/v3/files";
	static final Pattern PARENT = Pattern.compile("'((?:\\\\.|[^'\\\\])*)' in parents");
	static final Pattern NAME = Pattern.compile("name\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'");

	public DriveServer(File root, int port) throws IOException {
		super(root, port);
	}

	/** The Drive client's root URL. */
	@Override
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	@Override
	void serve(HttpExchange ex, String token) throws IOException {
		if (!accepted(token)) {
			send(ex, 401, error(401, "Request had invalid authentication credentials.", "authError"));
			return;
		}
		String path = ex.getRequestURI().getPath();
		// media downloads (alt=media) come on the same route under /download
		if (path.startsWith("/download/"))
			path = path.substring(9);
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		if (path.equals(FILES) && ex.getRequestMethod().equals("GET")) {
			list(ex, query);
			return;
		}
		File f = path.startsWith(FILES + "/") ? byId(path.substring(FILES.length() + 1)) : null;
		if (f == null || !f.exists()) {
			send(ex, 404, error(404, "File not found: " + path.substring(path.lastIndexOf('/') + 1) + ".", "notFound"));
		} else if (ex.getRequestMethod().equals("DELETE")) {
			deleteTree(f);
			sendEmpty(ex, 204);
		} else if ("media".equals(query.get("alt"))) {
			sendFile(ex, f);
		} else {
			send(ex, 200, resource(f));
		}
	}

	void list(HttpExchange ex, Map<String, String> query) throws IOException {
		String q = query.get("q") == null ? "" : query.get("q");
		List<File> found = new ArrayList<File>();
		Matcher parent = PARENT.matcher(q);
		Matcher name = NAME.matcher(q);
		String wanted = name.find() ? unquote(name.group(1)) : null;
		// Only the parent, name and sharedWithMe clauses of q are read, and whatever joins them is
		// ignored, so other clauses such as trashed=false have no effect here, whereas Drive
		// evaluates the whole query.
		if (!q.contains("sharedWithMe=true")) {
			File dir = parent.find() ? byId(unquote(parent.group(1))) : root;
			if (dir == null || !dir.isDirectory()) {
				send(ex, 404, error(404, "File not found: " + parent.group(1) + ".", "notFound"));
				return;
			}
			for (File f : children(dir))
				if (wanted == null || f.getName().equals(wanted))
					found.add(f);
		}
		int size = Math.min(pageSize, query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100);
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		int to = Math.min(found.size(), from + Math.max(1, size));
		JsonArray files = new JsonArray();
		for (File f : found.subList(Math.min(from, to), to))
			files.add(resource(f));
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#fileList");
		if (to < found.size())
			o.addProperty("nextPageToken", String.valueOf(to));
		o.add("files", files);
		send(ex, 200, o);
	}

	File byId(String id) throws IOException {
		if (id.equals("root"))
			return root;
		try {
			return file(decode(id));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	JsonObject resource(File f) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		// The id is the encoded path, so renaming or moving an item on disk changes its id, unlike
		// Drive, whose file ids stay the same for the item's whole life.
		o.addProperty("id", f.equals(root) ? "root" : encode(rel(f)));
		o.addProperty("name", f.equals(root) ? "My Drive" : f.getName());
		o.addProperty("mimeType", f.isDirectory() ? "application/vnd.google-apps.folder" : mimeType(f));
		if (f.isFile())
			o.addProperty("size", String.valueOf(f.length()));
		o.addProperty("modifiedTime", time(f.lastModified()));
		// Always false, since no route here moves anything to the trash.
		o.addProperty("trashed", false);
		JsonObject owner = new JsonObject();
		owner.addProperty("displayName", account.contains("@") ? account.substring(0, account.indexOf('@')) : account);
		owner.addProperty("emailAddress", account);
		JsonArray owners = new JsonArray();
		owners.add(owner);
		o.add("owners", owners);
		return o;
	}

	/** Drops the backslash before each escaped character. */
	static String unquote(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			b.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
		return b.toString();
	}

	static JsonObject error(int code, String message, String reason) {
		JsonObject detail = new JsonObject();
		detail.addProperty("domain", "global");
		detail.addProperty("reason", reason);
		detail.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(detail);
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		inner.add("errors", errors);
		JsonObject o = new JsonObject();
		o.add("error", inner);
		return o;
	}
}
