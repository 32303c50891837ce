/*
 * Static helpers for the web bundle. decrypt rejects every input with
 * UnsupportedOperationException. unzip expands an in-memory zip archive onto disk under a given
 * folder, one entry at a time.
 */
package vip.ntools.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.io.ByteStreamsKt;

/**
 * The web bundle's helpers for MainActivity. The bundle is encrypted to hide the app's own pages,
 * and this build carries no decoder for it: decrypt always throws, so MainActivity falls back to
 * the remote page. unzip is real.
 */
public final class WebBundle {
    private WebBundle() {
    }

    public static byte[] decrypt(byte[] encrypted) {
        throw new UnsupportedOperationException("网页包解密不在此构建中");
    }

    /** Writes each entry of the zip archive under dir, creating folders as needed. */
    public static void unzip(byte[] archive, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined to dir as relative paths, so a nested name like "a/b.js"
                // lands in a subfolder.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Needed because an archive may list a file without a separate entry for its
                // folder.
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    // Copies only the current entry, because the zip stream reports end of data at
                    // each entry boundary.
                    ByteStreamsKt.copyTo(zip, out, 8192);
                }
            }
        }
    }
}
