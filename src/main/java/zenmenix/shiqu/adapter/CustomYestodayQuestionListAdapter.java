/*
 * Binds four parallel string lists to rows of a question list, one row per position. The row count
 * comes from picList, and each row reads the same index from every list, so the other three lists
 * must be at least as long. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag. Each time a row is bound, it starts an image download into that row's ImageView and sets
 * three text fields.
 */
package zenmenix.shiqu.adapter;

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

public class CustomYestodayQuestionListAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	/**
	 * Indexed by the same position as picList in getView; a shorter list throws
	 * IndexOutOfBoundsException when that row is bound.
	 */
	public List<String> picList;
	public List<String> titleList;
	public List<String> answerCountList;
	public List<String> recommendCountList;
	
	/**
	 * Caches the four child views of one row so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView imageview_question_pic;
		TextView textview_question_title;
		TextView textview_question_answer_count;
		TextView textview_question_recommend_count;
	}
	
	public CustomYestodayQuestionListAdapter(Context context, List<String> picList, List<String> titleList, List<String> answerCountList, List<String> recommendCountList) {
		this.context = context;
		this.picList = picList;
		this.titleList = titleList;
		this.answerCountList = answerCountList;
		this.recommendCountList = recommendCountList;
		// The inflater is fetched once here and reused for every new row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Only picList decides the number of rows.
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when the list has no recycled view to hand back; otherwise the
		// holder stored in its tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_item_yestoday_question, null);
			
			holder.imageview_question_pic = (ImageView)convertView.findViewById(R.id.imageview_question_pic);
			holder.textview_question_title = (TextView)convertView.findViewById(R.id.textview_question_title);
			holder.textview_question_answer_count = (TextView)convertView.findViewById(R.id.textview_question_answer_count);
			holder.textview_question_recommend_count = (TextView)convertView.findViewById(R.id.textview_question_recommend_count);
			
			// The holder is saved in the tag, and the else branch below reads it back on reuse.
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// A new DownloadImageTask is started on every bind, including for recycled rows, targeting
		// the holder's ImageView.
		new DownloadImageTask(holder.imageview_question_pic).execute(picList.get(position));
		holder.textview_question_title.setText(titleList.get(position));
		holder.textview_question_answer_count.setText(answerCountList.get(position));
		holder.textview_question_recommend_count.setText(recommendCountList.get(position));
		return convertView;
	}
}
