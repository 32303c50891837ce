package app.bridge;

import X.H_2;

import java.util.concurrent.CopyOnWriteArrayList;

import vip.ntools.app.MainActivity;

public final class EventHub {
    public final CopyOnWriteArrayList listeners;
    public boolean enabled;
    public b1.e_2 listener;
    public int mode;
    public Object owner;

    public EventHub(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public EventHub(H_2 host) {
        this(false);
        this.mode = 1;
        this.owner = host;
    }

    public EventHub(MainActivity activity) {
        this(true);
        this.mode = 0;
        this.owner = activity;
    }
}
