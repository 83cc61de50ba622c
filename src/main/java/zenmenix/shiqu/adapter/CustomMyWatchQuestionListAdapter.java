/*
 * Binds a list of watched questions to list rows, each showing a picture, a title, an answer count
 * and a recommend count. Each value is read from its own list at the row's position. The four
 * lists are parallel and are kept by reference, so picList sets the row count and every other list
 * must be at least as long. getView reuses a row view when the list passes one in, finding its
 * child views once and keeping them in a ViewHolder tag.
 */
package zenmenix.shiqu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.R;
import zenmenix.shiqu.task.DownloadImageTask;

import java.util.List;

// 我关注的问题
public class CustomMyWatchQuestionListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	/**
	 * Its size sets the row count; the other three lists are read at the same position.
	 */
	public List<String> picList;
	public List<String> titleList;
	public List<String> answerCountList;
	public List<String> recommendCountList;
	public Context context;
	
	public CustomMyWatchQuestionListAdapter(Context context,List<String> picList,
			List<String> titleList,	List<String> answerCountList, List<String> recommendCountList) {
		super();
		this.context = context;
		this.picList = picList;
		this.titleList = titleList;
		this.answerCountList = answerCountList;
		this.recommendCountList = recommendCountList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object, so code that needs a row's data must read the lists by
		// position.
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
			convertView = inflater.inflate(R.layout.listview_item_my_watch_question, null);
			viewHolder = new ViewHolder();
			viewHolder.imageview_question_pic = (ImageView)convertView.findViewById(R.id.imageview_question_pic);
			viewHolder.textview_question_title = (TextView)convertView.findViewById(R.id.textview_question_title);
			viewHolder.textview_question_answer_count = (TextView)convertView.findViewById(R.id.textview_question_answer_count);
			viewHolder.textview_question_recommend_count = (TextView)convertView.findViewById(R.id.textview_question_recommend_count);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Runs on every bind, reused views included, so a recycled image view gets a new
		// DownloadImageTask for the picture string of its new position.
		new DownloadImageTask(viewHolder.imageview_question_pic).execute(picList.get(position));
		viewHolder.textview_question_title.setText(titleList.get(position));
		viewHolder.textview_question_answer_count.setText(answerCountList.get(position));
		viewHolder.textview_question_recommend_count.setText(recommendCountList.get(position));
		
		return convertView;
	}
	
	public static class ViewHolder {
		ImageView imageview_question_pic;
		TextView textview_question_title;
		TextView textview_question_answer_count;
		TextView textview_question_recommend_count;
	}
}
