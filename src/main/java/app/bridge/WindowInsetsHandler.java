/*
 * Applies the system bar insets as view padding so content sits clear of the status and navigation
 * bars, then returns the insets unchanged so child views still receive them.
 */
package app.bridge;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsHandler
        implements OnApplyWindowInsetsListener {
    public final int type;

    public WindowInsetsHandler(int type) {
        this.type = type;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(view, "view");
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        // For example, a 24-pixel top bar and a 48-pixel bottom bar with no side bars give padding
        // 0, 24, 0, 48.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
