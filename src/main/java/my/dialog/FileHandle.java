/*
 * Declares a handle that can be closed and can report its file as a string.
 */
package my.dialog;

public interface FileHandle 
{
	public void close();
	public String getFile();
}
