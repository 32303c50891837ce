package app.bridge;

import J0.E_2;

import K.t0_2;

import android.view.View;

public final class WindowInsetsHandler
        implements K.q_2, E_2, j0.l_2 {
    public final int type;

    public WindowInsetsHandler(int type) {
        this.type = type;
    }

    @Override
    public void a(j0.k_2 controller, j0.m_2 types) {
        switch (this.type) {
            case 4:
                controller.c(types);
                return;
            case 5:
                controller.e(types);
                return;
            case 6:
                controller.a(types);
                return;
            case 7:
                controller.d();
                return;
            default:
                controller.f();
                return;
        }
    }

    @Override
    public t0_2 c(View view, t0_2 insets) {
        b1.f_2.e("view", view);
        C.d bars = insets.a.f(7);
        b1.f_2.d("getInsets(...)", bars);
        view.setPadding(bars.a, bars.b, bars.c, bars.d);
        return insets;
    }
}
