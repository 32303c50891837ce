/*
 * Starts QQ login for a page request and relays the SDK's result back. login creates the SDK
 * instance on first use, checks that QQ is installed, and stores a QqAuthListener bound to the
 * request id, state and mode before starting the SDK login. The result comes back through
 * MainActivity's onActivityResult or onNewIntent into onActivityResult here. That method passes it
 * to the SDK with the stored listener, which then replies to the page. Failures to start answer at
 * once through sendError.
 */
package vip.ntools.app;

import app.bridge.QqAuthListener;

import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public final class QQAuthManager {
    public final MainActivity activity;
    /**
     * Null until the first successful creation, then reused.
     */
    private Tencent tencent;
    /**
     * Replaced on every login, so only the latest request receives the callback.
     */
    private IUiListener listener;

    public QQAuthManager(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    private final Tencent instance() {
        Tencent tencent = this.tencent;
        if (tencent != null) {
            return tencent;
        }
        // The file provider authority is the package name plus ".fileprovider". A null result
        // throws, and login reports that as QQ_INIT_FAILED.
        Tencent created = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity.getApplicationContext(), this.activity.getPackageName() + ".fileprovider");
        if (created == null) {
            throw new IllegalStateException("QQ SDK 初始化失败");
        }
        this.tencent = created;
        return created;
    }

    public final void login(JSONObject args, String id) {
        Intrinsics.checkNotNullParameter(args, "args");
        Intrinsics.checkNotNullParameter(id, "id");
        String state = args.optString("state");
        // A missing state becomes ""; a missing mode defaults to "login".
        String mode = args.optString("mode", "login");
        Tencent instance;
        try {
            instance = instance();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "QQ SDK 初始化失败";
            }
            this.activity.sendError(id, "QQ_INIT_FAILED", message);
            return;
        }
        if (!instance.isQQInstalled(this.activity)) {
            this.activity.sendError(id, "QQ_NOT_INSTALLED", "请先安装手机 QQ，再使用 QQ 登录");
            return;
        }
        Tencent.setIsPermissionGranted(true);
        QqAuthListener qqAuthListener = new QqAuthListener(this, id, state, mode);
        // Stored before starting login so the callback has a listener to reach.
        this.listener = qqAuthListener;
        int result;
        try {
            result = instance.login(this.activity, "get_user_info", qqAuthListener);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "无法拉起 QQ";
            }
            this.activity.sendError(id, "QQ_LOGIN_START_FAILED", message);
            return;
        }
        Log.i("NToolsQQ", "Tencent.login result=" + result);
        // A negative result maps to QQ_LOGIN_START_FAILED with the code in the message, and 4 or 5
        // maps to QQ_NOT_INSTALLED. Any other value sends nothing here and leaves the reply to the
        // listener.
        if (result < 0) {
            this.activity.sendError(id, "QQ_LOGIN_START_FAILED", "无法拉起 QQ 授权（错误码 " + result + "）");
        } else if (result == 4 || result == 5) {
            this.activity.sendError(id, "QQ_NOT_INSTALLED", "未检测到可用的手机 QQ，请安装后再试");
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        String dataString;
        IUiListener listener = this.listener;
        if (data == null || (dataString = data.getDataString()) == null) {
            dataString = data != null ? data.getAction() : null;
            if (dataString == null) {
                dataString = "null";
            }
        }
        Log.i("NToolsQQ", "onActivityResult request=" + requestCode + " result=" + resultCode + " data=" + dataString + " listener=" + (listener != null));
        // With no login started, the callback is only logged.
        if (listener == null) {
            return;
        }
        // The SDK parses the result and invokes the stored listener, which sends the page's reply.
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
}
