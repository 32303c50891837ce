/*
 * Wraps a folder with its canonical path, which is resolved once at construction; an IOException
 * there surfaces as UncheckedIOException.
 */
package storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The folder that local pages are served from, with its canonical path for the inside-root check.
 */
public final class AssetLoader {
    public final File dir;
    public final String rootPath;

    public AssetLoader(File dir) {
        this.dir = dir;
        try {
            this.rootPath = dir.getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
