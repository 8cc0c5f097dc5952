/*
 * Holds the label, icon and package name of one app as plain public fields, all set once by the
 * constructor.
 */
package my.dorvitra.ext;

import android.graphics.drawable.Drawable;

/**
 * An installed app as AppChooser lists it.
 */
public class AppInfo {
	public Drawable icon;
	public CharSequence name;
	public String packageName;

	public AppInfo(CharSequence name, Drawable icon, String packageName) {
		this.name = name;
		this.icon = icon;
		this.packageName = packageName;
	}
}
