/*
 * Robolectric tests for three bridge helpers: the two modes of ConvertFunction, SavedFile
 * equality, and ChooserResultHandler.commitContent, which turns keyboard-supplied rich content
 * into a ContentInfoCompat and delivers it to a view's receive-content listener.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import core.Target;
import filter.MatchedTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void convertFunctionFormatsBytesAndNarrowsTargets() {
        // Mode 0 renders a byte as two lowercase hex digits of its unsigned value: 10 gives "0a",
        // and -1 (0xFF) gives "ff", with no sign.
        ConvertFunction hex = new ConvertFunction(0);
        assertEquals("0a", hex.invoke((byte) 10));
        assertEquals("ff", hex.invoke((byte) -1));
        // Mode 1 passes a MatchedTarget through unchanged and maps any other Target to null.
        ConvertFunction narrow = new ConvertFunction(1);
        MatchedTarget matched = new MatchedTarget();
        assertSame(matched, narrow.invoke(matched));
        assertNull(narrow.invoke(new Target() { }));
    }

    @Test
    public void savedFilesWithEqualPathAndUriAreEqual() {
        SavedFile a = new SavedFile(Uri.parse("file:///sdcard/a.txt"), "/sdcard/a.txt");
        SavedFile b = new SavedFile(Uri.parse("file:///sdcard/a.txt"), "/sdcard/a.txt");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // The same path with a different Uri breaks equality, so both fields count.
        assertFalse(a.equals(new SavedFile(Uri.parse("file:///sdcard/b.txt"), "/sdcard/a.txt")));
    }

    @Test
    public void commitContentHandsRichContentToTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        ContentInfoCompat[] received = new ContentInfoCompat[1];
        // Array cells let the lambda record the payload and switch its behaviour between the two
        // calls.
        boolean[] take = {true};
        ViewCompat.setOnReceiveContentListener(view, new String[]{"image/*"}, (target, payload) -> {
            received[0] = payload;
            // Returning null tells ViewCompat the content was consumed; returning the payload
            // means nothing was taken.
            return take[0] ? null : payload;
        });
        Uri content = Uri.parse("content://keyboard/sticker.png");
        Uri link = Uri.parse("https://keyboard.example/sticker");
        InputContentInfoCompat info = new InputContentInfoCompat(content,
                new ClipDescription("sticker", new String[]{"image/png"}), link);
        Bundle extras = new Bundle();
        extras.putString("k", "v");

        assertTrue(new ChooserResultHandler(view).commitContent(info, 0, extras));
        assertEquals(content, received[0].getClip().getItemAt(0).getUri());
        assertEquals(link, received[0].getLinkUri());
        assertEquals("v", received[0].getExtras().getString("k"));
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received[0].getSource());

        take[0] = false;
        // When the listener hands the payload back, commitContent reports false.
        assertFalse(new ChooserResultHandler(view).commitContent(info, 0, extras));
    }
}
