/*
 * Callback deciding from a name and two booleans whether a listed item is kept.
 */
package my.dropbox;

public interface FileFilter2 {
	public boolean accept(String name, boolean includeFiles, boolean includeDirs);
}
