/*
 * Drives the question detail screen under Robolectric against the backend that the BackendTest
 * helpers post to. It covers loading after going from offline to online, showing answers, watching
 * and unwatching, the draft button, voting on latest comments and an asker closing an unanswered
 * question. The static open builds the activity with the id extra and returns only once the title
 * text is non-empty. Each test can then read the screen, and it re-reads server state with post
 * where the UI alone proves nothing.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;

public class QuestionDetailTest extends BackendTest {

	/**
	 * A non-empty title is the only readiness signal here, so tests that need the answer or
	 * comment lists still wait for their counts separately.
	 */
	static QuestionDetailActivity open(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailActivity.class).putExtra("id", id);
		QuestionDetailActivity activity = Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(activity, R.id.textview_question_title).length() > 0);
		return activity;
	}

	@Test
	public void openedOfflineItLoadsWhenResumedOnline() throws Exception {
		// The pause and resume cycle is what has to trigger the load. The title can only appear if
		// resuming requests the question again after the offline start.
		ActivityController<QuestionDetailActivity> controller = offline(QuestionDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), QuestionDetailActivity.class).putExtra("id", "105"));
		controller.pause().resume();
		waitUntil(() -> "什么样的照片能打动人？".equals(text(controller.get(), R.id.textview_question_title)));
	}

	@Test
	public void showsAQuestionWithItsAnswersAndWatchesIt() throws Exception {
		String loginId = logIn(newUser());
		QuestionDetailActivity activity = open("105");
		ListView answers = (ListView) activity.findViewById(R.id.question_answer_list_view);
		// Question 105 is expected to carry exactly three answers on the backend, so reaching that
		// count also proves the list finished loading.
		waitUntil(() -> answers.getAdapter().getCount() == 3);
		assertEquals("什么样的照片能打动人？", text(activity, R.id.textview_question_title));
		assertTrue(shown(activity, R.id.imageview_store) && shown(activity, R.id.layout_answer) && shown(activity, R.id.layout_watch));
		assertFalse(shown(activity, R.id.layout_no_answer));

		// watch and cancel_watch get a null View, which holds only while those handlers ignore
		// their argument.
		activity.watch(null);
		waitForToast("关注成功");
		// A freshly built activity shows the watched layout only if the watch state comes from the
		// server, not from the first screen's views.
		QuestionDetailActivity again = open("105");
		assertTrue(shown(again, R.id.layout_watched));
		again.cancel_watch(null);
		waitUntil(() -> shown(again, R.id.layout_watch));
		assertTrue(shown(open("105"), R.id.layout_watch));

		// a saved draft shows the draft button
		post("/new_answer", "loginId", loginId, "qid", "103", "content", "草稿", "draft", "1");
		assertTrue(shown(open("103"), R.id.layout_draft));
	}

	@Test
	public void votesOnTheLatestCommentsOfAnUnansweredQuestionGoToQuestionComments() throws Exception {
		// The nanoTime suffix, 0 to 999, varies the question text between runs. The two comments
		// come from a second user's session, not the asker's.
		String qid = ask(logIn(newUser()), "没有回答的问题" + System.nanoTime() % 1000);
		String other = session(newUser());
		post("/new_question_comment", "loginId", other, "qid", qid, "content", "第一条");
		post("/new_question_comment", "loginId", other, "qid", qid, "content", "第二条");

		QuestionDetailActivity activity = open(qid);
		ListView comments = (ListView) activity.findViewById(R.id.question_latest_comment_list_view);
		waitUntil(() -> comments.getAdapter().getCount() == 2);
		assertTrue(shown(activity, R.id.layout_no_answer) && shown(activity, R.id.layout_manage));
		// Clicking the vote layout of the row built for position 1 acts as a tap on the second
		// comment. A null convertView makes getView build a fresh row.
		comments.getAdapter().getView(1, null, comments).findViewById(R.id.layout_vote).performClick();

		// Index 1 of the server's comment list is taken to be the same comment as row 1 on screen,
		// so both must use the same order.
		int cid = post("/question_comment", "qid", qid).getJSONArray("commentList").getJSONObject(1).getInt("id");
		waitUntil(() -> commentVotes(qid, cid) == 1);
		// Besides the server's vote count, the vote has to be recorded in the app's
		// votedQuestionComment collection.
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).votedQuestionComment.contains(cid));
	}

	@Test
	public void theAskerClosesAnUnansweredQuestion() throws Exception {
		String qid = ask(logIn(newUser()), "想关闭的问题" + System.nanoTime() % 1000);
		QuestionDetailActivity activity = open(qid);
		waitUntil(() -> shown(activity, R.id.layout_manage));
		// The steps follow the screen: manage shows the bottom bar, then close_question asks for
		// confirmation, which the positive button of the latest AlertDialog gives.
		activity.manage(null);
		assertTrue(shown(activity, R.id.layout_bottom));
		activity.close_question(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("提问已关闭");
		assertTrue(activity.isFinishing());
		// The pool is fetched as one page of up to 1000 entries, and the loop fails if the closed
		// question's id is among them. Only those first 1000 entries are checked.
		JSONArray pool = post("/question_pool", "page", "0", "count", "1000").getJSONArray("questionList");
		for (int i = 0; i < pool.length(); i++)
			assertFalse(qid.equals(pool.getJSONObject(i).getString("id")));
	}
}
