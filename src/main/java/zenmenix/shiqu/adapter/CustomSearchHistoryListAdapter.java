/*
 * Shows up to three search history words in a list, each with a delete image. Row text comes from
 * Utils.convertSearchHistoryWord for the row's position. A delete click removes that word from
 * wordList and saves the list through MyApp.setSearchHistory. It then refreshes the rows and
 * resizes the given ListView.
 */
package zenmenix.shiqu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;

import java.util.List;

public class CustomSearchHistoryListAdapter extends BaseAdapter {
	
	public List<String> wordList;
	public LayoutInflater inflater;
	public Context context;
	public ListView listView;
	
	public CustomSearchHistoryListAdapter(Context context, List<String> wordList, ListView listView) {
		super();
		this.wordList = wordList;
		this.listView = listView;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// 最多显示3条搜索历史
		if (wordList.size()<=3) {
			// Rows are capped at three: a list of five words shows three rows, a list of two shows
			// two.
			return wordList.size();
		} else {
			return 3;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_search_history, null);
			viewHolder = new ViewHolder();
			viewHolder.textview_search_word = (TextView)convertView.findViewById(R.id.textview_search_word);
			viewHolder.imageview_delete_search_word = (ImageView)convertView.findViewById(R.id.imageview_delete_search_word);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// 搜索历史WORD
		viewHolder.textview_search_word.setText(Utils.convertSearchHistoryWord(wordList, position));
		
		// 删除搜索历史WORD
		viewHolder.imageview_delete_search_word.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String word = Utils.convertSearchHistoryWord(wordList, position);
				// An empty word is neither removed nor saved, but the list is still refreshed
				// below.
				if (!word.equals("")) {
					// List.remove(Object) removes only the first equal entry, so a word stored
					// twice leaves one copy.
					wordList.remove(word);
					// 更新searchHistoryList到缓存
					MyApp appState = ((MyApp)context.getApplicationContext());
					appState.setSearchHistory(wordList);
				}
				// 设置更新listview height
				listView.setBackground(context.getResources().getDrawable(R.drawable.bottom_border));
				// The adapter is notified before the resize call, so getCount already reflects the
				// removal when the ListView is resized.
				notifyDataSetChanged();
				Utils.setListViewHeightBasedOnChildren(listView);
			}
		});

		return convertView;
	}
	
	public static class ViewHolder {
		TextView textview_search_word;
		ImageView imageview_delete_search_word;
	}
}
