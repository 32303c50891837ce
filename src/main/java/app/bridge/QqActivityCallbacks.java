/*
 * Watches every activity created or resumed in the application and logs those that look part of
 * the QQ login flow. An activity counts when its class name contains AuthActivity or
 * AssistActivity, ignoring case. It also counts when its intent data starts with 'tencent' or
 * contains the fixed app scheme string. On creation the log carries class, action and data, and an
 * auth activity also gets a short toast. On resume only class and data are logged, and the other
 * callbacks do nothing.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import kotlin.text.StringsKt;

public final class QqActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The action defaults to empty, so the log never shows the word null for it.
        String action = "";
        String className;
        boolean isAuthActivity;
        boolean isAssistActivity;
        boolean hasTencentScheme;
        boolean isQqActivity;
        ComponentName componentName = activity.getComponentName();
        // Falling back to the Java class name means the matching below always has a string to
        // test.
        if (componentName == null || (className = componentName.getClassName()) == null) {
            className = activity.getClass().getName();
        }
        Intent intent = activity.getIntent();
        Uri data;
        String uri;
        // Each missing link leaves the data string empty: no intent, no data, or no text. An empty
        // string matches none of the URI checks.
        if (intent == null || (data = intent.getData()) == null || (uri = data.toString()) == null) {
            uri = "";
        }
        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                action = intentAction;
            }
        }
        // Checks run in order and stop at the first hit. Class names match ignoring case, but the
        // URI checks are case-sensitive, so data starting 'TENCENT' alone does not count.
        isAuthActivity = StringsKt.contains(className, "AuthActivity", true);
        if (isAuthActivity) {
            isQqActivity = isAuthActivity;
        } else {
            isAssistActivity = StringsKt.contains(className, "AssistActivity", true);
            if (isAssistActivity) {
                isQqActivity = isAssistActivity;
            } else {
                hasTencentScheme = StringsKt.startsWith(uri, "tencent", false);
                if (hasTencentScheme) {
                    isQqActivity = hasTencentScheme;
                } else {
                    // Only reached when the data does not start with 'tencent', so this catches
                    // the scheme string appearing later in the URI.
                    isQqActivity = StringsKt.contains(uri, "tencentYOUR_APP_ID", false);
                }
            }
        }
        if (isQqActivity) {
            Log.i("NToolsQQ", "ActivityCreated " + className + " action=" + action + " data=" + uri);
            // The toast is only for auth activities; an assist activity or a URI-only match is
            // logged without one.
            if (StringsKt.contains(className, "AuthActivity", true)) {
                Toast.makeText(activity, "QQ \u56de\u8c03\u9875\u5df2\u6253\u5f00", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean isAuthActivity;
        boolean isAssistActivity;
        boolean hasTencentScheme;
        boolean isQqActivity;
        ComponentName componentName = activity.getComponentName();
        // The same null fallbacks as in onActivityCreated, written out step by step.
        String className = componentName == null ? null : componentName.getClassName();
        if (className == null) {
            className = activity.getClass().getName();
        }
        Intent intent = activity.getIntent();
        String uri = null;
        Uri data = intent == null ? null : intent.getData();
        if (data != null) {
            uri = data.toString();
        }
        if (uri == null) {
            uri = "";
        }
        // Same first-match test as on creation, but the action is not logged and no toast is
        // shown.
        isAuthActivity = StringsKt.contains(className, "AuthActivity", true);
        if (isAuthActivity) {
            isQqActivity = isAuthActivity;
        } else {
            isAssistActivity = StringsKt.contains(className, "AssistActivity", true);
            if (isAssistActivity) {
                isQqActivity = isAssistActivity;
            } else {
                hasTencentScheme = StringsKt.startsWith(uri, "tencent", false);
                if (hasTencentScheme) {
                    isQqActivity = hasTencentScheme;
                } else {
                    isQqActivity = StringsKt.contains(uri, "tencentYOUR_APP_ID", false);
                }
            }
        }
        if (isQqActivity) {
            Log.i("NToolsQQ", "ActivityResumed " + className + " data=" + uri);
        }
    }
}
