package zenmenix.shiqu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zenmenix.shiqu.R;

import java.util.List;

/**
 * Display-only adapter for favourite answers, built from three parallel lists. userList and
 * summaryList must hold at least as many entries as titleList. It sets no listeners, so a recycled
 * row only needs new text.
 */
public class CustomMyFavoriteAnswerListAdapter extends BaseAdapter {
	
	public List<String> titleList;
	public List<String> userList;
	public List<String> summaryList;
	
	public LayoutInflater inflater;
	public Context context;
	
	public CustomMyFavoriteAnswerListAdapter(Context context, List<String> titleList, List<String> userList, List<String> summaryList) {
		this.context = context;
		this.titleList = titleList;
		this.userList = userList;
		this.summaryList = summaryList;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
     * The number of items in the list is the number of titles.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        // titleList must not be null here. Unlike getCount in the answer adapter, this one has no
        // null check.
        return this.titleList.size();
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
            convertView = this.inflater.inflate(R.layout.listview_item_my_favorite_answer, null);
            holder.textview_question_title = (TextView)convertView.findViewById(R.id.textview_question_title);
            holder.textview_answer_user_username = (TextView)convertView.findViewById(R.id.textview_answer_user_username);
            holder.textview_answer_summary = (TextView)convertView.findViewById(R.id.textview_answer_summary);
            convertView.setTag(holder);
        } else {
        	// Get the ViewHolder back to get fast access to the views
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the view information
        holder.textview_question_title.setText(this.titleList.get(position));
        // The name text keeps the TextView's default color; no level is applied.
        holder.textview_answer_user_username.setText(this.userList.get(position));
        holder.textview_answer_summary.setText(this.summaryList.get(position));
        
		return convertView;
    }
    
    /**
     * When we have a View in memory that we can reuse, we can store some of
     * the finding of the Views inside this holder class, and avoid some
     * 'find' calls.
     */
    public static class ViewHolder {
    	TextView textview_question_title;
    	TextView textview_answer_user_username;
    	TextView textview_answer_summary;
    }
}
