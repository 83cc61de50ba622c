/*
 * Lists the user's own answers from parallel lists, one index per row, showing question title,
 * vote text and summary. Rows whose vote text equals the marker text hide the vote icon and get
 * touch handling. A leftward move of more than 20 pixels shows a delete strip, a rightward one
 * hides it, and a shorter gesture opens the answer in ChangeAnswerActivity as a draft. Pressing
 * the strip posts a delete on a background task and at once removes the row from all five lists,
 * without waiting for the reply.
 */
package zenmenix.shiqu.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.question.ChangeAnswerActivity;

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

/**
 * The five lists must stay equal in length and in step, since getView reads each at one index and
 * the delete click removes from each.
 */
public class CustomMyAnswerListAdapter extends BaseAdapter {
	
	public String loginId;
	
	/**
	 * Sent as the qid extra, converted to text, when a marked row is tapped.
	 */
	public List<Integer> questionIdList;
	/**
	 * Sent as aid in the delete request.
	 */
	public List<Integer> answerIdList;
	public List<String> titleList;
	/**
	 * Holds either a vote count or the marker text. That text alone decides whether a row can be
	 * swiped, deleted or opened for editing.
	 */
	public List<String> voteList;
	public List<String> summaryList;
	
	public LayoutInflater inflater;
	public Context context;
	
