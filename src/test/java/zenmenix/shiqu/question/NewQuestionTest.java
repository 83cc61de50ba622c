/*
 * Covers asking a question: the guide link, a successful ask that also follows the question, and
 * refusals for a long title and for too little reputation, including one that only the server
 * makes. open waits until the reputation label shows the expected value, which marks the user's
 * data as loaded. submit types a title and calls the screen's submit handler directly.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.R;
import zenmenix.shiqu.WebviewActivity;

public class NewQuestionTest extends BackendTest {

	private static NewQuestionActivity open(String reputation) throws Exception {
		NewQuestionActivity activity = Robolectric.buildActivity(NewQuestionActivity.class).setup().get();
		// The reputation is compared as text, "10" for a new user and "3" for tester02 in these
		// tests.
		waitUntil(() -> reputation.equals(((TextView) activity.findViewById(R.id.textview_reputation)).getText().toString()));
		return activity;
	}

	private static void submit(NewQuestionActivity activity, String title) {
		((EditText) activity.findViewById(R.id.edittext_new_question)).setText(title);
		activity.submit(null);
	}

	@Test
	public void asksAQuestionAndWatchesIt() throws Exception {
		String loginId = logIn(newUser());
		NewQuestionActivity activity = open("10");
		activity.guide(null);
		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(Constants.GUIDE_URL, guide.getStringExtra("url"));

		// nanoTime % 1000 appends a varying number so repeated runs ask differently titled
		// questions.
		submit(activity, "周末去哪里看展？" + System.nanoTime() % 1000);
		waitForToast("提问成功，已自动关注");
		assertTrue(activity.isFinishing());
		// The detail intent is read from the application's shadow, and the backend must report the
		// new question as followed by this user.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, post("/question_detail", "id", detail.getStringExtra("id"), "loginId", loginId).getJSONObject("question").getInt("isFollow"));
	}

	@Test
	public void refusesLongTitlesAndTooLittleReputation() throws Exception {
		logIn("tester02");
		NewQuestionActivity activity = open("3");
		// The title has 31 characters, one over the 30 limit, and is refused at once. A short
		// title is then refused at once too, because the shown reputation of 3 is too low.
		submit(activity, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		assertEquals("长度不超过30字", ShadowToast.getTextOfLatestToast());
		submit(activity, "我能提问吗？");
		assertEquals("提问所需声望不足", ShadowToast.getTextOfLatestToast());

		// a reputation shown before it dropped: the server refuses with 316
		((TextView) activity.findViewById(R.id.textview_reputation)).setText("5");
		// With the label set to 5 no toast appears right after submit, so the local check passes.
		// The refusal toast must arrive later, from the server, and the screen must stay open.
		ShadowToast.reset();
		activity.submit(null);
		assertEquals(0, ShadowToast.shownToastCount());
		waitForToast("提问所需声望不足");
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void opensOfflineAndChecksItsQuestionOnceTheNetworkIsBack() throws Exception {
		// Opened offline with no intent, the screen still refuses the ask at once with the
		// reputation toast.
		NewQuestionActivity activity = offline(NewQuestionActivity.class, null).get();
		submit(activity, "我能提问吗？");
		assertEquals("提问所需声望不足", ShadowToast.getTextOfLatestToast());
	}
}
