package my.dropbox;

import my.dialog.MainActivity;

public class UsbPaths {
	/** Converts a path below the USB root prefix into a {@code usb:} URI. */
	public static String normalizeUsbPath(String uri) {
		String tail = uri.substring(MainActivity.sharedPrefValue.length());
		if (tail.length() == 0) return "usb://";
		return "usb:/" + tail;
	}
}
