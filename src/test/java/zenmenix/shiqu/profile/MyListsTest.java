/*
 * Checks the profile lists against the backend: my answers, favourite answers, watched questions,
 * followed users and notices. It covers paging, and reloading on resume when a flag on the
 * application object reports a change made elsewhere. It also covers pull-ups that fail and then
 * succeed, draft rows opened by a tap and deleted by a swipe, recycled rows, and unread-notice
 * notifications. The tests set flags such as setAddAnswer on the shared MyApp before pausing and
 * resuming a screen, and then assert that the screen reloads and clears them. The answer helper
 * posts an answer and then reads back its id, which the vote and follow requests need.
 */
package zenmenix.shiqu.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.adapter.CustomMyAnswerListAdapter;
import zenmenix.shiqu.question.AnswerDetailActivity;
import zenmenix.shiqu.question.ChangeAnswerActivity;
import zenmenix.shiqu.user.UserDetailActivity;

public class MyListsTest extends BackendTest {

	/**
	 * This is the application object the screens read their change flags from, so a test sets a
	 * flag here to report an action taken on another screen.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	private static String answer(String loginId, String qid, boolean draft) throws Exception {
		// With draft true the answer is saved as a draft ("1"); otherwise it is published.
		post("/new_answer", "loginId", loginId, "qid", qid, "content", "<p>答案" + qid + "</p>", "draft", draft ? "1" : "0");
		// The id is read back from the editor endpoint for this login and question, not from
		// /new_answer's own reply.
		return post("/web_editor_get_edited_answer", "loginId", loginId, "qid", qid).getJSONObject("answer").getString("id");
	}

	@Test
	public void myAnswersPageAgainAfterAReload() throws Exception {
		String loginId = logIn(newUser());
		// There are 11 questions but only 10 answers: index 0 is published and indexes 1 to 9 are
		// drafts, which fills exactly one page.
		List<String> qids = ProfileTest.questions(11);
		for (int i = 0; i < 10; i++)
			answer(loginId, qids.get(i), i > 0);
		ActivityController<MyAnswerActivity> controller = Robolectric.buildActivity(MyAnswerActivity.class).setup();
		MyAnswerActivity activity = controller.get();
		waitUntil(() -> rows(activity).getCount() == 10);
		activity.loadMoreMyAnswer();
		// hasMore is read by reflection; with exactly 10 answers the second page is empty and must
		// turn it false.
		waitUntil(() -> !(Boolean) ReflectionHelpers.getField(activity, "hasMore"));

		// an answer published elsewhere: the answer screen leaves the flag, the list reloads and pages again
		answer(loginId, qids.get(10), false);
		app.setAddAnswer(true);
		controller.pause().resume();
		// The reload starts again from the first page of 10, and the next load-more must reach 11,
		// so the reload has to reset paging.
		waitUntil(() -> rows(activity).getCount() == 10);
		activity.loadMoreMyAnswer();
		waitUntil(() -> rows(activity).getCount() == 11);
	}

	@Test
	public void myAnswersShowTheFirstAnswerOnceAfterSeveralChanges() throws Exception {
		String loginId = logIn(newUser());
		ActivityController<MyAnswerActivity> controller = Robolectric.buildActivity(MyAnswerActivity.class).setup();
		MyAnswerActivity activity = controller.get();
		// A new user has no answers, so the empty text shows the no_my_answer string.
		waitUntil(() -> text(activity, R.id.no_my_answer).equals(activity.getString(R.string.no_my_answer)));

		// the first answer, published and then voted on elsewhere: both flags are set
		answer(loginId, ProfileTest.questions(1).get(0), false);
		// Both flags are set at once, yet the list must show the answer once, not once per reload.
		app.setAddAnswer(true);
		app.setVoteAnswer(true);
		controller.pause().resume();
		// Everything pending is allowed to finish before counting, so a second, late reload would
		// show up as a duplicate row.
		settle();
		assertEquals(1, rows(activity).getCount());
		assertTrue(shown(activity, R.id.pull_to_refresh_listview));
		assertEquals("", text(activity, R.id.no_my_answer));
		// Both flags are cleared by the screen once it has reloaded.
		assertFalse(app.isAddAnswer() || app.isVoteAnswer());
	}

	/**
	 * Opens a list of 11 rows with a flag left from elsewhere, pulls up once the session has ended and once logged in
	 * again: the list loads once, the failed pull-up stops its spinner, and the next one brings the page that failed.
	 */
	private void pullUpFailsThenLoads(Class<? extends Activity> screen, String loadMore, String name, Runnable flag) throws Exception {
		String loginId = logIn(name);
		// The flag is set before the screen opens, and the list must still load once: 10 rows, not
		// 20.
		flag.run();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		waitUntil(() -> rows(activity).getCount() > 0);
		settle();
		assertEquals(10, rows(activity).getCount());
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview);
		// The session is ended on the server, so the next page request fails with "用户未登录".
		post("/logout", "loginId", loginId);
		// Old toasts are cleared so that waiting for the message sees only this failure.
		ShadowToast.reset();
		// what a pull-up does: the indicator spins and the listener loads more
		list.setRefreshing(false);
		ReflectionHelpers.callInstanceMethod(activity, loadMore);
		waitForToast("用户未登录");
		// A failed load must stop the spinner, or the list would stay stuck refreshing.
		assertFalse(list.isRefreshing());

