/*
 * Receives the archive index of each entry as native code finishes extracting it.
 */
package my.dorvitra.z7;

/**
 * Told by the native extractor after each entry it wrote.
 */
public interface Zip7Callback {
    void onExtracted(int index);
}
