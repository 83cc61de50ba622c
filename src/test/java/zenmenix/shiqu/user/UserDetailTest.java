/*
 * Tests the user detail screen opened with a user id: following and unfollowing, listing another
 * user's published answers in pages, and reloading that list after a vote. The static open only
 * builds the activity, so every test polls the views for what it needs. Answers are created on the
 * backend through ProfileTest.account and ProfileTest.questions before the screen opens. The
 * voteAnswer flag on MyApp is set before a resume to make the list load again.
 */
package zenmenix.shiqu.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.adapter.CustomMyAnswerListAdapter;
import zenmenix.shiqu.profile.ProfileTest;

public class UserDetailTest extends BackendTest {

	/**
	 * Unlike the question test's open, this one waits for no data, so each caller polls the views
	 * itself.
	 */
	private static UserDetailActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("id", id);
		return Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
	}

	@Test
	public void followsAndUnfollowsALevelOneUser() throws Exception {
		String loginId = logIn(newUser());
		// User 3 is a fixed backend account. The test acts only once both the username and the
		// follow button are showing.
		UserDetailActivity activity = open("3");
		waitUntil(() -> ((TextView) activity.findViewById(R.id.textview_username)).getText().toString().equals("林小满")
				&& shown(activity, R.id.layout_watch));
		activity.watch(null);
		waitUntil(() -> shown(activity, R.id.layout_watched) && !shown(activity, R.id.layout_watch));
		// kolCount from /my_follow goes to 1 after watch and back to 0 after cancel_watch for this
		// fresh account.
		assertEquals(1, post("/my_follow", "loginId", loginId).getInt("kolCount"));
		activity.cancel_watch(null);
		waitUntil(() -> shown(activity, R.id.layout_watch) && !shown(activity, R.id.layout_watched));
		assertEquals(0, post("/my_follow", "loginId", loginId).getInt("kolCount"));
		// Unfollowing must also leave the app's isCancelFollowUser flag set.
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).isCancelFollowUser());
	}

	@Test
	public void loadsTheAnswersOnceAndReloadsThemAfterAVote() throws Exception {
		logIn(newUser());
		JSONObject author = ProfileTest.account();
		// One published answer, with draft 0, from another account gives the list exactly one row.
		post("/new_answer", "loginId", author.getString("loginId"), "qid", ProfileTest.questions(1).get(0), "content", "<p>答案</p>", "draft", "0");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// a vote elsewhere left the flag: the first load is all the screen needs
		app.setVoteAnswer(true);
		Intent intent = new Intent(app, UserDetailActivity.class).putExtra("id", author.getJSONObject("user").getString("id"));
		ActivityController<UserDetailActivity> controller = Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.user_answer_list_view);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		// After settle the count must still be 1, so the first load did not add the answers twice.
		settle();
		assertEquals(1, list.getAdapter().getCount());

		// back from voting on an answer: the list empties and lays out before the reload comes
		app.setVoteAnswer(true);
		// layoutChildren is protected, hence the ReflectionHelpers call. The layout pass on the
		// emptied list must not fail, and the wait then expects the single row back, not two.
		controller.pause().resume();
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void showsAnotherUsersPublishedAnswersPagedAtTheBottom() throws Exception {
		logIn(newUser());
		JSONObject author = ProfileTest.account();
		String authorLogin = author.getString("loginId");
		List<String> qids = ProfileTest.questions(12);
		// Twelve answers with the one at index 5 saved as a draft leave 11 published: 10 on the
		// first page and 1 more after loadMoreUserAnswer.
		for (int i = 0; i < 12; i++)
			post("/new_answer", "loginId", authorLogin, "qid", qids.get(i), "content", "<p>答案" + i + "</p>", "draft", i == 5 ? "1" : "0");

		UserDetailActivity activity = open(author.getJSONObject("user").getString("id"));
		ListView list = (ListView) activity.findViewById(R.id.user_answer_list_view);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// Neither follow layout is visible for this author, unlike the level-one user above.
		assertFalse(shown(activity, R.id.layout_watch) || shown(activity, R.id.layout_watched));
		// what reaching the bottom of the page calls
		activity.loadMoreUserAnswer();
		waitUntil(() -> list.getAdapter().getCount() == 11);
		// voteList must not contain the draft marker text, a further check that the saved draft
		// did not arrive with the second page.
		assertFalse(((CustomMyAnswerListAdapter) list.getAdapter()).voteList.contains("草稿"));
	}
}