		// After logging in again, the next pull-up must fetch the page that failed, so the count
		// reaches exactly 11.
		logIn(name);
		list.setRefreshing(false);
		ReflectionHelpers.callInstanceMethod(activity, loadMore);
		waitUntil(() -> rows(activity).getCount() == 11);
		assertFalse(list.isRefreshing());
	}

	@Test
	public void myListsLoadOnceAndAFailedPullUpStopsAndAsksForThatPageAgain() throws Exception {
		// Each list gets 11 entries, one more than a page. For every question, another user votes
		// on this user's answer, and this user favours another account's answer, watches the
		// question and follows a further new user.
		String name = newUser(), loginId = session(name);
		JSONObject other = ProfileTest.account();
		String otherLogin = other.getString("loginId"), voter = session(newUser());
		List<String> qids = ProfileTest.questions(11);
		for (String qid : qids) {
			post("/vote_answer", "loginId", voter, "aid", answer(loginId, qid, false));
			post("/follow_answer", "loginId", loginId, "aid", answer(otherLogin, qid, false));
			post("/follow_question", "loginId", loginId, "qid", qid);
			// account() logs in a new user on every call, so 11 different users are followed.
			post("/follow_user", "loginId", loginId, "uid", ProfileTest.account().getJSONObject("user").getString("id"));
		}

		// Each screen is paired with the name of its load-more method and the flag it reads;
		// notices read no flag, so their step does nothing.
		pullUpFailsThenLoads(MyAnswerActivity.class, "loadMoreMyAnswer", name, () -> app.setVoteAnswer(true));
		pullUpFailsThenLoads(MyFavoriteAnswerActivity.class, "loadMoreMyFavoriteAnswer", name, () -> app.setIsCancelFollowAnswer(true));
		pullUpFailsThenLoads(MyWatchQuestionActivity.class, "loadMoreMyWatchQuestion", name, () -> app.setIsCloseQuestion(true));
		pullUpFailsThenLoads(MyWatchSuperuserActivity.class, "loadMoreMyWatchSuperuser", name, () -> app.setIsCancelFollowUser(true));
		pullUpFailsThenLoads(MyNoticeActivity.class, "loadMoreMyNotice", name, () -> {});
	}

	@Test
	public void aDraftOpensOnATapAndIsDeletedOnASwipe() throws Exception {
		String loginId = logIn(newUser());
		String qid = ProfileTest.questions(1).get(0);
		answer(loginId, qid, true);
		MyAnswerActivity activity = Robolectric.buildActivity(MyAnswerActivity.class).setup().get();
		waitUntil(() -> rows(activity).getCount() == 1);
		CustomMyAnswerListAdapter adapter = (CustomMyAnswerListAdapter) rows(activity);
		View row = adapter.getView(0, null, null);
		View.OnTouchListener touch = shadowOf(row).getOnTouchListener();
		// A press and release 2 px apart count as a tap, which opens the draft in the edit screen
		// with its qid and type "draft".
		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 102, 10, 0));
		// The row starts the edit screen through the application context, so the start is read
		// from the application's shadow.
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(ChangeAnswerActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(qid, edit.getStringExtra("qid"));
		assertEquals("draft", edit.getStringExtra("type"));

		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moving 60 px to the left, from x 100 to 40, is a swipe: it reveals the delete strip
		// instead of opening the draft.
		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 10, 0));
		View delete = row.findViewById(R.id.linearlayout_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The row leaves the adapter at once, while the server's count of committed answers drops
		// only when the delete request finishes.
		assertEquals(0, adapter.getCount());
		waitUntil(() -> post("/my_follow", "loginId", loginId).getInt("commitAnswerCount") == 0);
	}

	/** The screen's list lays its rows out again, as a layout pass or a scroll does. */
	private static void layOut(Activity activity) {
		// layoutChildren is protected, so it is called by reflection to make the list bind its
		// rows again.
		ReflectionHelpers.callInstanceMethod(((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView(), "layoutChildren");
	}

	@Test
	public void anOpenDeleteStripDoesNotFollowItsViewToAnotherRow() throws Exception {
		String loginId = logIn(newUser());
		List<String> qids = ProfileTest.questions(2);
		answer(loginId, qids.get(0), false);
		answer(loginId, qids.get(1), true);
		MyAnswerActivity activity = Robolectric.buildActivity(MyAnswerActivity.class).setup().get();
		waitUntil(() -> rows(activity).getCount() == 2);
		CustomMyAnswerListAdapter adapter = (CustomMyAnswerListAdapter) rows(activity);
		// The draft row's label "草稿" locates it, because the test does not fix the order of the
		// draft and the published answer.
		int draft = adapter.voteList.indexOf("草稿");
		View row = adapter.getView(draft, null, null);
		View.OnTouchListener touch = shadowOf(row).getOnTouchListener();
		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		touch.onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 10, 0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.linearlayout_delete).getVisibility());

		// the view scrolled on to show the published answer
		adapter.getView(1 - draft, row, null);
		assertEquals(View.GONE, row.findViewById(R.id.linearlayout_delete).getVisibility());
	}

	/**
	 * Opens a screen showing one row, runs drop to remove that row and report the change, then
	 * resumes. The screen must show its empty text and no rows.
	 */
	private void reloadsWhenDropped(Class<? extends Activity> screen, int emptyView, int emptyText, Callable<?> drop) throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity activity = controller.get();
		waitUntil(() -> rows(activity).getCount() == 1);
		drop.call();
		controller.pause().resume();
		// The rows are laid out again after the resume, so stale child views cannot hide an empty
		// reload.
		layOut(activity);
		waitUntil(() -> text(activity, emptyView).equals(activity.getString(emptyText)));
		assertEquals(0, rows(activity).getCount());
	}

	@Test
	public void favouritesWatchedQuestionsAndFollowedUsersReloadWhenDroppedElsewhere() throws Exception {
		String loginId = logIn(newUser());
		JSONObject other = ProfileTest.account();
		String otherLogin = other.getString("loginId"), otherId = other.getJSONObject("user").getString("id");
		String qid = ask(otherLogin, "别人的问题");
		String aid = answer(otherLogin, qid, false);
		post("/follow_answer", "loginId", loginId, "aid", aid);
		post("/follow_question", "loginId", loginId, "qid", qid);
		post("/follow_user", "loginId", loginId, "uid", otherId);

		// Favourites: the answer is dropped on the server and the matching flag is set by hand.
		reloadsWhenDropped(MyFavoriteAnswerActivity.class, R.id.no_my_favorite_answer, R.string.no_my_favorite_answer, () -> {
			post("/cancel_follow_answer", "loginId", loginId, "aid", aid);
			app.setIsCancelFollowAnswer(true);
			return null;
		});
		reloadsWhenDropped(MyWatchQuestionActivity.class, R.id.no_my_watch_question, R.string.no_my_watch_question, () -> {
			post("/cancel_follow_question", "loginId", loginId, "qid", qid);
			app.setIsCancelFollowQuestion(true);
			return null;
		});
		reloadsWhenDropped(MyWatchSuperuserActivity.class, R.id.no_my_watch_superuser, R.string.no_my_watch_superuser, () -> {
			Intent intent = new Intent(app, UserDetailActivity.class).putExtra("id", otherId);
			// Here no flag is set by hand: the follow is cancelled through the user screen's own
			// button, which must both notify the list and send the request.
			Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get().cancel_watch(null);
			// Cancelling is asynchronous, so the test waits until the server's count of followed
			// users reaches 0.
			waitUntil(() -> post("/my_follow", "loginId", loginId).getInt("kolCount") == 0);
			return null;
		});
	}

	@Test
	public void anotherUsersActionsShowAsUnreadNotificationUntilTheNoticesAreOpened() throws Exception {
		String loginId = logIn(newUser());
		String qid = ask(loginId, "我的问题");
		String aid = answer(loginId, qid, false);
		String other = session(newUser());
		// Another user's vote and favourite give this user two unread notices.
		post("/vote_answer", "loginId", other, "aid", aid);
		post("/follow_answer", "loginId", other, "aid", aid);

		app.checkUnReadNotice();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil(() -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		// The notification's RemoteViews is inflated so the unread text it shows can be read.
		TextView count = (TextView) notification.contentView.apply(app, null).findViewById(R.id.textview_unread_notice);
		assertEquals("你有2条未读消息", count.getText().toString());
		assertEquals(MyNoticeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		MyNoticeActivity activity = Robolectric.buildActivity(MyNoticeActivity.class).setup().get();
		// Opening the notices removes the notification right away, before the list has loaded.
		assertEquals(0, notifications.size());
		waitUntil(() -> activity.contentList.size() == 2);
		// Newest first: the favourite, sent after the vote, comes first.
		assertEquals(Arrays.asList("收藏了你的答案", "投票支持了你的答案"), activity.contentList);
		waitUntil(() -> unread(loginId) == 0);

		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// Position 2 is data row 1 past the header, the vote notice, and tapping it opens that
		// answer.
		list.performItemClick(null, 2, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnswerDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(aid, opened.getStringExtra("id"));
	}
}
