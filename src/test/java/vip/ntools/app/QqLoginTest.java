/*
 * Robolectric tests of the page's QQ sign-in call. A "qqLogin" message posted to the page should
 * start the QQ app for a result, and QQ's answer should come back to the page as a reply: data on
 * success, or an error code and message. The answer can arrive as an activity result or as a new
 * intent. Helpers register a QQ package entry, post the call and feed an answer back, and each
 * test builds its own Page. The last test checks which activities are written to the "NToolsQQ"
 * log tag.
 */
package vip.ntools.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vip.ntools.app.Page.assertError;
import static vip.ntools.app.Page.json;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.tencent.connect.common.AssistActivity;
import com.tencent.tauth.Tencent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QqLoginTest {
    /**
     * Registers a package under QQ's name in the shadow package manager, so the stub's
     * isQQInstalled lookup succeeds; without it the call ends in QQ_NOT_INSTALLED before anything
     * starts.
     */
    private static Page pageWithQq() {
        Page page = new Page();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(page.activity.getPackageManager()).installPackage(qq);
        return page;
    }

    /** Starts sign-in from the page and returns the QQ app's sign-in request. */
    private static ShadowActivity.IntentForResult login(Page page, JSONObject args) throws Exception {
        // args carries state and mode, which the success reply echoes back next to the token
        // fields.
        page.host.postMessage(json("id", "qq", "action", "qqLogin", "args", args).toString());
        // Waits on a condition that already holds, giving the posted call its turn before the
        // started request is read.
        Page.waitFor(() -> true);
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    /**
     * Builds an answer the way the stub's onActivityResultData reads it: the pairs become one JSON
     * string under KEY_RESPONSE.
     */
    private static Intent response(Object... pairs) throws Exception {
        return new Intent().putExtra(Tencent.KEY_RESPONSE, json(pairs).toString());
    }

    /**
     * Runs a whole sign-in with state s1 on a fresh page and returns the page's reply to the given
     * result, so the error cases do not share a listener.
     */
    private static JSONObject answer(int resultCode, Intent data) throws Exception {
        Page page = pageWithQq();
        shadowOf(page.activity).receiveResult(login(page, json("state", "s1")).intent, resultCode, data);
        return Page.waitFor(page::reply);
    }

    @Test
    public void signInReturnsTokenWithStateAndMode() throws Exception {
        Page page = pageWithQq();
        ShadowActivity.IntentForResult request = login(page, json("state", "s1", "mode", "bind"));
        // 10001 is Tencent.REQUEST_LOGIN, the code the stub's login starts QQ with.
        assertEquals(10001, request.requestCode);
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK,
                response("ret", 0, "access_token", "T", "openid", "O", "expires_in", "7776000"));
        JSONObject reply = Page.waitFor(page::reply);
        assertTrue(reply.getBoolean("ok"));
        // Comparing the strings also fixes key order: the token fields as QQ sent them, then
        // state, then mode; expires_in stays a string.
        assertEquals(json("access_token", "T", "openid", "O", "expires_in", "7776000", "state", "s1", "mode", "bind").toString(),
                reply.getJSONObject("data").toString());
    }

    @Test
    public void withoutQqNothingStarts() throws Exception {
        Page page = new Page();
        // With no QQ package registered, the call fails at once and no activity is started.
        assertError("QQ_NOT_INSTALLED", "请先安装手机 QQ，再使用 QQ 登录", page.call("qqLogin", new JSONObject()));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void failedErrorAndCancelledAnswers() throws Exception {
        // A non-zero ret fails even though a token is present, and the answer's msg becomes the
        // message.
        assertError("QQ_AUTH_FAILED", "denied",
                answer(Activity.RESULT_OK, response("ret", 100030, "access_token", "T", "msg", "denied")));
        // ret 0 with a blank token also fails, with the default message.
        assertError("QQ_AUTH_FAILED", "QQ 授权失败", answer(Activity.RESULT_OK, response("ret", 0, "access_token", " ")));
        // Without KEY_RESPONSE, the stub reports the error code and message extras, and the
        // message reaches the page unchanged.
        assertError("QQ_AUTH_FAILED", "network", answer(Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "network")));
        // The stub checks cancellation before reading data, so a null intent is enough here.
        assertError("QQ_AUTH_CANCELLED", "已取消 QQ 授权", answer(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void answerAsNewIntentReachesTheListenerOnlyAfterSignInStarted() throws Exception {
        Page page = pageWithQq();
        // An answer arriving as a new intent with a tencent123 URI before any sign-in has started
        // must be dropped: no reply follows.
        page.controller.newIntent(response("access_token", "T").setData(Uri.parse("tencent123://auth")));
        Page.waitFor(() -> true);
        assertNull(page.reply());

        // Once a sign-in has started, the same kind of intent reaches the listener; args without a
        // mode give "login".
        login(page, json("state", "s2"));
        page.controller.newIntent(response("access_token", "T2", "openid", "O").setData(Uri.parse("tencent123://auth")));
        JSONObject data = Page.waitFor(page::reply).getJSONObject("data");
        assertEquals("T2", data.getString("access_token"));
        assertEquals("s2", data.getString("state"));
        assertEquals("login", data.getString("mode"));
    }

    @Test
    public void applicationLogsOnlyQqActivities() {
        ShadowLog.clear();
        Robolectric.buildActivity(AssistActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tencent123://cb"))).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NToolsQQ");
        // Created and resumed for AssistActivity and for MainActivity opened with a tencent123 URI
        // make four entries; the plain MainActivity launch adds none.
        assertEquals(4, logs.size());
        assertTrue(logs.get(0).msg.startsWith("ActivityCreated com.tencent.connect.common.AssistActivity"));
        assertTrue(logs.get(1).msg.startsWith("ActivityResumed com.tencent.connect.common.AssistActivity"));
        // The created entry has both action and data, while the resumed entry below has only the
        // data.
        assertEquals("ActivityCreated vip.ntools.app.MainActivity action=android.intent.action.VIEW data=tencent123://cb",
                logs.get(2).msg);
        assertEquals("ActivityResumed vip.ntools.app.MainActivity data=tencent123://cb", logs.get(3).msg);
    }
}
