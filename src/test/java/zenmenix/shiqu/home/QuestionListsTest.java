/*
 * Drives the home package's question screens against the backend under Robolectric. It covers the
 * question pool's elite and latest lists with voting, the past-days list, inspiration comments
 * with their votes, and search with its history. Each test builds an activity and waits until its
 * asynchronous loads fill an adapter. It then checks rows, checks what a recycled row shows after
 * a vote, and checks the intent a tap starts. The tap helper turns an adapter index into a list
 * position because a pull-to-refresh list counts its header as position 0.
 */
package zenmenix.shiqu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.R;
import zenmenix.shiqu.question.NewQuestionActivity;
import zenmenix.shiqu.question.QuestionCommentActivity;
import zenmenix.shiqu.question.QuestionDetailActivity;

/** The question pool, yesterday's questions, inspiration and search. */
public class QuestionListsTest extends BackendTest {

	/** Taps a row of a pull-to-refresh list (position 0 is its header) and answers the screen it opens. */
	private static Intent tap(Activity activity, int row) {
		// The pull-to-refresh wrapper hands out its inner ListView, and item clicks on that view
		// reach the activity's item listener with header-inclusive positions.
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// Adding one skips the header, so a caller's adapter index 1 is clicked as list position
		// 2.
		list.performItemClick(null, row + 1, 0);
		// The start is read from the application's shadow, and the next started activity is
		// consumed, so each tap is checked once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void questionPoolPagesEliteAndLatestQuestionsAndVotes() throws Exception {
		// A fresh user asks 11 questions, one more than the first page of 10, so the latest list
		// can only grow past 10 through loadMoreQuestionPool.
		String loginId = logIn(newUser());
		for (int i = 0; i < 11; i++)
			ask(loginId, "候选问题" + i);
		QuestionPoolActivity activity = Robolectric.buildActivity(QuestionPoolActivity.class).setup().get();
		ListView elite = (ListView) activity.findViewById(R.id.elite_question_list_view);
		ListView latest = (ListView) activity.findViewById(R.id.latest_question_list_view);
		waitUntil(() -> latest.getAdapter().getCount() == 10);
		// The elite list shows a fixed question of the backend, and after the next page it still
		// has one row, so paging only adds to the latest list.
		assertEquals("为什么越长大越难交到朋友？", text(elite.getAdapter().getView(0, null, elite), R.id.textview_question_title));
		activity.loadMoreQuestionPool();
		waitUntil(() -> latest.getAdapter().getCount() > 10);
		assertEquals(1, elite.getAdapter().getCount());

		View row = latest.getAdapter().getView(0, null, latest);
		// Newest first: the last question asked, number 10, heads the latest list.
		assertEquals("候选问题10", text(row, R.id.textview_question_title));
		row.findViewById(R.id.layout_question_vote).performClick();
		// The vote is confirmed on the server: page 0 with count 1 returns that same newest
		// question, and isVote 1 marks this login's vote.
		waitUntil(() -> post("/question_pool", "page", "0", "count", "1", "loginId", loginId)
				.getJSONArray("questionList").getJSONObject(0).getInt("isVote") == 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_question_voted).getVisibility());
		// the row scrolled away and back still shows the vote
		View again = latest.getAdapter().getView(0, row, latest);
		assertEquals(View.VISIBLE, again.findViewById(R.id.layout_question_voted).getVisibility());
		assertEquals("1", text(again, R.id.textview_question_voted_count));

