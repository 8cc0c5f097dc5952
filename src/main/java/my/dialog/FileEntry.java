/*
 * Defines a list entry that exposes a display label, a string tag, an optional File and an integer
 * type code. Five nested implementations differ in where those values come from and in what makes
 * two entries equal. FileRow derives its tag from a flag and its type from which constructor ran;
 * BookmarkEntry and TagItem carry caller-given tags and types; LabeledFileItem and DefaultFileItem
 * return fixed type codes. Each equals() accepts only the exact same class, and each hashCode()
 * hashes a subset of the fields its equals() compares, so equal entries always hash alike in sets
 * and maps.
 */
package my.dialog;

import java.io.File;

import my.dropbox.RemoteFile;

/**
 * Getters in the nested classes return stored fields or fixed values; only FileRow.getTag derives
 * its result, from the internal flag.
 */
public interface FileEntry {
    CharSequence getLabel();

    String getTag();

    File get();

    int getType();

    /**
     * Row for a local file, a file with an internal flag, or a remote file backed by a local
     * temporary copy; equality and hash use only the File, so label, source and type never affect
     * set or map membership.
     */
    public class FileRow implements FileEntry {
        /**
         * Kept when a constructor is given a null label.
         */
        CharSequence label = "-%";
        File file;
        boolean internal;
        int index = 0, typeCode=0;
        /**
         * Holds the local File for the first constructor, the RemoteFile for the third, and stays
         * null for the second.
         */
        Object source;

        public FileRow(File file, CharSequence label) {
            this.file = file;
            this.source = file;
            if (label != null) this.label = label;
        }

        public FileRow(File file, CharSequence label, boolean internal) {
            this.file = file;
            if (label != null) this.label = label;
            // This constructor leaves source null and typeCode 0.
            this.internal = internal;
        }

        public FileRow(RemoteFile file, File tmp, CharSequence label) {
            // get() returns the temporary copy, while getSource() returns the remote file.
            this.file = tmp;
            this.source=file;
            // Type 100 marks rows built from a remote file; the other constructors keep 0.
            this.typeCode=100;
            if (label != null) this.label = label;
        }

        @Override
        public CharSequence getLabel() {
            return label;
        }

        @Override
        public String getTag() {
            return internal ? "I" : "T";
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return typeCode;
        }

        public Object getSource(){
            return source;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Exact class match, so a subclass instance never equals a FileRow.
            if (FileRow.class != obj.getClass()) return false;
            FileRow other = (FileRow) obj;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            return true;
        }

    }

    /**
     * Bookmark whose identity is the pair of tag and file; label, type and extra play no part in
     * equals or hashCode.
     */
    public class BookmarkEntry implements FileEntry {

        File file;
        String label;
        String tag, extra;
        /**
         * Stays 1 unless the five-argument constructor sets it.
         */
        int type = 1;

        public BookmarkEntry(File file, String label, String tag) {
            this.file = file;
            this.label = label;
            this.tag = tag;
        }

        public BookmarkEntry(File file, String label, String tag, int type, String extra) {
            this.file = file;
            this.label = label;
            this.tag = tag;
            this.type = type;
            this.extra = extra;
        }

        @Override
        public CharSequence getLabel() {
            return label;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((tag == null) ? 0 : tag.hashCode());
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (BookmarkEntry.class != obj.getClass()) return false;
            BookmarkEntry other = (BookmarkEntry) obj;
            if (tag == null) {
                if (other.tag != null) return false;
            } else if (!tag.equals(other.tag)) return false;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            return true;
        }
    }

    /**
     * Entry that stands for a tag alone: get() returns null and equality uses the tag only, so two
     * items with one tag and different labels or types are equal.
     */
    public class TagItem implements FileEntry {
        private String tag;
        private String label;
        private int type;

        public TagItem(String tag, String label, int type) {
            this.tag = tag;
            this.label = label;
            this.type = type;
        }

        @Override
        public CharSequence getLabel() {
            return label;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public File get() {
            return null;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((tag == null) ? 0 : tag.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (TagItem.class != obj.getClass()) return false;
            TagItem other = (TagItem) obj;
            if (tag == null) {
                if (other.tag != null) return false;
            } else if (!tag.equals(other.tag)) return false;
            return true;
        }
    }

    /**
     * File item with fixed type 101 whose equals compares file and label while hashCode uses the
     * file alone; equal items share a file, so their hashes still agree.
     */
    public class LabeledFileItem implements FileEntry {
        CharSequence label = "-%";
        File file;
        String tag;

        public LabeledFileItem(File file, CharSequence label, String tag) {
            this.file = file;
            // Assigned even when null, which replaces the default label.
            this.label = label;
            this.tag = tag;
        }

        @Override
        public CharSequence getLabel() {
            return label;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return 101;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (LabeledFileItem.class != obj.getClass()) return false;
            LabeledFileItem other = (LabeledFileItem) obj;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            if (label == null) {
                if (other.label != null) return false;
            } else if (!label.equals(other.label)) return false;
            return true;
        }

    }

    /**
     * Same shape as LabeledFileItem but with type 100; instances of the two classes never equal
     * each other.
     */
    public class DefaultFileItem implements FileEntry {
        CharSequence label = "-%";
        File file;
        String tag;

        public DefaultFileItem(File file, CharSequence label, String tag) {
            this.file = file;
            // As in LabeledFileItem, a null argument replaces the default label.
            this.label = label;
            this.tag = tag;
        }

        @Override
        public CharSequence getLabel() {
            return label;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public File get() {
            return file;
        }

        @Override
        public int getType() {
            return 100;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (DefaultFileItem.class != obj.getClass()) return false;
            DefaultFileItem other = (DefaultFileItem) obj;
            if (file == null) {
                if (other.file != null) return false;
            } else if (!file.equals(other.file)) return false;
            if (label == null) {
                if (other.label != null) return false;
            } else if (!label.equals(other.label)) return false;
            return true;
        }
    }

}
