// Stands in for the Dropbox API v2 (api.dropboxapi.com, content.dropboxapi.com): the routes the
// app calls through the Dropbox SDK, on a folder of this machine (see CloudServer). A shared link
// "https://www.dropbox.com/s/<path>" is the item at that path of the folder. Listings come in
// pages of pageSize entries, continued with the returned cursor while has_more is true. Tokens in
// "expired" are answered as expired; /oauth2/token trades a refresh token for a new access token.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DropboxServer extends CloudServer {
	static final String LINK = "https://www.dropbox.com/s/";
	/** Access tokens answered as expired (401 expired_access_token). */
	public final Set<String> expired = Collections.synchronizedSet(new HashSet<String>());
	private final SecureRandom random = new SecureRandom();

	public DropboxServer(File root, int port) throws IOException {
		super(root, port);
	}

	@Override
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	@Override
	void serve(HttpExchange ex, String token) throws IOException {
		String route = ex.getRequestURI().getPath();
		if (route.equals("/oauth2/token")) {
			refresh(ex, params(body(ex)));
			return;
		}
		if (!accepted(token) || expired.contains(token)) {
			String tag = token != null && expired.contains(token) ? "expired_access_token" : "invalid_access_token";
			send(ex, 401, error(tag, null));
			return;
		}
		boolean content = route.equals("/2/files/download") || route.equals("/2/sharing/get_shared_link_file");
		String argText = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : body(ex);
		JsonObject arg = argText == null || argText.trim().isEmpty() || argText.trim().equals("null") ? new JsonObject()
				: JsonParser.parseString(argText).getAsJsonObject();
		if (route.equals("/2/users/get_current_account")) {
			send(ex, 200, currentAccount());
		} else if (route.equals("/2/files/list_folder")) {
			File dir = item(arg);
			if (dir == null || !dir.isDirectory())
				send(ex, 409, error("path", "not_found"));
			else
				send(ex, 200, page(rel(dir), 0, arg.has("shared_link")));
		} else if (route.equals("/2/files/list_folder/continue")) {
			String[] cursor = decode(arg.get("cursor").getAsString()).split("\n", 3);
			send(ex, 200, page(cursor[2], Integer.parseInt(cursor[0]), cursor[1].equals("link")));
		} else if (route.equals("/2/files/get_metadata") || route.equals("/2/sharing/get_shared_link_metadata")) {
			File f = item(arg);
			if (f == null || !f.exists())
				send(ex, 409, route.startsWith("/2/files") ? error("path", "not_found") : error("shared_link_not_found", null));
			else
				send(ex, 200, metadata(f, route.startsWith("/2/sharing") ? arg.get("url").getAsString() : null));
		} else if (route.equals("/2/files/delete_v2")) {
			File f = item(arg);
			if (f == null || !f.exists() || f.equals(root)) {
				send(ex, 409, error("path_lookup", "not_found"));
			} else {
				JsonObject result = new JsonObject();
				result.add("metadata", metadata(f, null));
				deleteTree(f);
				send(ex, 200, result);
			}
		} else if (content) {
			File f = item(arg);
			if (f == null || !f.isFile()) {
				send(ex, 409, route.equals("/2/files/download") ? error("path", "not_found") : error("shared_link_not_found", null));
				return;
			}
			String result = gson.toJson(metadata(f, arg.has("url") ? arg.get("url").getAsString() : null));
			StringBuilder ascii = new StringBuilder();
			for (char c : result.toCharArray())
				ascii.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			ex.getResponseHeaders().set("Dropbox-API-Result", ascii.toString());
			sendFile(ex, f);
		} else {
			send(ex, 400, error("unknown_route", null));
		}
	}

	/**
	 * The item an argument names: "path" in the folder, or inside the item of the shared link
	 * "url" (a "shared_link" object for list_folder).
	 */
	File item(JsonObject arg) throws IOException {
		String path = arg.has("path") && !arg.get("path").isJsonNull() ? arg.get("path").getAsString() : "";
		JsonObject link = arg.has("shared_link") ? arg.getAsJsonObject("shared_link") : arg;
		if (link.has("url")) {
			String url = link.get("url").getAsString();
			if (!url.startsWith(LINK))
				return null;
			int q = url.indexOf('?');
			String target = URLDecoder.decode(url.substring(LINK.length(), q < 0 ? url.length() : q), "UTF-8");
			path = "/" + target + path;
		}
		return file(path);
	}

	JsonObject page(String dirRel, int offset, boolean link) throws IOException {
		List<File> all = children(file(dirRel));
		int end = Math.min(all.size(), offset + Math.max(1, pageSize));
		JsonArray entries = new JsonArray();
		for (File f : all.subList(Math.min(offset, end), end))
			entries.add(metadata(f, null));
		JsonObject o = new JsonObject();
		o.add("entries", entries);
		o.addProperty("cursor", encode(end + "\n" + (link ? "link" : "path") + "\n" + dirRel));
		o.addProperty("has_more", end < all.size());
		return o;
	}

	/** A file's or folder's metadata; with a link URL, as shared link metadata. */
	JsonObject metadata(File f, String url) {
		String rel = rel(f);
		JsonObject o = new JsonObject();
		o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
		if (url != null) {
			o.addProperty("url", url);
			JsonObject permissions = new JsonObject();
			permissions.addProperty("can_revoke", false);
			o.add("link_permissions", permissions);
		}
		o.addProperty("name", f.equals(root) ? "" : f.getName());
		// The id is derived from the path, so it changes when the item is renamed or moved on
		// disk, unlike Dropbox, whose ids stay with an item across moves.
		o.addProperty("id", "id:" + encode(rel.isEmpty() ? "/" : rel));
		o.addProperty("path_lower", rel.toLowerCase());
		o.addProperty("path_display", rel);
		if (f.isFile()) {
			o.addProperty("client_modified", time(f.lastModified()));
			o.addProperty("server_modified", time(f.lastModified()));
			// The rev is the modification time as 15 hex digits, which fits Dropbox's format of at
			// least nine lowercase hex digits; unlike Dropbox, it stays the same when the contents
			// change but the modification time does not.
			o.addProperty("rev", String.format("%015x", f.lastModified()));
			o.addProperty("size", f.length());
			o.addProperty("is_downloadable", true);
		}
		return o;
	}

	JsonObject currentAccount() {
		JsonObject name = new JsonObject();
		String user = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
		name.addProperty("given_name", user);
		name.addProperty("surname", "");
		name.addProperty("familiar_name", user);
		name.addProperty("display_name", user);
		name.addProperty("abbreviated_name", user.substring(0, 1).toUpperCase());
		JsonObject type = new JsonObject();
		type.addProperty(".tag", "basic");
		JsonObject rootInfo = new JsonObject();
		rootInfo.addProperty(".tag", "user");
		rootInfo.addProperty("root_namespace_id", "1");
		rootInfo.addProperty("home_namespace_id", "1");
		JsonObject o = new JsonObject();
		// Dropbox account ids are exactly 40 characters, so the encoded account is padded with
		// underscores or cut to 35 characters after the five-character "dbid:" prefix.
		o.addProperty("account_id", "dbid:" + (encode(account) + "_________________________________________").substring(0, 35));
		o.add("name", name);
		o.addProperty("email", account);
		o.addProperty("email_verified", true);
		o.addProperty("disabled", false);
		o.addProperty("locale", "en");
		o.addProperty("referral_link", "https://www.dropbox.com/referrals/local");
		o.addProperty("is_paired", false);
		o.add("account_type", type);
		o.add("root_info", rootInfo);
		return o;
	}

	/** A new access token for a refresh token that is not refused. */
	void refresh(HttpExchange ex, Map<String, String> form) throws IOException {
		String refreshToken = form.get("refresh_token");
		// Only grant_type and refresh_token are checked; client_id and client_secret are ignored
		// here, whereas Dropbox requires the app's credentials on this call.
		if (!"refresh_token".equals(form.get("grant_type")) || !accepted(refreshToken)) {
			JsonObject o = new JsonObject();
			o.addProperty("error", "invalid_grant");
			o.addProperty("error_description", "refresh token is invalid or revoked");
			send(ex, 400, o);
			return;
		}
		byte[] raw = new byte[32];
		random.nextBytes(raw);
		StringBuilder token = new StringBuilder("sl.");
		for (byte b : raw)
			token.append(String.format("%02x", b));
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token.toString());
		o.addProperty("token_type", "bearer");
		o.addProperty("expires_in", 14400);
		send(ex, 200, o);
	}

	/** An error body: {".tag": tag} or {".tag": tag, tag: {".tag": detail}}. */
	static JsonObject error(String tag, String detail) {
		JsonObject inner = new JsonObject();
		inner.addProperty(".tag", tag);
		if (detail != null) {
			JsonObject d = new JsonObject();
			d.addProperty(".tag", detail);
			inner.add(tag, d);
		}
		JsonObject o = new JsonObject();
		o.addProperty("error_summary", tag + "/" + (detail == null ? "" : detail + "/"));
		o.add("error", inner);
		return o;
	}
}