	public CustomMyAnswerListAdapter(Context context, String loginId, List<Integer> questionIdList,
			List<Integer> answerIdList, List<String> titleList, List<String> voteList, List<String> summaryList) {
		this.context = context;
		this.loginId = loginId;
		this.questionIdList = questionIdList;
		this.answerIdList = answerIdList;
		this.titleList = titleList;
		this.voteList = voteList;
		this.summaryList = summaryList;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
     * The number of items in the list is the number of titles, or 0 without titles.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return this.titleList == null ? 0 : this.titleList.size();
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
            convertView = this.inflater.inflate(R.layout.listview_item_my_answer, null);
            holder.textview_question_title = (TextView)convertView.findViewById(R.id.textview_question_title);
            holder.imageview_answer_vote = (ImageView)convertView.findViewById(R.id.imageview_answer_vote);
            holder.textview_answer_vote = (TextView)convertView.findViewById(R.id.textview_answer_vote);
            holder.textview_answer_summary = (TextView)convertView.findViewById(R.id.textview_answer_summary);
            holder.linearlayout_delete = (LinearLayout)convertView.findViewById(R.id.linearlayout_delete);
            convertView.setTag(holder);
        } else {
        	// Get the ViewHolder back to get fast access to the views
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Set the vote information
        holder.textview_question_title.setText(this.titleList.get(position));
        // Marked rows hide the vote icon but still show their vote text in textview_answer_vote.
        if (this.voteList.get(position).equalsIgnoreCase("草稿")) {
			holder.imageview_answer_vote.setVisibility(View.GONE);
		} else {
			holder.imageview_answer_vote.setVisibility(View.VISIBLE);
		}
        holder.textview_answer_vote.setText(this.voteList.get(position));
        holder.textview_answer_summary.setText(this.summaryList.get(position));
        // A recycled view may still show the delete strip that was swiped open on another row.
        holder.linearlayout_delete.setVisibility(View.GONE);
        // Final copy so the listener can hide this row's strip after the delete.
        final ViewHolder deleteHolder = holder;
        holder.linearlayout_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read before the lists shrink, because each removal shifts later rows
				// down by one.
				int aid = answerIdList.get(position).intValue();
				DeleteAnswerDraftTask deleteTask = new DeleteAnswerDraftTask(context);
				deleteTask.execute(loginId, String.valueOf(aid));
				// Update UI
				questionIdList.remove(position);
				answerIdList.remove(position);
				titleList.remove(position);
				voteList.remove(position);
				summaryList.remove(position);
				// The rebind drops getCount by one and moves later rows up: deleting row 2 of 5
				// leaves 4 rows, with old row 3 now at 2.
				notifyDataSetChanged();
				deleteHolder.linearlayout_delete.setVisibility(View.GONE);
			}
		});
        
        // A new detector is attached on each bind, tied to this holder and position, and replaces
        // the one from the row this view showed before.
        convertView.setOnTouchListener(new SwipeDetector(holder, position));
        
		return convertView;
    }
    
    /**
     * When we have a View in memory that we can reuse, we can store some of
     * the finding of the Views inside this holder class, and avoid some
     * 'find' calls.
     */
    public static class ViewHolder {
    	TextView textview_question_title;
    	ImageView imageview_answer_vote;
    	TextView textview_answer_vote;
    	TextView textview_answer_summary;
    	LinearLayout linearlayout_delete;
    }
    
    public class SwipeDetector implements View.OnTouchListener {
		
        /**
         * Pixel threshold, in the units MotionEvent.getX reports, for a move to count as a swipe
         * rather than a tap.
         */
        private static final int MIN_DISTANCE = 20;
        /**
         * downX is set on DOWN; upX is updated on each MOVE and on UP.
         */
        private float downX, upX;
        private ViewHolder holder;
        private int position;
        
        public SwipeDetector(ViewHolder holder, int position) {
        	this.holder = holder;
        	this.position = position;
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                // Returning true here only for marked rows claims the gesture, so MOVE and UP
                // reach this listener. Other rows return false and keep the list's normal
                // handling.
                case MotionEvent.ACTION_DOWN: {
                	if (voteList.get(position).equalsIgnoreCase("草稿")) {
						downX = event.getX();
						return true;
					}
					return false;
                }
                case MotionEvent.ACTION_UP: {
                	if (voteList.get(position).equalsIgnoreCase("草稿")) {
						upX = event.getX();
						// Down at 100 and up at 60 gives -40: over 20 and negative, so the strip
						// shows. Up at 110 gives 10: under 20, so the draft opens.
						float deltaX = upX - downX;
						if (Math.abs(deltaX) > MIN_DISTANCE)
                        {
							if (deltaX > 0) {
								holder.linearlayout_delete.setVisibility(View.GONE);
							} else {
								holder.linearlayout_delete.setVisibility(View.VISIBLE);
							}
                        }
                        else
                        {
                        	Intent intent = new Intent(context, ChangeAnswerActivity.class);
        					intent.putExtra("qid", String.valueOf(questionIdList.get(position)));
        					intent.putExtra("type", "draft");
        					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        					context.startActivity(intent);
                        }
                	}
					// UP returns false in every case, so the view's own handling still runs.
					return false;
                }
                case MotionEvent.ACTION_MOVE: {
                	if (voteList.get(position).equalsIgnoreCase("草稿")) {
						upX = event.getX();
						return true;
					}
					return false;
                }
                // A cancelled gesture hides the strip on marked rows.
                case MotionEvent.ACTION_CANCEL: {
                	if (voteList.get(position).equalsIgnoreCase("草稿")) {
						holder.linearlayout_delete.setVisibility(View.GONE);
						return false;
					}
					return false;
                }
                default: {
                    return false;
                }
             }
        }
    }
    
    /**
     * Same flow as a vote request. execute takes the login id, then the answer id, which are
     * posted as loginId and aid.
     */
    class DeleteAnswerDraftTask extends AsyncTask<String, Integer, String> {
    	
    	public DeleteAnswerDraftTask(Context context) {
			super();
		}
    	
    	@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... param) {
			HttpPost httppost = new HttpPost(Constants.DELETE_ANSWER_DRAFT_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginId", param[0]));
			params.add(new BasicNameValuePair("aid", param[1]));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(httppost);
				// A non-200 reply and any exception both return the status-1 fallback, so the user
				// sees the error message. The row has already left the lists and is not restored.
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
				// Status 0 needs no action because the row was removed on click.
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
