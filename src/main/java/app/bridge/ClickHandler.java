/*
 * Click listener whose type 0 reloads the home page on the MainActivity held in target; other type
 * values do nothing.
 */
package app.bridge;

import android.view.View;

import vip.ntools.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ClickHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ((MainActivity) this.target).loadHomePage();
                return;
        }
    }
}
