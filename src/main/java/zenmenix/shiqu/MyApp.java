/*
 * Holds the app-wide state that screens reach through getApplicationContext. That state covers the
 * signed-in user, one-shot flags that one screen sets and another reads, the session's votes and
 * read answers, and the WeChat, QQ and Weibo handles created in onCreate. The login id, user id,
 * user name, read answers and search history are committed to a private preferences file as they
 * change. The flags, notice count and pictures live only in memory. checkUnReadNotice runs
 * UnReadNoticeTask, whose reply either posts or cancels a single notification that opens the
 * notice list.
 */
package zenmenix.shiqu;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import zenmenix.shiqu.profile.MyNoticeActivity;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The application: the login state, the one-shot flags that screens leave for each other,
 * the share APIs and the unread notice notification.
 */
public class MyApp extends Application {

	/**
	 * Posting and cancelling share this one id, so a new count replaces the shown notification
	 * instead of adding another.
	 */
	private static final int UNREAD_NOTICE_ID = 1;

	/**
	 * These are static so callers need no context. They stay null until onCreate runs.
	 */
	private static IWXAPI weixinAPI;
	private static Tencent tencentAPI;
	private IWeiboShareAPI weiboAPI;

	private String loginId;
	private String userId;
	private String userName;
	private Set<String> readAnswerSet = new HashSet<String>();
	/**
	 * This holds the count as text, for example "3". Only a successful check replaces it.
	 */
	private String unReadNoticeCount = "0";
	private String code;
	private String todayQuestionPic;
	private String tomorrowQuestionPic;

	/**
	 * All flags start false and last only for the life of the process.
	 */
	private boolean justLogin, justLogoff, fromWeiXin;
	private boolean addQuestionComment, removeQuestionComment, addAnswerComment, removeAnswerComment;
	private boolean voteAnswer, addAnswer, addDraft;
	private boolean cancelFollowAnswer, cancelFollowQuestion, cancelFollowUser, closeQuestion;
	private boolean usernameChanged, introduceChanged;

