package zenmenix.shiqu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import zenmenix.shiqu.goods.Goods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

	// Items asked for per page; a shorter page is the last one
	public static final int COUNT_PER_PAGE = 10;

	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.toString().trim().length() == 0;
	}

	/**
	 * Gives a list inside a scroll view the height of all its rows and dividers. Rows are measured
	 * at the list's width (the screen's before the list is first laid out), so wrapped text counts.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width - listView.getPaddingLeft() - listView.getPaddingRight(), View.MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	// The text of an answer's HTML, without tags or pictures
	public static String getPlainContent(String html) {
		return Html.fromHtml(html.replaceAll("<img[^>]*>", "")).toString().trim();
	}

	// 4-16 letters, digits or Chinese characters
	public static boolean validateUsername(String username) {
		return username.matches("[a-zA-Z0-9\\u4e00-\\u9fa5]{4,16}");
	}

	// 6-16 characters, no special characters such as @ * $
	public static boolean validatePassword(String password) {
		return password.matches("[a-zA-Z0-9_.\\-]{6,16}");
	}

	public static boolean validateEmail(String email) {
		return email.matches("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+");
	}

	public static List<Goods> convertJSONtoGoods(JSONArray array) throws JSONException {
		List<Goods> goodsList = new ArrayList<Goods>();
		for (int i = 0; i < array.length(); i++) {
			goodsList.add(new Goods(array.getJSONObject(i)));
		}
		return goodsList;
	}

	// The newest word is last in the list and shown first
	public static String convertSearchHistoryWord(List<String> words, int position) {
		if (position < 0 || position >= words.size()) {
			return "";
		}
		return words.get(words.size() - 1 - position);
	}
}
