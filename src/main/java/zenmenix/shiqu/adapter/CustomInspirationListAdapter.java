/*
 * Binds parallel lists of inspiration answers into list rows, where one index across every list
 * describes one row: title, content, author avatar and name, time, vote count and whether the
 * logged-in user has voted. getView fills a row through its ViewHolder, starts an avatar download
 * and wires clicks that open the author's detail screen. Pressing the vote layout posts a vote on
 * a background task, raises the shown count at once and writes the new count and voted flag back
 * into voteList and isVoteList, which later binds read. The lists are held by reference, so the
 * caller and the adapter share the same data.
 */
package zenmenix.shiqu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.user.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CustomInspirationListAdapter extends BaseAdapter {
	
	public List<String> titleList;
	public List<String> contentList;
	public List<String> headpicList;
	public List<String> userNameList;
	public List<Integer> userLevelList;
	public List<String> addtimeList;
	/**
	 * Counts are kept as decimal text; the vote click parses one with Integer.parseInt and stores
	 * the raised count back as text.
	 */
	public List<String> voteList;
	/**
	 * A value of 1 shows the pressed vote layout; any other value shows the clickable one.
	 */
	public List<Integer> isVoteList;	// 已经赞的回答
	/**
	 * Sent as the cid field of the vote request after String.valueOf.
	 */
	public List<Integer> commentIdList;
	
	/**
	 * Sent as loginId with each vote request.
	 */
	public String loginId;
	/**
	 * Passed as the id extra to UserDetailActivity when an avatar or name is clicked.
	 */
	public List<String> userIdList;
	public List<String> questionIdList;
	
	public LayoutInflater inflater;
	public Context context;
	
	public CustomInspirationListAdapter(Context context, String loginId, List<String> questionIdList,
			List<String> titleList, List<Integer> commentIdList, List<String> contentList,
			List<String> userIdList, List<String> headpicList, List<String> userNameList,
			List<Integer> userLevelList,List<String> addtimeList, List<Integer> isVoteList, List<String> voteList) {
		this.context = context;
		this.loginId = loginId;
		this.questionIdList = questionIdList;
		this.titleList = titleList;
		this.commentIdList = commentIdList;
		this.contentList = contentList;
		this.userIdList = userIdList;
		this.headpicList = headpicList;
		this.userNameList = userNameList;
		this.userLevelList = userLevelList;
		this.addtimeList = addtimeList;
		this.isVoteList = isVoteList;
		this.voteList = voteList;
		// The inflater is taken once from the given context, so the context must not be null.
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
     * The number of items in the list is the number of titles.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        // Only titleList sets the row count, so every other list must be at least as long, or
        // getView throws IndexOutOfBoundsException.
        return titleList.size();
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
            // A null root inflates the row without parent layout params.
            convertView = this.inflater.inflate(R.layout.listview_item_inspiration, null);
            holder.textview_inspiration_title = (TextView)convertView.findViewById(R.id.textview_inspiration_title);
            holder.textview_inspiration_content = (TextView)convertView.findViewById(R.id.textview_inspiration_content);
            holder.imageview_inspiration_user_headpic = (ImageView) convertView.findViewById(R.id.imageview_inspiration_user_headpic);
            holder.textview_inspiration_user_username = (TextView)convertView.findViewById(R.id.textview_inspiration_user_username);
            holder.textview_inspiration_addtime = (TextView)convertView.findViewById(R.id.textview_inspiration_addtime);
            holder.textview_inspiration_vote_pressed = (TextView) convertView.findViewById(R.id.textview_inspiration_vote_pressed);
            holder.textview_inspiration_vote = (TextView) convertView.findViewById(R.id.textview_inspiration_vote);
            holder.layout_vote_pressed = (LinearLayout) convertView.findViewById(R.id.layout_vote_pressed);
            holder.layout_vote = (LinearLayout) convertView.findViewById(R.id.layout_vote);
            // Storing the holder as the tag lets later binds skip the findViewById calls.
            convertView.setTag(holder);
        } else {
        	// Get the ViewHolder back to get fast access to the views
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the view information
        holder.textview_inspiration_title.setText(this.titleList.get(position));
        holder.textview_inspiration_content.setText(this.contentList.get(position));
        // A new download task starts on every bind, including rebinds of the same row, and is
        // given this holder's ImageView.
        new DownloadImageRoundCornerTask(holder.imageview_inspiration_user_headpic).execute(this.headpicList.get(position));
        // Listeners are replaced on each bind, so a recycled view's clicks use the position it now
        // shows.
        holder.imageview_inspiration_user_headpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				// startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
				// the flag lets this work whatever context the adapter was given.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
        holder.textview_inspiration_user_username.setText(userNameList.get(position));
        // Level 1 names get their own color and all other levels share one; both branches set a
        // color, so a recycled view never keeps the previous row's color.
        if (userLevelList.get(position).intValue() == 1) {
        	holder.textview_inspiration_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		} else {
			holder.textview_inspiration_user_username.setTextColor(Color.parseColor("#FF333333"));
		}
        holder.textview_inspiration_user_username.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
        holder.textview_inspiration_addtime.setText(this.addtimeList.get(position));
        // Both vote views get the same count; the voted flag further down decides which layout is
        // visible.
        holder.textview_inspiration_vote_pressed.setText(this.voteList.get(position));
        holder.textview_inspiration_vote.setText(this.voteList.get(position));
        
        // Display vote status
        final ViewHolder voteHolder = holder;
        // voteHolder is a final copy so the anonymous listener can update this row's views
        // directly.
        holder.layout_vote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request carries the login id and the comment id as text. A failed reply only
				// shows a message and does not change the row.
				VoteQuestionCommentTask voteTask = new VoteQuestionCommentTask(context);
				voteTask.execute(loginId, String.valueOf(commentIdList.get(position)));
				// Current vote +1
				int vote_count = Integer.parseInt(voteList.get(position)) + 1;
				// Display new vote
				voteHolder.textview_inspiration_vote_pressed.setText(String.valueOf(vote_count));
				// The count is parsed from the stored text, so "12" shows as 13. Text that is not
				// a number makes parseInt throw.
				voteHolder.textview_inspiration_vote.setText(String.valueOf(vote_count));
				// Showing the pressed layout hides the clickable one. The lists keep the vote, so
				// a later bind of this row shows it too.
				voteHolder.layout_vote_pressed.setVisibility(View.VISIBLE);
				voteHolder.layout_vote.setVisibility(View.GONE);
				voteList.set(position, String.valueOf(vote_count));
				isVoteList.set(position, 1);
			}
		});
        
        // Both branches set visibility because a recycled view may still show the other state.
        if (isVoteList.get(position).intValue() == 1) {
			holder.layout_vote_pressed.setVisibility(View.VISIBLE);
			holder.layout_vote.setVisibility(View.GONE);
		} else {
			holder.layout_vote_pressed.setVisibility(View.GONE);
			holder.layout_vote.setVisibility(View.VISIBLE);
		}
        
		return convertView;
    }
    
    /**
     * When we have a View in memory that we can reuse, we can store some of
     * the finding of the Views inside this holder class, and avoid some
     * 'find' calls.
     */
    public static class ViewHolder {
    	TextView textview_inspiration_title;
    	TextView textview_inspiration_content;
    	ImageView imageview_inspiration_user_headpic;
    	TextView textview_inspiration_user_username;
    	TextView textview_inspiration_addtime;
    	TextView textview_inspiration_vote_pressed;
    	TextView textview_inspiration_vote;
    	LinearLayout layout_vote_pressed;
    	LinearLayout layout_vote;
    }
    
    /**
     * Inner class so onPostExecute can use the adapter's context. execute expects two strings: the
     * login id, then the comment id.
     */
    class VoteQuestionCommentTask extends AsyncTask<String, Integer, String> {
    	
    	public VoteQuestionCommentTask(Context context) {
			super();
		}
    	
    	@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... param) {
			// Runs off the main thread and builds a form-encoded POST.
			HttpPost httppost = new HttpPost(Constants.VOTE_QUESTION_COMMENT_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginId", param[0]));
			params.add(new BasicNameValuePair("cid", param[1]));

			try {
				// UTF-8 form encoding keeps non-ASCII values intact.
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(httppost);
				// Only HTTP 200 returns the body. Any other status, and any exception, returns a
				// fallback with status 1, so onPostExecute shows the error message in every
				// failure case.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
				return "{status:1, errno:1234}";
			} catch (Exception e) {
				System.err.println(e.toString());
				return "{status:1, errno:1234}";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject resultJson = new JSONObject(result);
				// Status 1 shows the message and status 0 does nothing. A reply that is not JSON
				// or has no status throws, and is caught and only logged.
				if (resultJson.getInt("status") == 1) {
					Utils.showMsg(context, "系统异常");
				} else if (resultJson.getInt("status") == 0) {
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
    }

}