		// The button handler is called directly with a null view and must start the new-question
		// screen.
		activity.newQuestionPage(null);
		assertEquals(NewQuestionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void yesterdaysQuestionsListPastDaysNewestFirst() throws Exception {
		YestodayQuestionActivity activity = Robolectric.buildActivity(YestodayQuestionActivity.class).setup().get();
		// No login is needed; the past-days list comes from the backend's fixed questions, and at
		// least four rows are awaited.
		waitUntil(() -> rows(activity).getCount() >= 4);
		View first = rows(activity).getView(0, null, null);
		assertEquals("怎样养成每天阅读的习惯？", text(first, R.id.textview_question_title));
		// The titles of rows 0 and 3 pin the newest-first order.
		assertEquals("有哪些值得反复读的短篇小说？", text(rows(activity).getView(3, null, null), R.id.textview_question_title));
		// Index 1 is clicked as list position 2, and that row's question carries the id "103" in
		// the detail intent's "id" extra.
		Intent detail = tap(activity, 1);
		assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("103", detail.getStringExtra("id"));
	}

	@Test
	public void inspirationListsQuestionCommentsVotesAndOpensTheirQuestion() throws Exception {
		logIn(newUser());
		InspirationActivity activity = Robolectric.buildActivity(InspirationActivity.class).setup().get();
		waitUntil(() -> rows(activity).getCount() >= 3);
		View first = rows(activity).getView(0, null, null);
		assertEquals("评“什么样的照片能打动人？”", text(first, R.id.textview_inspiration_title));
		// The vote count of comment 301 under question 105 is read first, so the check holds
		// whatever earlier runs left.
		int before = commentVotes("105", 301);
		first.findViewById(R.id.layout_vote).performClick();
		// Waiting for exactly one more vote shows that a single click sends a single vote.
		waitUntil(() -> commentVotes("105", 301) == before + 1);
		// the row scrolled away and back still shows the vote
		View again = rows(activity).getView(0, first, null);
		// Both layouts are checked because the pressed layout must replace the normal one, not
		// merely appear beside it.
		assertTrue(shown(again, R.id.layout_vote_pressed) && !shown(again, R.id.layout_vote));
		assertEquals(String.valueOf(before + 1), text(again, R.id.textview_inspiration_vote_pressed));

		// Tapping index 2 opens the comment screen with the question's id "104" in its "id" extra.
		Intent comments = tap(activity, 2);
		assertEquals(QuestionCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("104", comments.getStringExtra("id"));
	}

	@Test
	public void searchFindsUsersAndQuestionsAndKeepsItsHistory() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText box = (EditText) activity.findViewById(R.id.edittext_search);
		ListView users = (ListView) activity.findViewById(R.id.user_list_view);
		ListView questions = (ListView) activity.findViewById(R.id.question_list_view);
		// Typing alone starts a search. "tester" matches users but no question, so the no-question
		// text is shown.
		box.setText("tester");
		waitUntil(() -> users.getAdapter().getCount() >= 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_no_question).getVisibility());
		box.setText("怎样");
		// The second word matches questions and no user, so the user list must be emptied rather
		// than keep the results of the earlier word.
		waitUntil(() -> questions.getAdapter().getCount() >= 2 && users.getAdapter().getCount() == 0);
		// Clearing empties the results and brings the history list back.
		activity.clear(null);
		assertEquals(0, questions.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_list_view).getVisibility());

		// a new search screen shows the history newest first; a tap searches again
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// A second screen reads the history written by the first: newest first, so "怎样" is at 0
		// and "tester" at 1.
		ListView history = (ListView) again.findViewById(R.id.history_list_view);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("怎样", text(history.getAdapter().getView(0, null, history), R.id.textview_search_word));
		// The history list has no header, so position 1 is the second entry; tapping it fills the
		// field and searches again.
		history.performItemClick(null, 1, 0);
		assertEquals("tester", ((EditText) again.findViewById(R.id.edittext_search)).getText().toString());
		ListView found = (ListView) again.findViewById(R.id.user_list_view);
		waitUntil(() -> found.getAdapter().getCount() >= 2);
	}

	@Test
	public void aReplyForAWordNoLongerInTheFieldIsDropped() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText box = (EditText) activity.findViewById(R.id.edittext_search);
		ListView users = (ListView) activity.findViewById(R.id.user_list_view);
		// The field is cleared at once, so the reply for "tester" arrives when the field no longer
		// holds that word.
		box.setText("tester");
		box.setText("");
		// The progress dialog closing marks the request as finished; only then is the user list
		// checked.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, users.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.history_list_view).getVisibility());
	}
}
