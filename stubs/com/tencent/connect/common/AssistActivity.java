// Stand-in for the QQ Open SDK's helper activity (the SDK is served by no registry): a plain
// Activity.
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {
}
