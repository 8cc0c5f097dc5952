/*
 * Checked exception carrying no message or cause.
 */
package my.dialog;

public class OpenFailedException extends Exception {
    public OpenFailedException() {
    }
}
