/*
 * Checks the answer detail screen against backend data: an answer with an inline picture, the
 * intents its links start, voting and favouriting. open builds the screen for an answer id and
 * waits until the author's name is filled, which stands for the load being done. Tests call the
 * click handlers directly with a null view and then read the started intents from the shadow, or
 * reopen the screen to see what the backend kept. A loginId of "0" makes watch start the login
 * screen and makes a vote end in the system-error toast.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.ShareActivity;
import zenmenix.shiqu.user.UserDetailActivity;

public class AnswerDetailTest extends BackendTest {

	static AnswerDetailActivity open(String aid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerDetailActivity.class).putExtra("id", aid);
		AnswerDetailActivity activity = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
		// A non-empty author name is the load-complete signal every test relies on before
		// asserting.
		waitUntil(() -> text(activity, R.id.textview_answer_user_username).length() > 0);
		return activity;
	}

	@Test
	public void showsTheAnswerWithItsPicture() throws Exception {
		AnswerDetailActivity activity = open("201");
		assertEquals("林小满的答案", text(activity, R.id.activity_title));
		assertEquals("林小满", text(activity, R.id.textview_answer_user_username));
		assertTrue(text(activity, R.id.textview_question_title).length() > 0);
		TextView content = (TextView) activity.findViewById(R.id.textview_answer_content);
		assertTrue(content.getText().toString().contains("光线、等待和一点运气"));
		// The answer HTML must yield exactly one ImageSpan, and its source must end in the
		// answer's picture file name.
		ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertTrue(images[0].getSource().endsWith("a201.png"));
		// the grey placeholder gives way to the picture the backend serves
		waitUntil(() -> images[0].getDrawable().getBounds().width() != 200);
	}

	@Test
	public void linksOnToItsQuestionAuthorCommentsAndSharing() throws Exception {
		AnswerDetailActivity activity = open("201");
		// Each handler runs with a null view, and getNextStartedActivity takes intents in the
		// order they were started, so each assertion sees only the intent of the call just before
		// it.
		activity.questionDetail(null);
		// In the backend data answer 201 belongs to question 105 and its author has user id 3.
		assertEquals("105", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
		activity.userDetail(null);
		Intent user = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("3", user.getStringExtra("id"));
		activity.answerComment(null);
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnswerCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("201", comments.getStringExtra("id"));
		activity.share(null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share screen gets the author's name under answer_username.
		assertEquals("林小满", share.getStringExtra("answer_username"));
	}

	@Test
	public void votingCountsOnceOnTheServerAndTellsTheAuthor() throws Exception {
		logIn(newUser());
		String author = session("周末读书人");
		int unread = unread(author);
		AnswerDetailActivity activity = open("202");
		// The label reads "N人投票"; stripping the suffix leaves the count, so "7人投票" gives 7 and the
		// pressed label must then read "8人投票".
		int votes = Integer.parseInt(text(activity, R.id.textview_answer_vote).replace("人投票", ""));
		activity.vote(null);
		waitUntil(() -> text(activity, R.id.textview_answer_vote_pressed).equals((votes + 1) + "人投票"));
		// A vote swaps the two layouts: the pressed one shows and the plain one hides, and the
		// app's isVoteAnswer flag is set.
		assertTrue(shown(activity, R.id.layout_vote_pressed) && !shown(activity, R.id.layout_vote));
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).isVoteAnswer());

		// Reopening loads from the backend again, so the raised count and the pressed layout show
		// the vote was stored; the author's unread count must rise by one.
		AnswerDetailActivity again = open("202");
		assertEquals((votes + 1) + "人投票", text(again, R.id.textview_answer_vote));
		assertTrue(shown(again, R.id.layout_vote_pressed));
		assertEquals(unread + 1, unread(author));
	}

	@Test
	public void aRefusedVoteIsNotShownAsCast() throws Exception {
		((MyApp) RuntimeEnvironment.getApplication()).setLoginId("0");
		open("201").vote(null);
		waitForToast("系统异常");
		AnswerDetailActivity again = open("201");
		assertTrue(shown(again, R.id.layout_vote) && !shown(again, R.id.layout_vote_pressed));
	}

	@Test
	public void favouriteAndUnfavourite() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLoginId("0");
		// Logged out, watch starts the login screen with "answer_detail" as its source instead of
		// favouriting.
		AnswerDetailActivity loggedOut = open("203");
		loggedOut.watch(null);
		Intent login = shadowOf(loggedOut).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("answer_detail", login.getStringExtra("source"));

		logIn(newUser());
		AnswerDetailActivity activity = open("203");
		// The plain and pressed favourite icons swap like the vote layouts, and each step is
		// checked again on a freshly opened screen to see the stored state.
		assertTrue(shown(activity, R.id.imageview_btn_favorite));
		activity.watch(null);
		waitForToast("收藏成功");
		assertTrue(shown(activity, R.id.imageview_btn_favorite_pressed) && !shown(activity, R.id.imageview_btn_favorite));
		assertTrue(shown(open("203"), R.id.imageview_btn_favorite_pressed));

		// The test waits on the icon coming back rather than a toast, then expects the app's
		// isCancelFollowAnswer flag to be set.
		activity.cancel_watch(null);
		waitUntil(() -> shown(activity, R.id.imageview_btn_favorite));
		assertTrue(app.isCancelFollowAnswer());
		assertTrue(shown(open("203"), R.id.imageview_btn_favorite));
	}
}
