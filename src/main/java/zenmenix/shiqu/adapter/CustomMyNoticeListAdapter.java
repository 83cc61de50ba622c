package zenmenix.shiqu.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.R;
import zenmenix.shiqu.question.QuestionDetailActivity;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.task.DownloadImageTask;
import zenmenix.shiqu.user.UserDetailActivity;

import java.util.List;

/**
 * Adapter for notice rows, counted by contentList. The other seven lists are read at the same
 * position and must be at least as long.
 */
public class CustomMyNoticeListAdapter extends BaseAdapter {
	
	public List<String> contentList;
	public List<String> userNameList;
	public List<String> userPicList;
	public List<String> addtimeList;
	public List<String> questionPicList;
	
	public List<String> questionIdList;
	public List<String> userIdList;
	
	public List<Integer> userLevelList;
	
	public LayoutInflater inflater;
	public Context context;
	
	public CustomMyNoticeListAdapter(Context context, List<String> userIdList, List<String> userPicList, List<String> userNameList,
			List<Integer> userLevelList, List<String> contentList, List<String> addtimeList,
			List<String> questionIdList, List<String> questionPicList) {
		this.context = context;
		this.userIdList = userIdList;
		this.userPicList = userPicList;
		this.userNameList = userNameList;
		this.userLevelList = userLevelList;
		this.contentList = contentList;
		this.addtimeList = addtimeList;
		this.questionIdList = questionIdList;
		this.questionPicList = questionPicList;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
     * The number of items in the list is the number of notice contents.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return this.contentList.size();
    }
    
    /**
     * No item object is provided for a row.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every row has the id 0.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
        	// This a new view we inflate the new layout
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.listview_item_my_notice, null);
            holder.imageview_user_headpic = (ImageView)convertView.findViewById(R.id.imageview_user_headpic);
            holder.textview_content = (TextView)convertView.findViewById(R.id.textview_content);
            holder.imageview_question_pic = (ImageView)convertView.findViewById(R.id.imageview_question_pic);
            convertView.setTag(holder);
        } else {
        	// Get the ViewHolder back to get fast access to the views
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the view information
        new DownloadImageRoundCornerTask(holder.imageview_user_headpic).execute(this.userPicList.get(position));
        // Tapping the head picture opens that user's details, passing the id string under "id".
        holder.imageview_user_headpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
        // For level 1, name "A", content "B" and time "C", this builds <font
        // color=#4498DC>A</font>&nbsp;&nbsp;B&nbsp;&nbsp;&nbsp;&nbsp;C. Other levels use #333333.
        String content = "";
        if (this.userLevelList.get(position).intValue() == 1) {
        	content += "<font color=" + "#4498DC" + ">" + this.userNameList.get(position) + "</font>";
		} else {
			content += "<font color=" + "#333333" + ">" + this.userNameList.get(position) + "</font>";
		}
        // HTML collapses plain spaces, so &nbsp; keeps two-space and four-space gaps between the
        // parts. The list values are inserted as they are, so any markup they contain is rendered.
        content += "&nbsp;&nbsp;" + this.contentList.get(position) + "&nbsp;&nbsp;&nbsp;&nbsp;" + this.addtimeList.get(position);
        holder.textview_content.setText(Html.fromHtml(content));
        // The question picture uses DownloadImageTask, not the round-corner task used for the head
        // picture.
        new DownloadImageTask(holder.imageview_question_pic).execute(this.questionPicList.get(position));
        holder.imageview_question_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, QuestionDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The question id is sent as a string under "id", the same key that the user
				// detail intent uses.
				intent.putExtra("id", questionIdList.get(position));
				context.startActivity(intent);
			}
		});
        
		return convertView;
    }
    
    /**
     * When we have a View in memory that we can reuse, we can store some of
     * the finding of the Views inside this holder class, and avoid some
     * 'find' calls.
     */
    public static class ViewHolder {
    	ImageView imageview_user_headpic;
    	TextView textview_content;
    	ImageView imageview_question_pic;
    }
}
