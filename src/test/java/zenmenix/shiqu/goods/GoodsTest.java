/*
 * Drives the store, the goods of a question, my goods, buying and delivery details against the
 * backend. Activities are built with extras given as key and value pairs. Rows are built fresh
 * from each adapter and clicked, and the intents they start are taken from the application. Most
 * tests log in a new user first, so votes, follows, purchases and reputation start from nothing;
 * the backend data supplies the goods ids, sellers and prices checked here.
 */
package zenmenix.shiqu.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.WebviewActivity;
import zenmenix.shiqu.question.QuestionDetailActivity;
import zenmenix.shiqu.user.UserDetailActivity;

public class GoodsTest extends BackendTest {

	/**
	 * Extras come in key, value pairs; an odd count runs past the array end.
	 */
	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * This list has no header, so its adapter needs no unwrapping.
	 */
	private static Adapter goods(Activity a) {
		return ((ListView) a.findViewById(R.id.goods_list_view)).getAdapter();
	}

	/** The row of the goods with this name, as the adapter builds it. */
	private static View row(Activity a, String name) throws Exception {
		// Waits for the first rows before searching.
		waitUntil(() -> goods(a).getCount() > 0);
		for (int i = 0; i < goods(a).getCount(); i++) {
			// A null convertView makes the adapter inflate a new row bound to its current data and
			// listeners.
			View v = goods(a).getView(i, null, (ListView) a.findViewById(R.id.goods_list_view));
			if (name.equals(text(v, R.id.textview_goods_name)))
				return v;
		}
		// The missing name becomes the failure message.
		throw new AssertionError(name);
	}

