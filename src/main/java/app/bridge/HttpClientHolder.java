package app.bridge;

import p1.s_2;
import p1.t_2;

public abstract class HttpClientHolder {
    public static final t_2 CLIENT;

    static {
        s_2 builder = new s_2();
        builder.f = false;
        builder.h = true;
        builder.i = true;
        CLIENT = new t_2(builder);
    }
}
