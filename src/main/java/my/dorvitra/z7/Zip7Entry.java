/*
 * Immutable record of one archive entry, whose index is the same kind of value that
 * Zip7Callback.onExtracted reports.
 */
package my.dorvitra.z7;

/**
 * One entry of a Zip7Archive, made by the native lister: its path in the archive, its unpacked
 * size and its index in the archive.
 */
public class Zip7Entry {
    private final String name;
    private final long size;
    private final int index;

    /**
     * Package-private, so only code in this package builds entries.
     */
    Zip7Entry(String name, long size, int index) {
        this.name = name;
        this.size = size;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getIndex() {
        return index;
    }
}
