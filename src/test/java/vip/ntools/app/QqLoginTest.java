package vip.ntools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    private static Page pageWithQq() {
        Page page = new Page();
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(page.activity.getPackageManager()).installPackage(qq);
        return page;
    }

    /** Starts sign-in from the page and returns the QQ app's sign-in request. */
    private static ShadowActivity.IntentForResult login(Page page, JSONObject args) throws Exception {
        page.host.postMessage(new JSONObject().put("id", "qq").put("action", "qqLogin").put("args", args).toString());
        Page.waitFor(() -> true);
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    private static Intent response(JSONObject response) {
        return new Intent().putExtra(Tencent.KEY_RESPONSE, response.toString());
    }

    private static JSONObject answer(Page page, int resultCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult request = login(page, new JSONObject().put("state", "s1"));
        shadowOf(page.activity).receiveResult(request.intent, resultCode, data);
        return Page.waitFor(page::reply);
    }

    @Test
    public void signInReturnsTokenWithStateAndMode() throws Exception {
        Page page = pageWithQq();
        ShadowActivity.IntentForResult request = login(page, new JSONObject().put("state", "s1").put("mode", "bind"));
        assertEquals(10001, request.requestCode);
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, response(new JSONObject()
                .put("ret", 0).put("access_token", "T").put("openid", "O").put("expires_in", "7776000")));
        JSONObject reply = Page.waitFor(page::reply);
        assertTrue(reply.getBoolean("ok"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("T", data.getString("access_token"));
        assertEquals("O", data.getString("openid"));
        assertEquals("7776000", data.getString("expires_in"));
        assertEquals("s1", data.getString("state"));
        assertEquals("bind", data.getString("mode"));
    }

    @Test
    public void withoutQqNothingStarts() throws Exception {
        Page page = new Page();
        JSONObject reply = page.call("qqLogin", new JSONObject());
        assertEquals("QQ_NOT_INSTALLED", reply.getString("code"));
        assertEquals("请先安装手机 QQ，再使用 QQ 登录", reply.getString("error"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void failedErrorAndCancelledAnswers() throws Exception {
        JSONObject reply = answer(pageWithQq(), Activity.RESULT_OK,
                response(new JSONObject().put("ret", 100030).put("access_token", "T").put("msg", "denied")));
        assertEquals("QQ_AUTH_FAILED", reply.getString("code"));
        assertEquals("denied", reply.getString("error"));

        reply = answer(pageWithQq(), Activity.RESULT_OK, response(new JSONObject().put("ret", 0).put("access_token", " ")));
        assertEquals("QQ_AUTH_FAILED", reply.getString("code"));
        assertEquals("QQ 授权失败", reply.getString("error"));

        reply = answer(pageWithQq(), Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "network"));
        assertEquals("QQ_AUTH_FAILED", reply.getString("code"));
        assertEquals("network", reply.getString("error"));

        reply = answer(pageWithQq(), Activity.RESULT_CANCELED, null);
        assertEquals("QQ_AUTH_CANCELLED", reply.getString("code"));
        assertEquals("已取消 QQ 授权", reply.getString("error"));
    }

    @Test
    public void answerAsNewIntentReachesTheListenerOnlyAfterSignInStarted() throws Exception {
        Page page = pageWithQq();
        Intent early = response(new JSONObject().put("access_token", "T")).setData(Uri.parse("tencent123://auth"));
        page.controller.newIntent(early);
        Page.waitFor(() -> true);
        assertNull(page.reply());

        login(page, new JSONObject().put("state", "s2"));
        page.controller.newIntent(response(new JSONObject().put("access_token", "T2").put("openid", "O"))
                .setData(Uri.parse("tencent123://auth")));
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
        assertEquals(4, logs.size());
        assertTrue(logs.get(0).msg.startsWith("ActivityCreated com.tencent.connect.common.AssistActivity"));
        assertTrue(logs.get(1).msg.startsWith("ActivityResumed com.tencent.connect.common.AssistActivity"));
        assertEquals("ActivityCreated vip.ntools.app.MainActivity action=android.intent.action.VIEW data=tencent123://cb",
                logs.get(2).msg);
        assertEquals("ActivityResumed vip.ntools.app.MainActivity data=tencent123://cb", logs.get(3).msg);
    }
}