	/**
	 * Takes the next started intent and removes it, so each call sees a new one.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void storeLoadsPageByPageAndOpensTheItemLink() throws Exception {
		GoodsStoreActivity store = open(GoodsStoreActivity.class);
		ListView list = (ListView) store.findViewById(R.id.goods_list_view);
		// A page holds 10 goods; the child check waits for layout as well.
		waitUntil(() -> goods(store).getCount() == 10 && list.getChildCount() > 0);
		// the list inside the scroll view is laid out tall enough for every row
		assertEquals(10, list.getChildCount());
		// The tenth row ends inside the list, so nothing was cut off.
		assertTrue(list.getChildAt(9).getBottom() <= list.getHeight());
		// The second page adds one more item, giving 11.
		store.loadMoreGoods();
		waitUntil(() -> goods(store).getCount() == 11);

		// Position 0 is the first item, since this list has no header.
		list.performItemClick(null, 0, 0);
		Intent web = started();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Constants.SERVER + "/item/401", web.getStringExtra("url"));

		// an outside-link item is bought through its link
		GoodsQuestionActivity question = open(GoodsQuestionActivity.class, "qid", "105");
		row(question, "便携三脚架").findViewById(R.id.layout_buy).performClick();
		// The third-party item opens its link in the web view, as the store item did.
		assertEquals(Constants.SERVER + "/item/403", started().getStringExtra("url"));
	}

	@Test
	public void goodsOfAQuestionShowItsTitleAndOpenIt() throws Exception {
		GoodsQuestionActivity a = open(GoodsQuestionActivity.class, "qid", "105");
		waitUntil(() -> goods(a).getCount() == 2);
		assertEquals("什么样的照片能打动人？", ((TextView) a.findViewById(R.id.textview_question_title)).getText().toString());
		// A null view stands for the title tap.
		a.questionDetail(null);
		Intent i = started();
		assertEquals(QuestionDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("105", i.getStringExtra("id"));

		// the seller's page
		row(a, "胶片相机明信片").findViewById(R.id.textview_user_username).performClick();
		Intent seller = started();
		assertEquals(UserDetailActivity.class.getName(), seller.getComponent().getClassName());
		// The row's user name opens that seller with id 3.
		assertEquals("3", seller.getStringExtra("id"));
	}

	@Test
	public void buysWithReputationUntilItRunsShort() throws Exception {
		// A new user starts with the reputation the backend gives, which covers one 10-point item.
		logIn(newUser());
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		GoodsStoreActivity store = open(GoodsStoreActivity.class);
		row(store, "手写读书卡片").findViewById(R.id.layout_price).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("以10点声望购买此产品？", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent buy = started();
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("407", buy.getStringExtra("gid"));
		assertEquals("阿杰爱做饭", buy.getStringExtra("user"));
		// The row built again shows the bought marker, so the adapter data changed.
		assertTrue(shown(row(store, "手写读书卡片"), R.id.layout_bought));

		// the price came off the reputation: 10 left nothing for the next 10-point item
		row(store, "木柄汤勺").findViewById(R.id.layout_price).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("购买所需声望不足");
	}

	// An empty form is refused; filled in full, it is sent
	private static void fillInAndSubmit(BuyActivity details) throws Exception {
		// The first submit has every field empty.
		details.submit(null);
		waitForToast("请完整填写收货信息");
		((EditText) details.findViewById(R.id.edittext_receiver)).setText("王小二");
		((EditText) details.findViewById(R.id.edittext_phone)).setText("13800000000");
		((EditText) details.findViewById(R.id.edittext_address)).setText("杭州西湖区一号");
		details.submit(null);
		// Only after the success toast is the screen checked as finishing.
		waitForToast("提交成功");
	}

	@Test
	public void deliveryDetailsAreFilledInFullThenShown() throws Exception {
		// The purchase is made straight on the backend, so the form has a bought item to describe.
		post("/buy_goods_q", "loginId", logIn(newUser()), "gid", "407");
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("gid", "407").putExtra("user", "阿杰爱做饭");
		BuyActivity details = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
		fillInAndSubmit(details);
		assertTrue(details.isFinishing());

		// The bought marker of that item opens its buyer's details.
		row(open(GoodsStoreActivity.class), "手写读书卡片").findViewById(R.id.layout_bought).performClick();
		Intent shownBuyer = started();
		assertEquals(BuyerActivity.class.getName(), shownBuyer.getComponent().getClassName());
		BuyerActivity buyer = Robolectric.buildActivity(BuyerActivity.class, shownBuyer).setup().get();
		// The details arrive after a load, so the test waits for the receiver.
		waitUntil(() -> "王小二".equals(text(buyer, R.id.textview_receiver)));
		assertEquals("13800000000", text(buyer, R.id.textview_phone));
		assertEquals("杭州西湖区一号", text(buyer, R.id.textview_address));
	}

	@Test
	public void deliveryDetailsOpenedOfflineAreSentOnceTheNetworkIsBack() throws Exception {
		post("/buy_goods_q", "loginId", logIn(newUser()), "gid", "407");
		// The screen is set up with no network; by the time the form is submitted the network is
		// back, and the submit must still reach the server.
		BuyActivity details = offline(BuyActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("gid", "407")).get();
		fillInAndSubmit(details);
	}

	@Test
	public void aFailedPullUpOfMyGoodsStopsItsSpinnerAndIsAskedForAgain() throws Exception {
		String name = newUser();
		String loginId = logIn(name);
		// Following ids 401 to 411 gives 11 goods: a full page of 10 and one more.
		for (int gid = 401; gid <= 411; gid++)
			post("/follow_goods_q", "loginId", loginId, "gid", String.valueOf(gid));
		MyGoodsActivity mine = open(MyGoodsActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) mine.findViewById(R.id.pull_to_refresh_listview);
		waitUntil(() -> rows(mine).getCount() == 10);
		// the session ended on the server: the second page is refused
		post("/logout", "loginId", loginId);
		// Puts the list in the refreshing state that a pull-up would leave.
		pull.setRefreshing(false);
		mine.loadMoreMyGoods();
		waitForToast("用户未登录");
		// The refused page must end the refreshing state.
		assertFalse(pull.isRefreshing());
		// logged in again, the next pull-up asks for that page once more
		logIn(name);
		// The page counter did not move on, so the same page is asked for and brings the eleventh
		// row.
		mine.loadMoreMyGoods();
		waitUntil(() -> rows(mine).getCount() == 11);
	}

	@Test
	public void votesCountOnceForBothKindsOfGoods() throws Exception {
		logIn(newUser());
		// One goods of each kind under the same question.
		for (String name : new String[] { "胶片相机明信片", "便携三脚架" }) {
			GoodsQuestionActivity a = open(GoodsQuestionActivity.class, "qid", "105");
			View v = row(a, name);
			int before = Integer.parseInt(text(v, R.id.textview_vote));
			assertTrue(shown(v, R.id.layout_vote));
			v.findViewById(R.id.layout_vote).performClick();
			// The clicked view shows the new count at once.
			assertEquals(String.valueOf(before + 1), text(v, R.id.textview_vote_pressed));
			// A row rebuilt from the adapter agrees, so the adapter data was changed too.
			assertEquals(String.valueOf(before + 1), text(row(a, name), R.id.textview_vote_pressed));
			// A new screen loads from the server, so the vote was stored there.
			View after = row(open(GoodsQuestionActivity.class, "qid", "105"), name);
			assertTrue(shown(after, R.id.layout_vote_pressed) && !shown(after, R.id.layout_vote));
			assertEquals(String.valueOf(before + 1), text(after, R.id.textview_vote_pressed));
		}
	}

	@Test
	public void followedGoodsAreMineUntilUnfollowed() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		GoodsQuestionActivity a = open(GoodsQuestionActivity.class, "qid", "105");
		row(a, "胶片相机明信片").findViewById(R.id.layout_add).performClick();
		// With no one logged in, adding a goods sends the user to log in.
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

		logIn(newUser());
		MyGoodsActivity none = open(MyGoodsActivity.class);
		// An empty list shows the no-goods text.
		waitUntil(() -> app.getString(R.string.no_my_goods).equals(((TextView) none.findViewById(R.id.no_my_goods)).getText().toString()));

		GoodsQuestionActivity q = open(GoodsQuestionActivity.class, "qid", "105");
		View v = row(q, "胶片相机明信片");
		v.findViewById(R.id.layout_add).performClick();
		// Both views show the added state before the server's toast arrives.
		assertTrue(shown(v, R.id.layout_added) && shown(row(q, "胶片相机明信片"), R.id.layout_added));
		waitForToast("加入成功");

		MyGoodsActivity mine = open(MyGoodsActivity.class);
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// The pull-to-refresh list carries a header, so the real adapter is unwrapped.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitUntil(() -> rows.getCount() == 1);
		assertEquals("胶片相机明信片", text(rows.getView(0, null, list), R.id.textview_goods_name));
		// With the header at position 0, position 1 is the first goods.
		list.performItemClick(null, 1, 0);
		Intent i = started();
		assertEquals(GoodsQuestionActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("105", i.getStringExtra("qid"));

		View again = row(open(GoodsQuestionActivity.class, "qid", "105"), "胶片相机明信片");
		assertTrue(shown(again, R.id.layout_added));
		// Tapping the added marker unfollows, and the add button comes back.
		again.findViewById(R.id.layout_added).performClick();
		assertTrue(shown(again, R.id.layout_add));
		MyGoodsActivity after = open(MyGoodsActivity.class);
		// The unfollowed goods is gone, so my goods is empty again.
		waitUntil(() -> app.getString(R.string.no_my_goods).equals(((TextView) after.findViewById(R.id.no_my_goods)).getText().toString()));
	}
}
