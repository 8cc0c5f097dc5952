// Stands in for com.microsoft.graph.serializer.DefaultSerializer of the Microsoft Graph SDK for
// Android (msgraph-sdk-android, not served): turns a Graph JSON body into the model classes with
// Gson; Graph date-times (ISO 8601, UTC) become Calendar values.
package com.microsoft.graph.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DefaultSerializer {
	private final Gson gson = new GsonBuilder()
			.registerTypeHierarchyAdapter(Calendar.class, new JsonDeserializer<Calendar>() {
				@Override
				public Calendar deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
					return parseDateTime(json.getAsString());
				}
			})
			.create();

	public <T> T deserializeObject(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	/**
	 * Reads "2024-01-31T10:20:30Z", with or without a fraction of a second, or with a
	 * "+hh:mm"/"-hh:mm" offset instead of "Z".
	 */
	static Calendar parseDateTime(String s) {
		int t = s.indexOf('T');
		int zone = -1;
		for (int i = Math.max(t, 0); i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 'Z' || c == '+' || (c == '-' && t >= 0)) {
				zone = i;
				break;
			}
		}
		String main = zone < 0 ? s : s.substring(0, zone);
		String offset = zone < 0 || s.charAt(zone) == 'Z' ? "+00:00" : s.substring(zone);
		int millis = 0;
		int dot = main.indexOf('.');
		if (dot >= 0) {
			String frac = (main.substring(dot + 1) + "000").substring(0, 3);
			millis = Integer.parseInt(frac);
			main = main.substring(0, dot);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
		try {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
			cal.setTime(format.parse(main));
			cal.add(Calendar.MILLISECOND, millis);
			return cal;
		} catch (ParseException ex) {
			throw new JsonParseException(ex);
		}
	}
}
