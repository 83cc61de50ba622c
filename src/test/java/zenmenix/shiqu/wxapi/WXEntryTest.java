/*
 * Sends WeChat results to WXEntryActivity as intents and checks what it leaves behind. A
 * successful login response with a code must leave a logged-in WeChat session and start
 * SetUsernameActivity. An empty code or a cancel must leave no login id. respond puts the command
 * type, error code and auth code into the extras WXAPIStandIn names and builds the activity, and
 * each test then checks that it finishes.
 */
package zenmenix.shiqu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.profile.SetUsernameActivity;

public class WXEntryTest extends BackendTest {

	/**
	 * These tests use type 1 for login responses and 2 for the share response. code may be null,
	 * and putExtra then stores a null string.
	 */
	private WXEntryActivity respond(int type, int errCode, String code) {
		Intent intent = new Intent().putExtra(WXAPIStandIn.EXTRA_COMMAND_TYPE, type)
				.putExtra(WXAPIStandIn.EXTRA_ERRCODE, errCode).putExtra(WXAPIStandIn.EXTRA_AUTH_CODE, code);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	@Test
	public void loginCreatesTheAccountStoresTheSessionAndAsksForAUserName() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		String code = "c" + System.nanoTime();
		WXEntryActivity activity = respond(1, BaseResp.ErrCode.ERR_OK, code);
		waitUntil(() -> activity.isFinishing());
		// The last dialog shown must no longer be showing once the activity has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(app.isLogin() && app.isFromWeiXin() && app.isJustLogin());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SetUsernameActivity.class.getName(), next.getComponent().getClassName());
		// The suggested nickname is a fixed prefix followed by this run's code.
		assertEquals("微信用户" + code, next.getStringExtra("nickname"));
	}

	@Test
	public void aCodeTheSignInServerRejectsLogsNobodyInAndCloses() throws Exception {
		// An empty code is one the sign-in server turns away. The activity still finishes, and
		// getLoginId stays null.
		WXEntryActivity activity = respond(1, BaseResp.ErrCode.ERR_OK, "");
		waitUntil(() -> activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(((MyApp) RuntimeEnvironment.getApplication()).getLoginId());
	}

	@Test
	public void cancelledResponsesShowTheirMessageAndClose() throws Exception {
		WXEntryActivity share = respond(2, BaseResp.ErrCode.ERR_USER_CANCEL, null);
		waitForToast("分享到微信取消");
		assertTrue(share.isFinishing());

		WXEntryActivity login = respond(1, BaseResp.ErrCode.ERR_USER_CANCEL, null);
		// A cancelled login finishes at once, with no waiting, and logs nobody in.
		assertTrue(login.isFinishing());
		assertNull(((MyApp) RuntimeEnvironment.getApplication()).getLoginId());
	}
}
