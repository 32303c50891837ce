package app.bridge;

import vip.ntools.app.MainActivity;
import vip.ntools.app.QQAuthManager;
import vip.ntools.app.UpdateManager;

public final class ManagerFactory implements a1.a_2 {
    public final int type;
    public final Object activity;

    public ManagerFactory(int type, Object activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        switch (this.type) {
            case 0:
                return new QQAuthManager((MainActivity) this.activity);
            case 1:
                return new UpdateManager((MainActivity) this.activity);
            default:
                return UpdateManager.resolveDownloadManager((UpdateManager) this.activity);
        }
    }
}
