/*
 * Function0 factory whose invoke builds the object selected by type. Type 0 builds the auth
 * manager and type 1 builds an UpdateManager, both for the MainActivity held in activity. Any
 * other type expects activity to be an UpdateManager and returns its download manager.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import vip.ntools.app.MainActivity;
import vip.ntools.app.QQAuthManager;
import vip.ntools.app.UpdateManager;

public final class ManagerFactory implements Function0 {
    public final int type;
    public final Object activity;

    public ManagerFactory(int type, Object activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return new QQAuthManager((MainActivity) this.activity);
            case 1:
                return new UpdateManager((MainActivity) this.activity);
            default:
                return ((UpdateManager) this.activity).getDownloadManager();
        }
    }
}
