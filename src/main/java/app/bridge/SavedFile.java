/*
 * Immutable pair holding a saved file's Uri and the path shown to the user, equal only when both
 * fields are equal.
 */
package app.bridge;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class SavedFile {
    public final String path;
    public final Uri uri;

    public SavedFile(Uri uri, String path) {
        this.path = path;
        this.uri = uri;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SavedFile)) {
            return false;
        }
        SavedFile savedFile = (SavedFile) obj;
        return Intrinsics.areEqual(this.path, savedFile.path) && Intrinsics.areEqual(this.uri, savedFile.uri);
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal instances give equal hashes.
        return this.uri.hashCode() + (this.path.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "SavedFile(path=" + this.path + ", uri=" + this.uri + ")";
    }
}
