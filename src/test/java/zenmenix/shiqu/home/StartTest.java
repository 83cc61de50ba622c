/*
 * Starts the home screen against the backend, prints what it shows, and checks today's question
 * and the paging of editor picks. It also checks that a screen started offline loads itself when
 * resumed online. Under native graphics, where long answers wrap, it checks that all three answer
 * rows still fit inside the answer list.
 */
package zenmenix.shiqu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.R;

/**
 * Starts the launcher activity and prints what the home screen shows (the README's start).
 */
public class StartTest extends BackendTest {

	@Test
	public void homeShowsTodaysQuestionAndPagesEditorPicks() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView title = (TextView) home.findViewById(R.id.textview_today_question_title);
		ListView answers = (ListView) home.findViewById(R.id.today_question_answer_list_view);
		ListView picks = (ListView) home.findViewById(R.id.editor_recommend_list_view);
		// The answers and the picks come from separate loads, so the test waits for both before
		// reading either.
		waitUntil(() -> picks.getAdapter().getCount() > 0 && answers.getAdapter().getCount() > 0);

		System.out.println("今日问题: " + title.getText());
		System.out.println("答案: " + answers.getAdapter().getCount() + ", 编辑推荐: " + picks.getAdapter().getCount());
		System.out.println("明日预告: " + ((TextView) home.findViewById(R.id.textview_tomorrow_question_title)).getText());
		assertEquals("什么样的照片能打动人？", title.getText().toString());
		// The first page of editor picks holds 10 rows.
		assertEquals(10, picks.getAdapter().getCount());

		// a pull-up, as the list's gesture hands it on
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) home.findViewById(R.id.pull_to_refresh_listview_shiqu);
		// A drag cannot be driven here, so the listener the scroll view keeps in its private field
		// mOnRefreshListener2 is fetched by reflection and its pull-up callback is called as the
		// view would call it.
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ScrollView>>getField(scroll, "mOnRefreshListener2").onPullUpToRefresh(scroll);
		// More than 10 rows shows that the second page was appended to the first, not swapped in
		// for it.
		waitUntil(() -> picks.getAdapter().getCount() > 10);
	}

	@Test
	public void homeStartedOfflineSetsItselfUpWhenResumedOnline() throws Exception {
		// The screen is set up while the backend cannot be reached, so its lists may not even have
		// an adapter yet.
		ActivityController<HomeActivity> controller = offline(HomeActivity.class, null);
		controller.pause().resume();
		waitUntil(() -> {
			ListView picks = (ListView) controller.get().findViewById(R.id.editor_recommend_list_view);
			// The adapter is checked for null before counting because an offline start may have
			// left it unset until the resume loads it.
			return picks.getAdapter() != null && picks.getAdapter().getCount() > 0;
		});
		assertEquals("什么样的照片能打动人？", ((TextView) controller.get().findViewById(R.id.textview_today_question_title)).getText().toString());
	}

	/** Native graphics measure text, so long answers wrap; the list still ends below its last row. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void todaysAnswersShowInFullWhenTheyWrap() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView answers = (ListView) home.findViewById(R.id.today_question_answer_list_view);
		// Three children, not just three adapter rows, means every answer row was actually laid
		// out.
		waitUntil(() -> answers.getAdapter().getCount() == 3 && answers.getChildCount() > 0);
		assertEquals(3, answers.getChildCount());
		// The last row's bottom edge must not pass the list's height, so wrapped rows are not cut
		// off.
		assertTrue(answers.getChildAt(2).getBottom() <= answers.getHeight());
	}
}
