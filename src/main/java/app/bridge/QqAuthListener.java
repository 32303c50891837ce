/*
 * Receives the outcome of one QQ login request and reports it to the activity under the callback
 * id given at construction. Success with a non-blank token sends the token, openid, expiry and the
 * stored state and mode. A non-zero ret, a blank token, an SDK error or a cancel each send an
 * error code with a message. Each of those paths also shows a toast, and onWarning does nothing.
 */
package app.bridge;

import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;
import vip.ntools.app.MainActivity;
import vip.ntools.app.QQAuthManager;

public final class QqAuthListener implements IUiListener {

    public final QQAuthManager authManager;
    public final String callbackId;
    public final String mode;
    public final String state;

    public QqAuthListener(QQAuthManager authManager, String callbackId, String state, String mode) {
        super();
        this.authManager = authManager;
        this.callbackId = callbackId;
        this.state = state;
        this.mode = mode;
    }

    @Override
    public void onComplete(Object obj) {
        try {
            // A null or non-JSON result is treated as an empty object, so the lookups below fall
            // back to ret 0 and an empty token.
            JSONObject response = obj instanceof JSONObject ? (JSONObject) obj : null;
            if (response == null) {
                response = new JSONObject();
            }
            int ret = response.optInt("ret", 0);
            String accessToken = response.optString("access_token");
            // Only the token length is logged, never the token itself.
            Log.i("NToolsQQ", "onComplete ret=" + ret + " tokenLength=" + accessToken.length());
            QQAuthManager manager = this.authManager;
            String errorMessage = "QQ 授权失败";
            // The toast text depends only on whether the token is blank, not on ret.
            Toast.makeText(manager.activity, StringsKt.isBlank(accessToken) ? "QQ 授权返回空 token" : "QQ 授权成功，正在登录", Toast.LENGTH_SHORT).show();
            // Both conditions are needed. For example, ret 0 with a blank token, or ret 100 with a
            // token, falls through to the error path.
            if (ret == 0 && !StringsKt.isBlank(accessToken)) {
                MainActivity activity = manager.activity;
                // State and mode come from construction, not from the SDK response, so the caller
                // gets back the values it passed in.
                JSONObject result = new JSONObject().put("access_token", accessToken).put("openid", response.optString("openid")).put("expires_in", response.optString("expires_in")).put("state", this.state).put("mode", this.mode);
                activity.sendSuccess(result, this.callbackId);
                return;
            }
            // The SDK's msg field replaces the generic failure text only when it is present and
            // not blank.
            String message = response.optString("msg");
            if (!StringsKt.isBlank(message)) {
                errorMessage = message;
            }
            manager.activity.sendError(this.callbackId, "QQ_AUTH_FAILED", errorMessage);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onError(UiError uiError) {
        // Every field read is null-guarded, so a null UiError still produces a log line, a toast
        // and an error reply.
        Integer errorCode = uiError == null ? null : Integer.valueOf(uiError.errorCode);
        String message = uiError == null ? null : uiError.errorMessage;
        Log.w("NToolsQQ", "onError code=" + errorCode + " msg=" + message);
        QQAuthManager manager = this.authManager;
        MainActivity activity = manager.activity;
        StringBuilder sb = new StringBuilder();
        sb.append("QQ 授权失败：");
        // Prefer the message, fall back to the numeric code.
        if (uiError != null) {
            if (uiError.errorMessage != null) {
                sb.append(uiError.errorMessage);
            } else {
                sb.append(uiError.errorCode);
            }
        }
        Toast.makeText(activity, sb.toString(), Toast.LENGTH_LONG).show();
        // The reply uses the message or the generic text and never the numeric code, unlike the
        // toast.
        String failureMessage = uiError == null || uiError.errorMessage == null ? "QQ 授权失败" : uiError.errorMessage;
        manager.activity.sendError(this.callbackId, "QQ_AUTH_FAILED", failureMessage);
    }

    @Override
    public void onCancel() {
        Log.i("NToolsQQ", "onCancel");
        QQAuthManager manager = this.authManager;
        Toast.makeText(manager.activity, "已取消 QQ 授权", Toast.LENGTH_SHORT).show();
        // Cancel has its own error code, so the caller can tell it apart from a failed login.
        manager.activity.sendError(this.callbackId, "QQ_AUTH_CANCELLED", "已取消 QQ 授权");
    }

    @Override
    public void onWarning(int i) {
    }

    // Lets a checked exception propagate from an override that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
