/*
 * Static wrappers, each making a single framework call: registering a receiver with the exported
 * flag, setting a configuration's color mode, and clipping a rectangle out of a canvas's drawing
 * area.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.tencent.connect.common.AssistActivity;

public abstract class CompatHelper {

    public static void registerReceiverCompat(AssistActivity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The exported flag lets broadcasts from other apps reach this receiver.
        activity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void clipCanvasOut(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }
}
