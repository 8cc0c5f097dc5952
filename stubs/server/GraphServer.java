// Stands in for Microsoft Graph v1.0 (graph.microsoft.com/v1.0) for OneDrive: the drive item
// routes the app calls, on a folder of this machine (see CloudServer): /drive/root[:/path:]
// (item, /children, /content, DELETE), /drives/{drive}/items/{id}[/children|/content],
// /shares/u!{link}/driveitem, /drive/microsoft.graph.sharedwithme (nothing is shared with this
// account) and /users/{id}. The drive's id is "local", an item's id its path, Base64url-encoded;
// a link "https://1drv.ms/<path>" is the item at that path. A listing holds $top entries (all
// when $top is missing), with @odata.nextLink when more follow.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class GraphServer extends CloudServer {
	static final String DRIVE = "local";

	public GraphServer(File root, int port) throws IOException {
		super(root, port);
	}

	/** The Graph base URL, with its version. */
	@Override
	public String url() {
		return "http://127.0.0.1:" + port() + "/v1.0";
	}

	@Override
	void serve(HttpExchange ex, String token) throws IOException {
		if (!accepted(token)) {
			send(ex, 401, error("InvalidAuthenticationToken", "Access token has expired or is not valid."));
			return;
		}
		String raw = ex.getRequestURI().getRawPath();
		String route = raw.startsWith("/v1.0/") ? raw.substring(5) : raw;
		Map<String, String> query = params(ex.getRequestURI().getRawQuery());
		if (route.startsWith("/users/")) {
			JsonObject user = new JsonObject();
			user.addProperty("id", URLDecoder.decode(route.substring(7), "UTF-8"));
			user.addProperty("displayName", account.contains("@") ? account.substring(0, account.indexOf('@')) : account);
			user.addProperty("userPrincipalName", account);
			send(ex, 200, user);
			return;
		}
		if (route.equals("/drive/microsoft.graph.sharedwithme")) {
			JsonObject o = new JsonObject();
			o.add("value", new JsonArray());
			send(ex, 200, o);
			return;
		}
		// {the item's path in the folder, what follows it}
		String rel = null, rest = "";
		if (route.equals("/drive/root") || route.startsWith("/drive/root/")) {
			rel = "";
			rest = route.substring(11);
		} else if (route.startsWith("/drive/root:")) {
			String s = route.substring(12);
			int colon = s.indexOf(':');
			rel = URLDecoder.decode(colon < 0 ? s : s.substring(0, colon), "UTF-8");
			rest = colon < 0 ? "" : s.substring(colon + 1);
		} else if (route.startsWith("/drives/" + DRIVE + "/items/")) {
			String s = route.substring(15 + DRIVE.length());
			int slash = s.indexOf('/');
			String id = slash < 0 ? s : s.substring(0, slash);
			rel = id.equals("root") ? "" : decode(id);
			rest = slash < 0 ? "" : s.substring(slash);
		} else if (route.startsWith("/shares/u!") && route.endsWith("/driveitem")) {
			String link = decode(route.substring(10, route.length() - 10));
			if (link.startsWith("https://1drv.ms/"))
				rel = "/" + URLDecoder.decode(link.substring(16), "UTF-8");
		}
		File f = rel == null ? null : file(rel.startsWith("/") || rel.isEmpty() ? rel : "/" + rel);
		if (f == null || !f.exists()) {
			send(ex, 404, error("itemNotFound", "The resource could not be found."));
		} else if (ex.getRequestMethod().equals("DELETE") && rest.isEmpty() && !f.equals(root)) {
			deleteTree(f);
			sendEmpty(ex, 204);
		} else if (rest.equals("/children") && f.isDirectory()) {
			List<File> all = children(f);
			// Without $top the whole folder comes in one page, whereas Graph pages large folders
			// at its own default size even when $top is absent.
			int top = query.containsKey("$top") ? (int) Math.min(Integer.MAX_VALUE, Long.parseLong(query.get("$top"))) : all.size();
			int from = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
			int to = (int) Math.min(all.size(), (long) from + Math.max(1, top));
			JsonArray value = new JsonArray();
			for (File c : all.subList(Math.min(from, to), to))
				value.add(item(c));
			JsonObject o = new JsonObject();
			o.add("value", value);
			if (to < all.size())
				o.addProperty("@odata.nextLink", url() + route + "?$top=" + top + "&$skiptoken=" + to);
			send(ex, 200, o);
		} else if (rest.equals("/content") && f.isFile()) {
			sendFile(ex, f, "application/octet-stream");
		} else if (rest.isEmpty() && ex.getRequestMethod().equals("GET")) {
			send(ex, 200, item(f));
		} else {
			send(ex, 400, error("invalidRequest", "Invalid request."));
		}
	}

	JsonObject item(File f) {
		String rel = rel(f);
		JsonObject o = new JsonObject();
		// The id is the encoded path, so it changes when the item is renamed or moved, unlike
		// Graph, whose item ids stay the same across moves.
		o.addProperty("id", f.equals(root) ? "root" : encode(rel));
		o.addProperty("name", f.equals(root) ? "root" : f.getName());
		// Folders always report size 0 here, whereas Graph gives a folder the total size of its
		// contents.
		o.addProperty("size", f.isFile() ? f.length() : 0);
		o.addProperty("lastModifiedDateTime", time(f.lastModified()));
		JsonObject kind = new JsonObject();
		if (f.isDirectory()) {
			kind.addProperty("childCount", children(f).size());
			o.add("folder", kind);
		} else {
			kind.addProperty("mimeType", mimeType(f));
			o.add("file", kind);
		}
		JsonObject parent = new JsonObject();
		parent.addProperty("driveId", DRIVE);
		if (!f.equals(root)) {
			File up = f.getParentFile();
			parent.addProperty("id", up.equals(root) ? "root" : encode(rel(up)));
			parent.addProperty("path", "/drive/root:" + rel(up));
		}
		o.add("parentReference", parent);
		JsonObject user = new JsonObject();
		user.addProperty("displayName", account.contains("@") ? account.substring(0, account.indexOf('@')) : account);
		JsonObject owner = new JsonObject();
		owner.add("user", user);
		JsonObject shared = new JsonObject();
		shared.add("owner", owner);
		o.add("shared", shared);
		return o;
	}

	static JsonObject error(String code, String message) {
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", inner);
		return o;
	}
}
