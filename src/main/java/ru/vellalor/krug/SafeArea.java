/*
 * Pads the content view by the combined system bar, display cutout and keyboard insets, so the
 * content stays clear of all of them.
 */
package ru.vellalor.krug;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class SafeArea {
    private SafeArea() {
    }

    static void install(View content) {
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            if (view.getPaddingLeft() != safe.left || view.getPaddingTop() != safe.top
                    || view.getPaddingRight() != safe.right || view.getPaddingBottom() != safe.bottom) {
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            }
            // Consuming the insets keeps child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces an inset pass, so the padding applies even if insets were dispatched before the
        // listener was set.
        ViewCompat.requestApplyInsets(content);
    }
}
