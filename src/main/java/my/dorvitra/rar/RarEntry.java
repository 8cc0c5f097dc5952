/*
 * Wraps one junrar FileHeader, answering size, folder and encryption questions from it, and keeps
 * the entry name with backslashes turned into slashes.
 */
package my.dorvitra.rar;

import com.github.junrar.rarfile.FileHeader;

/**
 * One entry of a RarFile. Names use '/' as the separator whatever the archive stored.
 */
public class RarEntry {
    final FileHeader header;
    private final String name;

    RarEntry(FileHeader header) {
        this.header = header;
        // Converted once here, so names match the keys that RarFile builds from getName.
        this.name = header.getFileName().replace('\\', '/');
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return header.getFullUnpackSize();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public boolean isEncrypted() {
        return header.isEncrypted();
    }
}
