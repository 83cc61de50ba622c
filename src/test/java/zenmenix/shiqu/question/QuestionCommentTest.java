/*
 * Drives the question comment screens against the backend: posting a comment and a reply, deleting
 * one's own comments, voting an elite comment, and sending from a compose screen opened offline.
 * commentedQuestion creates a new question through the backend with one comment by a separate
 * asker plus any comments by the user under test, then opens the list and waits until every one of
 * them shows. pick taps a row and chooses a dialog entry, and write completes the compose screen
 * that the next started intent opens. The controller is paused and resumed before the list is
 * polled for new rows.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.R;

public class QuestionCommentTest extends BackendTest {

	private static ListView latest(QuestionCommentActivity activity) {
		return (ListView) activity.findViewById(R.id.question_latest_comment_list_view);
	}

	/** Writes the comment in the screen that the last started intent opens. */
	private static void write(String content) throws Exception {
		// Builds the compose screen from the next queued started intent, whether it came from
		// comment or from the reply entry. The success toast is checked only once the screen is
		// finishing.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NewQuestionCommentActivity screen = Robolectric.buildActivity(NewQuestionCommentActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.edittext_new_comment)).setText(content);
		screen.submit(null);
		waitUntil(screen::isFinishing);
		assertEquals("提交评论成功", ShadowToast.getTextOfLatestToast());
	}

	/** Taps a latest comment and picks an entry of the copy / reply / delete dialog. */
	private static void pick(QuestionCommentActivity activity, int row, int item) {
		ListView list = latest(activity);
		// The click passes a freshly inflated row view with id 0; the dialog's entries are copy
		// (0), reply (1) and delete (2).
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Opens the comments of a new question: one by its asker, then the given ones by loginId. */
	private static ActivityController<QuestionCommentActivity> commentedQuestion(String loginId, String... mine) throws Exception {
		// session gives a loginId for a second new user that is used only in backend calls. The
		// asker's comment is posted first and each of mine after it.
		String askerLogin = session(newUser());
		String qid = ask(askerLogin, "评论区的问题" + System.nanoTime() % 1000);
		post("/new_question_comment", "loginId", askerLogin, "qid", qid, "content", "提问者的评论");
		for (String content : mine)
			post("/new_question_comment", "loginId", loginId, "qid", qid, "content", content);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionCommentActivity.class).putExtra("id", qid);
		ActivityController<QuestionCommentActivity> controller = Robolectric.buildActivity(QuestionCommentActivity.class, intent).setup();
		// The list must show the asker's comment plus each of mine, so two own comments give 3
		// rows.
		waitUntil(() -> latest(controller.get()).getAdapter().getCount() == 1 + mine.length);
		return controller;
	}

	@Test
	public void commentsAndRepliesToAComment() throws Exception {
		ActivityController<QuestionCommentActivity> controller = commentedQuestion(logIn(newUser()));
		QuestionCommentActivity activity = controller.get();
		activity.comment(null);
		write("我的评论");
		controller.pause().resume();
		// The list puts the newest comment first, so after the first own comment the asker's
		// comment is in row 1.
		waitUntil(() -> latest(activity).getAdapter().getCount() == 2);

		pick(activity, 1, 1); // reply to the asker's comment
		write("我的回复");
		controller.pause().resume();
		waitUntil(() -> latest(activity).getAdapter().getCount() == 3);
		ListView list = latest(activity);
		// Row 0 now holds the reply, and its quoted-comment field must be visible.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.textview_reply_comment_content).getVisibility());
	}

	@Test
	public void deletesOwnCommentsButNotOneAlreadyGone() throws Exception {
		String loginId = logIn(newUser());
		QuestionCommentActivity activity = commentedQuestion(loginId, "第一条", "第二条").get();
		String qid = activity.getIntent().getStringExtra("id");

		// Row 0 is the newest own comment, "第二条"; deleting it leaves 2 rows.
		pick(activity, 0, 2);
		waitForToast("删除问题评论成功");
		assertEquals(2, latest(activity).getAdapter().getCount());
		// a comment already gone from the server can't be deleted again
		int cid = post("/question_comment", "qid", qid).getJSONArray("commentList").getJSONObject(0).getInt("id");
		post("/delete_question_comment", "loginId", loginId, "cid", String.valueOf(cid));
		pick(activity, 0, 2);
		waitForToast("删除问题评论失败");
	}

	@Test
	public void showsEliteAndLatestCommentsAndVotesOne() throws Exception {
		logIn(newUser());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionCommentActivity.class).putExtra("id", "105");
		QuestionCommentActivity activity = Robolectric.buildActivity(QuestionCommentActivity.class, intent).setup().get();
		ListView elite = (ListView) activity.findViewById(R.id.question_elite_comment_list_view);
		// In the backend data question 105 has at least 3 latest and 2 elite comments, and the
		// wait covers both lists.
		waitUntil(() -> latest(activity).getAdapter().getCount() >= 3 && elite.getAdapter().getCount() >= 2);
		assertEquals("什么样的照片能打动人？", ((TextView) activity.findViewById(R.id.textview_question_title)).getText().toString());

		// The first elite comment's id ties the click to the count commentVotes reads, which must
		// rise by exactly one.
		int cid = post("/question_comment", "qid", "105").getJSONArray("elite").getJSONObject(0).getInt("id");
		int before = commentVotes("105", cid);
		elite.getAdapter().getView(0, null, elite).findViewById(R.id.layout_vote).performClick();
		waitUntil(() -> commentVotes("105", cid) == before + 1);
		// the row scrolled away and back shows the new count
		assertEquals(String.valueOf(before + 1), text(elite.getAdapter().getView(0, null, elite), R.id.textview_comment_vote_pressed));
	}

	@Test
	public void commentScreenOpenedOfflineSendsOnceTheNetworkIsBack() throws Exception {
		logIn(newUser());
		// Opened offline, the compose screen must refuse empty text, then send the typed comment
		// and show the success toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewQuestionCommentActivity.class).putExtra("qid", "105");
		NewQuestionCommentActivity screen = offline(NewQuestionCommentActivity.class, intent).get();
		screen.submit(null);
		waitForToast("内容不能为空");
		((EditText) screen.findViewById(R.id.edittext_new_comment)).setText("离线打开后写的评论");
		screen.submit(null);
		waitForToast("提交评论成功");
	}
}
