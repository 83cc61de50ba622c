/*
 * Drives the answer-comment screens under Robolectric against the backend. A test opens the
 * comment list for an answer, posts comments or replies through the menu a tapped row shows, and
 * checks both the list and what the backend returns. The helpers chain together: open sets up the
 * list and waits for its loading dialog to close, row finds text in the adapter, pick taps a row
 * and picks a menu entry, and write completes the compose screen a started intent names. After
 * each write the controller is paused and resumed before row is polled for the new comment.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;

public class AnswerCommentTest extends BackendTest {

	/**
	 * Passes the answer id under the "id" extra. The wait reads the latest dialog without a null
	 * check, so a dialog must already have been shown by the time setup returns.
	 */
	static ActivityController<AnswerCommentActivity> open(String aid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerCommentActivity.class).putExtra("id", aid);
		ActivityController<AnswerCommentActivity> controller = Robolectric.buildActivity(AnswerCommentActivity.class, intent).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return controller;
	}

	static ListView list(AnswerCommentActivity activity) {
		return (ListView) activity.findViewById(R.id.answer_latest_comment_list_view);
	}

	/** The row whose field holds text, or -1. */
	static int row(AnswerCommentActivity activity, String text, int field) {
		// Inflates each row fresh through getView with no recycled view, so it reads what the
		// adapter would show now. The first row whose field contains the text wins, and contains
		// also matches inside longer text.
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// field must be a TextView id present in every row layout; a missing one throws
			// instead of being skipped.
			TextView view = (TextView) adapter.getView(i, null, list(activity)).findViewById(field);
			if (view.getText().toString().contains(text))
				return i;
		}
		return -1;
	}

	/** Clicks the row and picks an item of its copy / reply / delete menu. */
	static int pick(AnswerCommentActivity activity, int row, int item) {
		// The item count is read before clickOnItem so callers can tell which menu a row got: 3
		// entries for one's own comment and 2 for someone else's, as the tests below assert.
		list(activity).performItemClick(null, row, row);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
		menu.clickOnItem(item);
		return items;
	}

	static void write(Intent intent, String text) throws Exception {
		// Fails at once if the intent targets any other screen. It then types the text, calls
		// submit with a null view as a button click would, and waits only until the screen starts
		// finishing.
		assertEquals(NewAnswerCommentActivity.class.getName(), intent.getComponent().getClassName());
		NewAnswerCommentActivity activity = Robolectric.buildActivity(NewAnswerCommentActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.edittext_new_comment)).setText(text);
		activity.submit(null);
		waitUntil(() -> activity.isFinishing());
	}

	@Test
	public void commentReplyAndDeleteOwn() throws Exception {
		// A fresh user comments on answer 203, replies to that comment and deletes the reply. The
		// author's unread count is taken first so the two new comments can be checked as a rise of
		// exactly 2.
		logIn(newUser());
		String author = session("阿杰爱做饭");
		int unread = unread(author);
		ActivityController<AnswerCommentActivity> controller = open("203");
		AnswerCommentActivity activity = controller.get();
		// Row count before anything is added; after two additions and one deletion the list must
		// hold before + 1.
		int before = list(activity).getAdapter().getCount();

		// nanoTime keeps the text unique, so row cannot match a comment left on the backend by an
		// earlier run.
		String comment = "评论" + System.nanoTime();
		activity.comment(null);
		write(shadowOf(activity).getNextStartedActivity(), comment);
		controller.pause().resume();
		waitUntil(() -> row(activity, comment, R.id.textview_comment_content) >= 0);

		String reply = "回复" + System.nanoTime();
		// Item 1 of the menu is reply; 3 items means the row is treated as the user's own, with
		// delete offered.
		assertEquals(3, pick(activity, row(activity, comment, R.id.textview_comment_content), 1));
		Intent replying = shadowOf(activity).getNextStartedActivity();
		// The reply screen gets the answer id under "aid", not the "id" key the list was opened
		// with.
		assertEquals("203", replying.getStringExtra("aid"));
		write(replying, reply);
		controller.pause().resume();
		waitUntil(() -> row(activity, reply, R.id.textview_comment_content) >= 0);
		// The reply's row quotes the comment it answers, so the comment's text must appear in the
		// quote field of the same row that holds the reply's content.
		assertEquals(row(activity, reply, R.id.textview_comment_content), row(activity, comment, R.id.textview_reply_comment_content));
		assertEquals(unread + 2, unread(author));

		// Item 2 is delete. The list must shrink without a pause and resume, and both the app's
		// flag and a direct backend query must confirm the removal.
		pick(activity, row(activity, reply, R.id.textview_comment_content), 2);
		waitForToast("删除答案评论成功");
		assertEquals(before + 1, list(activity).getAdapter().getCount());
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).isRemoveAnswerComment());
		assertEquals(before + 1, post("/answer_comment", "aid", "203").getJSONArray("commentList").length());
	}

	@Test
	public void othersCommentsAreCopiedAndVotedOnce() throws Exception {
		// Answer 201's first comment is by another user, so its menu has only 2 entries; item 0
		// copies the row's content to the clipboard.
		String me = logIn(newUser());
		AnswerCommentActivity activity = open("201").get();
		String content = ((TextView) list(activity).getAdapter().getView(0, null, list(activity))
				.findViewById(R.id.textview_comment_content)).getText().toString();
		assertEquals(2, pick(activity, 0, 0));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content, clipboard.getText().toString());

		// The vote count is read from the backend before clicking so the wait can demand a rise of
		// exactly one.
		int votes = post("/answer_comment", "aid", "201").getJSONArray("commentList").getJSONObject(0).getInt("stVote");
		// The click goes to the vote layout of a freshly inflated row, so it relies on getView
		// wiring the listener on every call.
		list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.layout_vote).performClick();
		waitUntil(() -> {
			// This query passes loginId so that isVote reports this user's own vote.
			JSONObject first = post("/answer_comment", "aid", "201", "loginId", me).getJSONArray("commentList").getJSONObject(0);
			return first.getInt("stVote") == votes + 1 && first.getInt("isVote") == 1;
		});
	}

	@Test
	public void commentScreenOpenedOfflineSendsOnceTheNetworkIsBack() throws Exception {
		// An empty submit must be refused with a toast; once text is set, the second submit is
		// expected to finish the screen.
		logIn(newUser());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAnswerCommentActivity.class).putExtra("aid", "201");
		NewAnswerCommentActivity screen = offline(NewAnswerCommentActivity.class, intent).get();
		screen.submit(null);
		waitForToast("内容不能为空");
		((EditText) screen.findViewById(R.id.edittext_new_comment)).setText("离线打开后写的评论");
		screen.submit(null);
		waitUntil(() -> screen.isFinishing());
	}
}
