/*
 * Shows a share popup for a question, an answer or an invite described by the launch intent's
 * extras, and sends it to WeChat chat or timeline, QQ, Weibo or the clipboard. onCreate copies the
 * extras into fields and hides each target whose client is absent. onClick then routes an icon tap
 * to one method per target, and each of those methods picks its fields by the type extra. QQ
 * results come back through onActivityResult into qqShareListener. Weibo results come back through
 * handleWeiboResponse, called from onCreate or onNewIntent, into onResponse. A touch that no view
 * consumes closes the popup.
 */
package zenmenix.shiqu;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response{
	private TextView textview_share_title;
	private LinearLayout layout_weixin_share;
	private LinearLayout layout_pengyouquan_share;
	private LinearLayout layout_qq_share;
	private LinearLayout layout_weibo_share;
	private LinearLayout layout_copy_link;
	private ImageView weixin_share,pengyouquan_share,qq_share, weibo_share,copy_link;
	private Button btn_cancel;
	private LinearLayout layout;
	/**
	 * Selects which fields the share methods read: question_* for Constants.QUESTION; answer_url
	 * and answer_username plus question_title and the question image for ANSWER; invite_* for
	 * INVITE.
	 */
	private String type;
	private String question_id;
	private String question_title;
	private String question_url;
	private String question_username;
	private String question_image_url;
	private String answer_id;
	private String answer_url;
	private String answer_username;
	private String invite_url;
	private String invite_title;

	/**
	 * The thumbnail for question and answer shares on WeChat and Weibo, taken from the intent or,
	 * failing that, the app drawable; invite shares decode the drawable anew instead of using this
	 * field.
	 */
	private Bitmap question_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// Stretching the window to full screen lets touches outside pop_layout land in this
		// activity, where onTouchEvent closes it.
		getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		textview_share_title = (TextView) findViewById(R.id.textview_share_title);
		layout_weixin_share = (LinearLayout) findViewById(R.id.layout_weixin_share);
		layout_pengyouquan_share = (LinearLayout) findViewById(R.id.layout_pengyouquan_share);
		layout_qq_share = (LinearLayout) findViewById(R.id.layout_qq_share);
		layout_weibo_share = (LinearLayout) findViewById(R.id.layout_weibo_share);
		layout_copy_link = (LinearLayout) findViewById(R.id.layout_copy_link);
		weixin_share = (ImageView) findViewById(R.id.weixin_share);
		pengyouquan_share = (ImageView) findViewById(R.id.pengyouquan_share);
		qq_share = (ImageView) findViewById(R.id.qq_share);
		weibo_share = (ImageView) findViewById(R.id.weibo_share);
		copy_link = (ImageView) findViewById(R.id.copy_link);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		layout = (LinearLayout) findViewById(R.id.pop_layout);

		type = this.getIntent().getStringExtra("type");
		question_id = this.getIntent().getStringExtra("question_id");
		question_title = this.getIntent().getStringExtra("question_title");
		question_url = this.getIntent().getStringExtra("question_url");
		question_image_url = this.getIntent().getStringExtra("question_image_url");
		question_image = this.getIntent().getParcelableExtra("question_image");
		// Only the heading depends on source; a missing source, or any value other than "invite",
		// gets the share heading. The null check comes first so equals is never called on null.
		if (this.getIntent().getStringExtra("source")!=null && this.getIntent().getStringExtra("source").equals("invite")) {
			textview_share_title.setText(getResources().getText(R.string.textview_invite));
		} else {
			textview_share_title.setText(getResources().getText(R.string.textview_share));
		}
		// Always leaves a non-null bitmap, so setThumbImage and setImageObject always get an
		// image.
		if (question_image==null) {
			question_image = BitmapFactory.decodeResource(getResources(), R.drawable.shiqu);
		}
		question_username = this.getIntent().getStringExtra("question_username");
		answer_id = this.getIntent().getStringExtra("answer_id");
		answer_url = this.getIntent().getStringExtra("answer_url");
		answer_username = this.getIntent().getStringExtra("answer_username");
		invite_title = this.getIntent().getStringExtra("invite_title");
		invite_url = this.getIntent().getStringExtra("invite_url");

		// Consume clicks on the popup body so they don't reach the activity
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		// Only the icons listen, not their surrounding rows, so a tap on a row's padding falls
		// through to the empty layout listener.
		weixin_share.setOnClickListener(this);
		pengyouquan_share.setOnClickListener(this);
		qq_share.setOnClickListener(this);
		weibo_share.setOnClickListener(this);
		copy_link.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		MyApp appState = ((MyApp)this.getApplicationContext());
		// A fresh launch skips this. Only a recreated activity checks its launch intent for a
		// Weibo result; returns to a live instance arrive through onNewIntent instead.
		if (savedInstanceState != null) {
			// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
			// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
			// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
			appState.getWeiboAPI().handleWeiboResponse(this.getIntent(), this);
		}

		// One check covers both WeChat rows because both go through the same API. The QQ row
		// depends on SSO support rather than an install check.
		if (!MyApp.getWeixinAPI().isWXAppInstalled()){
			layout_weixin_share.setVisibility(View.GONE);
			layout_pengyouquan_share.setVisibility(View.GONE);
		}
		if (!appState.getWeiboAPI().isWeiboAppInstalled() ){
			layout_weibo_share.setVisibility(View.GONE);
		}
		if (!MyApp.getTencentAPI().isSupportSSOLogin(this)){
			layout_qq_share.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The two WeChat icons share weixin_share and differ only in the flag: 0 for the chat
		// icon, 1 for the timeline icon.
		switch (v.getId()) {
			case R.id.weixin_share:
				weixin_share(0);
				break;
			case R.id.pengyouquan_share:
				weixin_share(1);
				break;
			case R.id.qq_share:
				qq_share();
				break;
			case R.id.weibo_share:
				weibo_share();
				break;
			case R.id.copy_link:
				copy_link();
				break;
			case R.id.btn_cancel:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * The flag goes unchanged into req.scene. Each request's transaction is the current time in
	 * milliseconds. The three branches differ only in URL, title, description and thumbnail, and a
	 * type that matches none sends nothing.
	 */
	public void weixin_share(int flag) {
		MyApp appState = ((MyApp)this.getApplicationContext());
		if (type.equals(Constants.QUESTION)) {
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = question_url;
			WXMediaMessage msg = new WXMediaMessage(webPage);
			msg.title = question_title;
			msg.description = question_username + " | " + "提问";
			msg.setThumbImage(question_image);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag; //WXSceneSession 不配置代表发送朋友会话， WXSceneTimeline 代表发送到朋友圈
			MyApp.getWeixinAPI().sendReq(req);
		} else if (type.equals(Constants.ANSWER)) {
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = answer_url;
			WXMediaMessage msg = new WXMediaMessage(webPage);
			// Only timeline posts carry the answerer in the title. For example, with
			// answer_username "u1" and question_title "Q", chat gets "Q" and the timeline gets
			// "u1: Q".
			if (flag==0) {
				msg.title = question_title;
			} else {
				msg.title = answer_username + ": " + question_title;
			}
			msg.description = answer_username + " | " + "回答";
			msg.setThumbImage(question_image);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag;//WXSceneSession 不配置代表发送朋友会话， WXSceneTimeline 代表发送到朋友圈
			MyApp.getWeixinAPI().sendReq(req);
		} else if (type.equals(Constants.INVITE)) {
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = invite_url;
			WXMediaMessage msg = new WXMediaMessage(webPage);
			msg.title = invite_title;
			// When the app has no stored user name, the description falls back to the generic
			// friend-invite wording instead of naming the sender.
			if (appState.getUserName() != null) {
				msg.description = appState.getUserName() + "邀请你加入识趣";
			} else {
				msg.description = "好友邀请你加入识趣";
			}
			msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.shiqu));

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag; //WXSceneSession 不配置代表发送朋友会话， WXSceneTimeline 代表发送到朋友圈
			MyApp.getWeixinAPI().sendReq(req);
		}
	}

	/**
	 * The QQ SDK takes images as URLs, so this sends question_image_url rather than the bitmap,
	 * and invites use a fixed icon URL. The result reaches qqShareListener through
	 * onActivityResult.
	 */
	public void qq_share() {
		MyApp appState = ((MyApp)this.getApplicationContext());
		Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		if (type.equals(Constants.QUESTION)) {
			bundle.putString("targetUrl", question_url);
			bundle.putString("title", question_title);
			bundle.putString("summary", question_username + " | " + "提问");
			bundle.putString("imageUrl", question_image_url);
		} else if (type.equals(Constants.ANSWER)) {
			bundle.putString("targetUrl", answer_url);
			bundle.putString("title", question_title);
			bundle.putString("summary", answer_username + " | " + "回答");
			bundle.putString("imageUrl", question_image_url);
		} else if (type.equals(Constants.INVITE)) {
			bundle.putString("targetUrl", invite_url);
			bundle.putString("title", invite_title);
			if (appState.getUserName() != null) {
				bundle.putString("summary", appState.getUserName() + "邀请你加入识趣");
			} else {
				bundle.putString("summary", "好友邀请你加入识趣");
			}
			bundle.putString("imageUrl", "http://pp.myapp.com/ma_icon/0/icon_12173295_1445339251/96");
		}
		MyApp.getTencentAPI().shareToQQ(ShareActivity.this, bundle , qqShareListener);
	}

	/**
	 * Each callback only shows a toast and leaves the popup open, unlike onResponse for Weibo,
	 * which also finishes.
	 */
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Utils.showMsg(getApplicationContext(), "分享到QQ取消");
		}
		@Override
		public void onComplete(Object response) {
			Utils.showMsg(getApplicationContext(), "分享到QQ成功");
		}
		@Override
		public void onError(UiError e) {
			Utils.showMsg(getApplicationContext(), "分享到QQ失败" + "Error Message: " + e.errorMessage);
		}
	};

	public void weibo_share() {
		MyApp appState = ((MyApp)this.getApplicationContext());
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		// Weibo gets title and link inside one text plus a separate image, so the URL and a fixed
		// attribution suffix are appended to the text. For an answer, the text becomes "name:
		// title url" followed by the suffix.
		if(type.equals(Constants.QUESTION)) {
			textObject.text = question_title + " " + question_url + " (分享自 @识趣APP)";
			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(question_image);
			weiboMessage.imageObject = imageObject;
		} else if (type.equals(Constants.ANSWER)) {
			textObject.text = answer_username + ": " + question_title + " " + answer_url + " (分享自 @识趣APP)";
			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(question_image);
			weiboMessage.imageObject = imageObject;
		} else if (type.equals(Constants.INVITE)) {
			textObject.text = invite_title + " " + invite_url + " (分享自 @识趣APP)";
			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(BitmapFactory.decodeResource(getResources(), R.drawable.shiqu));
			weiboMessage.imageObject = imageObject;
		}

		weiboMessage.textObject = textObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		AuthInfo authInfo = new AuthInfo(this, Constants.WEIBO_APP_KEY, Constants.WEIBO_REDIRECT_URL, Constants.WEIBO_SCOPE);
		// The stored token is reused when present; otherwise an empty string is passed and the SDK
		// may ask the user to authorize first.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		// This listener covers only authorization: a new token is saved so the next share can
		// reuse it, and exceptions and cancels are ignored. The share outcome itself arrives in
		// onResponse.
		appState.getWeiboAPI().sendRequest(this, request, authInfo, token, new WeiboAuthListener() {

			@Override
			public void onWeiboException(WeiboException e) {
			}

			@Override
			public void onComplete(Bundle bundle) {
				Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
				AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);

			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * The popup closes whether or not type matched. The toast appears only when a URL was actually
	 * copied.
	 */
	public void copy_link() {
		if (type.equals(Constants.QUESTION)) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(question_url);
			Utils.showMsg(getApplicationContext(), "复制成功");
		} else if (type.equals(Constants.ANSWER)) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(answer_url);
			Utils.showMsg(getApplicationContext(), "复制成功");
		} else if (type.equals(Constants.INVITE)) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(invite_url);
			Utils.showMsg(getApplicationContext(), "复制成功");
		}
		finish();
	}

	/**
	 * Weibo hands its result to the instance that is already running, so the new intent must be
	 * read here; getIntent would still return the original launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		MyApp appState = ((MyApp)this.getApplicationContext());
		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
		// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
		appState.getWeiboAPI().handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// The three known codes map to success, cancel and failure toasts, and the failure toast
		// carries errMsg. Any other code shows nothing, and the popup closes in every case.
		switch (baseResp.errCode) {
			case 0:
				Utils.showMsg(getApplicationContext(), "分享到微博成功");
				break;
			case 1:
				Utils.showMsg(getApplicationContext(), "分享到微博取消");
				break;
			case 2:
				Utils.showMsg(getApplicationContext(), "分享到微博失败"
						+ "Error Message: " + baseResp.errMsg);
				break;
			default:
				break;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: QQ share request code
		if (requestCode == 10103) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
		}
	}
}
