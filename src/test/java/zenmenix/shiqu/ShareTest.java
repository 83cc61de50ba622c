/*
 * Opens ShareActivity either as a detail screen starts it or with hand-built extras, then clicks
 * each target. The tests check what reaches the clipboard, the Weixin request, the Tencent share
 * bundle and the Weibo request, and that the sheet finishes after copying, an outside tap or a
 * Weibo reply. The share APIs come from MyApp and keep their last request for these checks.
 */
package zenmenix.shiqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareAPIStandIn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.question.AnswerDetailActivity;
import zenmenix.shiqu.question.QuestionDetailActivity;

public class ShareTest extends BackendTest {

	/** Opens the share sheet the way the detail screen does once it has loaded. */
	private ShareActivity shareFrom(Class<? extends Activity> screen, String id) throws Exception {
		// The id goes in the extra "id"; the field question_title becomes non-null once the detail
		// has loaded.
		Activity detail = Robolectric.buildActivity(screen, new Intent().putExtra("id", id)).setup().get();
		waitUntil(() -> ReflectionHelpers.getField(detail, "question_title") != null);
		// share is reached by reflection and given a null View.
		ReflectionHelpers.callInstanceMethod(detail, "share", ReflectionHelpers.ClassParameter.from(android.view.View.class, null));
		// The intent the detail screen built is reused to start the sheet.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * Clicking copy must show the toast and close the sheet; the clipboard text is returned.
	 */
	private String copyLink(ShareActivity share) throws Exception {
		share.findViewById(R.id.copy_link).performClick();
		waitForToast("复制成功");
		assertTrue(share.isFinishing());
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}

	@Test
	public void copyLinkOfAQuestionAndOfAnAnswerReachesTheClipboard() throws Exception {
		// Question and answer links differ in action, in id and also in host.
		assertEquals("http://www.share.example/static/wap/extended_share.php?action=q&id=105",
				copyLink(shareFrom(QuestionDetailActivity.class, "105")));
		assertEquals("http://www.share-host.example/static/wap/extended_share.php?action=a&id=201",
				copyLink(shareFrom(AnswerDetailActivity.class, "201")));
	}

	@Test
	public void weixinShareCarriesTheLinkAndTitleAndMomentsNameTheAnswerer() throws Exception {
		ShareActivity question = shareFrom(QuestionDetailActivity.class, "105");
		// The title the sheet read from its intent.
		String title = ReflectionHelpers.getField(question, "question_title");
		question.findViewById(R.id.weixin_share).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) ((WXAPIStandIn) MyApp.getWeixinAPI()).lastReq;
		assertEquals("http://www.share.example/static/wap/extended_share.php?action=q&id=105",
				((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(title, req.message.title);
		// Scene 0 is a chat share; the moments button below gives scene 1.
		assertEquals(0, req.scene);

		ShareActivity answer = shareFrom(AnswerDetailActivity.class, "201");
		answer.findViewById(R.id.pengyouquan_share).performClick();
		req = (SendMessageToWX.Req) ((WXAPIStandIn) MyApp.getWeixinAPI()).lastReq;
		assertEquals(1, req.scene);
		// For moments the title is the answerer's name, a colon and a space, then the question
		// title.
		assertEquals(ReflectionHelpers.getField(answer, "answer_username") + ": " + ReflectionHelpers.getField(answer, "question_title"),
				req.message.title);
	}

	@Test
	public void qqShareOfAnInviteNamesTheUser() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setUserName("邀请人");
		// An invite sheet built only from extras, with no detail screen.
		Intent intent = new Intent().putExtra("type", Constants.INVITE).putExtra("invite_title", Constants.APP_DESCRIPTION)
				.putExtra("invite_url", Constants.APP_DOWNLOAD);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		share.findViewById(R.id.qq_share).performClick();
		Bundle bundle = MyApp.getTencentAPI().lastShare;
		assertEquals(Constants.APP_DOWNLOAD, bundle.getString("targetUrl"));
		// The summary starts with the user name set above.
		assertEquals("邀请人邀请你加入识趣", bundle.getString("summary"));

		// a tap outside the sheet closes it
		share.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(share.isFinishing());
	}

	@Test
	public void weiboShareCarriesTheLinkAndKeepsTheTokenItGets() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		Intent intent = new Intent().putExtra("type", Constants.QUESTION).putExtra("question_title", "标题")
				.putExtra("question_url", "http://share.example/q");
		// The controller is kept so newIntent reaches this same sheet.
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		ShareActivity share = controller.get();
		share.findViewById(R.id.weibo_share).performClick();
		WeiboShareAPIStandIn weibo = (WeiboShareAPIStandIn) app.getWeiboAPI();
		assertEquals("标题 http://share.example/q (分享自 @识趣APP)",
				((SendMultiMessageToWeiboRequest) weibo.lastRequest).multiMessage.textObject.text);
		Bundle signIn = new Bundle();
		signIn.putString("access_token", "weibo-token");
		// Finishing sign-in with an access_token must store that token through AccessTokenKeeper.
		weibo.lastAuthListener.onComplete(signIn);
		assertEquals("weibo-token", AccessTokenKeeper.readAccessToken(app).getToken());

		// Weibo's answer comes back to the running sheet
		controller.newIntent(new Intent().putExtra(WeiboShareAPIStandIn.EXTRA_ERRCODE, 0));
		// Error code 0 in the returned intent means success.
		waitForToast("分享到微博成功");
		assertTrue(share.isFinishing());
	}
}