	// Votes of this session, by id
	public Set<Integer> votedAnswer = new HashSet<Integer>();
	public Set<Integer> votedQuestionComment = new HashSet<Integer>();
	public Set<Integer> votedAnswerComment = new HashSet<Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so the static handles are set by the time
		// a screen calls getWeixinAPI or getTencentAPI.
		weixinAPI = WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID, false);
		tencentAPI = Tencent.createInstance(Constants.QQ_APPID, this);
		weiboAPI = WeiboShareSDK.createWeiboAPI(this, Constants.WEIBO_APP_KEY);
	}

	public static IWXAPI getWeixinAPI() {
		return weixinAPI;
	}

	public static Tencent getTencentAPI() {
		return tencentAPI;
	}

	public IWeiboShareAPI getWeiboAPI() {
		return weiboAPI;
	}

	/**
	 * The preferences file is opened on each call, and the callers' commit writes synchronously on
	 * the calling thread.
	 */
	private SharedPreferences.Editor editor() {
		return getSharedPreferences(Constants.SHAREDPREFERENCES, MODE_PRIVATE).edit();
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
		editor().putString("loginId", loginId).commit();
	}

	// "0" is what logging off stores
	public boolean isLogin() {
		// Null, empty and "0" all count as logged off, so a stored "0" reads as no login.
		return loginId != null && !loginId.equals("") && !loginId.equals("0");
	}

	// Not getUserId: Context already has an int getUserId() of its own
	public String getLoginUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		editor().putString("userId", userId).commit();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
		editor().putString("userName", userName).commit();
	}

	public void setReadAnswerSet(Set<String> readAnswerSet) {
		// The set is copied, so later adds change this object's own set and never the caller's.
		// Null gives an empty set.
		this.readAnswerSet = readAnswerSet == null ? new HashSet<String>() : new HashSet<String>(readAnswerSet);
	}

	public void readAnswer(String answerId) {
		readAnswerSet.add(answerId);
		// A fresh copy is stored each time, so the set kept by SharedPreferences is never the one
		// that later adds change.
		editor().putStringSet("readAnswerSet", new HashSet<String>(readAnswerSet)).commit();
	}

	public boolean isAnswerRead(String answerId) {
		return readAnswerSet.contains(answerId);
	}

	public void setSearchHistory(List<String> words) {
		StringBuilder history = new StringBuilder();
		for (String word : words) {
			// Words are joined by "_", with none before the first. For example, ["tea", "cup"] is
			// stored as "tea_cup", and an empty list as an empty string.
			if (history.length() > 0) {
				history.append("_");
			}
			history.append(word);
		}
		editor().putString("searchHistory", history.toString()).commit();
	}

	public void setUnReadNoticeCount(String unReadNoticeCount) {
		this.unReadNoticeCount = unReadNoticeCount;
	}

	/**
	 * Asks the server how many notices the user has not read and shows the count as a
	 * notification that opens the notice list.
	 */
	public void checkUnReadNotice() {
		if (isLogin()) {
			// The login id is the task parameter. With no login, no request is made.
			new UnReadNoticeTask().execute(loginId);
		}
	}

	public void removeUnReadNotice() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(UNREAD_NOTICE_ID);
	}

	private void showUnReadNotice() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.unread_notice);
		views.setTextViewText(R.id.textview_unread_notice, "你有" + unReadNoticeCount + "条未读消息");
		Intent intent = new Intent(this, MyNoticeActivity.class);
		// This flag is needed because the notification starts the activity from outside any
		// activity's task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every post of this
		// notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel removes the notification when it is tapped. The custom layout carries the
		// count text.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContent(views)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(UNREAD_NOTICE_ID, notification);
	}

	class UnReadNoticeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.UNREAD_NOTICE_URL);
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new BasicNameValuePair("loginId", params[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// This is the fallback for a non-200 status or any exception. Its status 1 makes
			// onPostExecute change nothing.
			return "{status:1, errno:1234}";
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject responseJson = new JSONObject(result);
				// Only status 0 is acted on. For example, a count of 0 stores "0" and cancels any
				// shown notification, while 5 stores "5" and posts the notification with that
				// count.
				if (responseJson.getInt("status") == 0) {
					int count = responseJson.getJSONObject("result").getInt("count");
					setUnReadNoticeCount(String.valueOf(count));
					if (count > 0) {
						showUnReadNotice();
					} else {
						removeUnReadNotice();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * LoginActivity sets this after a password login. Like the other flags below, it stays set
	 * until some screen sets it back.
	 */
	public boolean isJustLogin() {
		return justLogin;
	}

	public void setJustLogin(boolean justLogin) {
		this.justLogin = justLogin;
	}

	public boolean isJustLogoff() {
		return justLogoff;
	}

	public void setJustLogoff(boolean justLogoff) {
		this.justLogoff = justLogoff;
	}

	public boolean isFromWeiXin() {
		return fromWeiXin;
	}

	public void setFromWeiXin(boolean fromWeiXin) {
		this.fromWeiXin = fromWeiXin;
	}

	public boolean isAddQuestionComment() {
		return addQuestionComment;
	}

	public void setAddQuestionComment(boolean addQuestionComment) {
		this.addQuestionComment = addQuestionComment;
	}

	public boolean isRemoveQuestionComment() {
		return removeQuestionComment;
	}

	public void setRemoveQuestionComment(boolean removeQuestionComment) {
		this.removeQuestionComment = removeQuestionComment;
	}

	public boolean isAddAnswerComment() {
		return addAnswerComment;
	}

	public void setAddAnswerComment(boolean addAnswerComment) {
		this.addAnswerComment = addAnswerComment;
	}

	public boolean isRemoveAnswerComment() {
		return removeAnswerComment;
	}

	public void setRemoveAnswerComment(boolean removeAnswerComment) {
		this.removeAnswerComment = removeAnswerComment;
	}

	public boolean isVoteAnswer() {
		return voteAnswer;
	}

	public void setVoteAnswer(boolean voteAnswer) {
		this.voteAnswer = voteAnswer;
	}

	public boolean isAddAnswer() {
		return addAnswer;
	}

	public void setAddAnswer(boolean addAnswer) {
		this.addAnswer = addAnswer;
	}

	public boolean isAddDraft() {
		return addDraft;
	}

	public void setAddDraft(boolean addDraft) {
		this.addDraft = addDraft;
	}

	public boolean isCancelFollowAnswer() {
		return cancelFollowAnswer;
	}

	public void setIsCancelFollowAnswer(boolean cancelFollowAnswer) {
		this.cancelFollowAnswer = cancelFollowAnswer;
	}

	public boolean isCancelFollowQuestion() {
		return cancelFollowQuestion;
	}

	public void setIsCancelFollowQuestion(boolean cancelFollowQuestion) {
		this.cancelFollowQuestion = cancelFollowQuestion;
	}

	public boolean isCancelFollowUser() {
		return cancelFollowUser;
	}

	public void setIsCancelFollowUser(boolean cancelFollowUser) {
		this.cancelFollowUser = cancelFollowUser;
	}

	public boolean isCloseQuestion() {
		return closeQuestion;
	}

	public void setIsCloseQuestion(boolean closeQuestion) {
		this.closeQuestion = closeQuestion;
	}

	public boolean isUsernameChanged() {
		return usernameChanged;
	}

	public void setIsUsernameChanged(boolean usernameChanged) {
		this.usernameChanged = usernameChanged;
	}

	public boolean isIntroduceChanged() {
		return introduceChanged;
	}

	public void setIsIntroduceChanged(boolean introduceChanged) {
		this.introduceChanged = introduceChanged;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * LoginActivity reads this for its header picture. While it is null, no picture is downloaded
	 * there.
	 */
	public String getTodayQuestionPic() {
		return todayQuestionPic;
	}

	public void setTodayQuestionPic(String todayQuestionPic) {
		this.todayQuestionPic = todayQuestionPic;
	}

	public String getTomorrowQuestionPic() {
		return tomorrowQuestionPic;
	}

	public void setTomorrowQuestionPic(String tomorrowQuestionPic) {
		this.tomorrowQuestionPic = tomorrowQuestionPic;
	}
}
