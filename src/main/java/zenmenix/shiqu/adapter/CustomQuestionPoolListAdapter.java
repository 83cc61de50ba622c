/*
 * Binds a pool of questions to list rows and lets the user vote for a question from its row. Each
 * row reads several values from parallel lists at its position: title, vote count, voted flag,
 * answer and comment counts, and the asker's head picture, name, level and introduction.
 * questionIdList sets the row count. A click on the vote layout starts VoteQuestionTask with
 * loginId and the question id, at once raises the shown count and swaps to the voted layout, and
 * records both in the lists. On a status 0 reply the task writes the returned count into the list
 * and calls notifyDataSetChanged so the rows rebind.
 */
package zenmenix.shiqu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.R;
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

public class CustomQuestionPoolListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	/**
	 * Sent as the first argument of every vote request.
	 */
	public String loginId;
	public List<String> questionIdList;
	public List<String> questionTitleList;
	public List<String> questionVoteCountList;
	/**
	 * 0 shows the vote layout; any other value shows the voted layout. A vote click sets it to 1.
	 */
	public List<Integer> questionIsVoteList;
	public List<String> questionAnswerCountList;
	public List<String> questionCommentCountList;
	public List<String> questionUserIdList;
	public List<String> questionUserHeadPicList;
	public List<String> questionUserNameList;
	/**
	 * A value of exactly 1 colours the asker's name #FF4498DC.
	 */
	public List<Integer> questionUserLeveList;
	public List<String> questionUserIntroduceList;
	public Context context;
	
	public CustomQuestionPoolListAdapter(Context context, String loginId, List<String> questionIdList,
			List<String> questionTitleList, List<String> questionVoteCountList, List<Integer> questionIsVoteList,
			List<String> questionAnswerCountList, List<String> questionCommentCountList,
			List<String> questionUserIdList, List<String> questionUserHeadPicList,
			List<String> questionUserNameList, List<Integer> questionUserLeveList,
			List<String> questionUserIntroduceList) {
		super();
		this.context = context;
		this.loginId = loginId;
		this.questionIdList = questionIdList;
		this.questionTitleList = questionTitleList;
		this.questionVoteCountList = questionVoteCountList;
		this.questionIsVoteList = questionIsVoteList;
		this.questionAnswerCountList = questionAnswerCountList;
		this.questionCommentCountList = questionCommentCountList;
		this.questionUserIdList = questionUserIdList;
		this.questionUserHeadPicList = questionUserHeadPicList;
		this.questionUserNameList = questionUserNameList;
		this.questionUserLeveList = questionUserLeveList;
		this.questionUserIntroduceList = questionUserIntroduceList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return questionIdList.size();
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
			convertView = inflater.inflate(R.layout.listview_item_question_pool, null);
			viewHolder = new ViewHolder();
			viewHolder.layout_question_vote = (LinearLayout)convertView.findViewById(R.id.layout_question_vote);
			viewHolder.layout_question_voted = (LinearLayout)convertView.findViewById(R.id.layout_question_voted);
			viewHolder.textview_question_title = (TextView)convertView.findViewById(R.id.textview_question_title);
			viewHolder.textview_question_vote_count = (TextView)convertView.findViewById(R.id.textview_question_vote_count);
			viewHolder.textview_question_voted_count = (TextView)convertView.findViewById(R.id.textview_question_voted_count);
			viewHolder.textview_question_answer_count = (TextView)convertView.findViewById(R.id.textview_question_answer_count);
			viewHolder.textview_question_comment_count = (TextView)convertView.findViewById(R.id.textview_question_comment_count);
			viewHolder.imageview_question_user_headpic = (ImageView)convertView.findViewById(R.id.imageview_question_user_headpic);
			viewHolder.textview_question_user_username = (TextView)convertView.findViewById(R.id.textview_question_user_username);
			viewHolder.textview_question_user_introduce = (TextView)convertView.findViewById(R.id.textview_question_user_introduce);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// 问题title
		viewHolder.textview_question_title.setText(questionTitleList.get(position));
		// 点赞按钮数量
		viewHolder.textview_question_vote_count.setText(questionVoteCountList.get(position));
		// 已点赞按钮数量
		viewHolder.textview_question_voted_count.setText(questionVoteCountList.get(position));
		// Both layouts are set on every bind because a reused view may still show the other state.
		// Both count views got the same text above, so whichever layout is visible shows the
		// current count.
		if (questionIsVoteList.get(position)==0) {
			// 点赞按钮
			viewHolder.layout_question_vote.setVisibility(View.VISIBLE);
			// 已点赞按钮
			viewHolder.layout_question_voted.setVisibility(View.GONE);
		} else {
			// 点赞按钮
			viewHolder.layout_question_vote.setVisibility(View.GONE);
			// 已点赞按钮
			viewHolder.layout_question_voted.setVisibility(View.VISIBLE);
		}
		// 回答数量
		viewHolder.textview_question_answer_count.setText(questionAnswerCountList.get(position));
		// 评论数量
		viewHolder.textview_question_comment_count.setText(questionCommentCountList.get(position));

		// 头像
		new DownloadImageRoundCornerTask(viewHolder.imageview_question_user_headpic).execute(questionUserHeadPicList.get(position));
		// The head picture, name and introduction listeners all open UserDetailActivity with the
		// asker's id under "id". FLAG_ACTIVITY_NEW_TASK lets the start work even when context is
		// not an Activity.
		viewHolder.imageview_question_user_headpic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", questionUserIdList.get(position));
				context.startActivity(intent);
			}
		});
		
		// 用户名
		viewHolder.textview_question_user_username.setText(questionUserNameList.get(position));
		// The else branch resets the colour to #FF333333, which a reused view needs after showing
		// a level 1 asker.
		if (questionUserLeveList.get(position)==1) {
			viewHolder.textview_question_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		} else {
			viewHolder.textview_question_user_username.setTextColor(Color.parseColor("#FF333333"));
		}
		viewHolder.textview_question_user_username.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", questionUserIdList.get(position));
				context.startActivity(intent);
			}
		});
		
		// 用户介绍
		viewHolder.textview_question_user_introduce.setText(questionUserIntroduceList.get(position));
		viewHolder.textview_question_user_introduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", questionUserIdList.get(position));
				context.startActivity(intent);
			}
		});

		// 点击事件
		viewHolder.layout_question_vote.setOnClickListener(new OnClickListener() {
			// Uses the position and viewHolder captured at this bind; because every bind sets a
			// new listener, a click always acts on the row the view currently shows.
			@Override
			public void onClick(View view) {
				// 点赞问题
				String qid = questionIdList.get(position);
				// The request is started first, then the row is updated at once, without waiting
				// for the server. The task gets this row's position so it can write the server's
				// count into the list when the reply arrives.
				VoteQuestionTask votequestiontask = new VoteQuestionTask(position);
				// Arguments are loginId then the question id, read as args[0] and args[1] in
				// doInBackground.
				votequestiontask.execute(loginId, qid);
				// 点赞数加1
				int vote = Integer.parseInt(questionVoteCountList.get(position));
				// The count string must parse as an int, or the click throws NumberFormatException
				// after the request has started. For example, "41" shows as 42 on both the vote
				// and voted count views.
				viewHolder.textview_question_vote_count.setText(String.valueOf(vote + 1));
				viewHolder.textview_question_voted_count.setText(String.valueOf(vote + 1));
				// 点赞按钮
				viewHolder.layout_question_vote.setVisibility(View.GONE);
				// 已点赞按钮
				viewHolder.layout_question_voted.setVisibility(View.VISIBLE);
				// The lists keep the vote, so a later bind of this row shows it too.
				questionVoteCountList.set(position, String.valueOf(vote + 1));
				// The raised count, e.g. "42", is stored before any reply can land, because
				// onPostExecute runs on the main thread only after this handler returns. A status
				// 0 reply then overwrites it with the server's count.
				questionIsVoteList.set(position, 1);
			}
		});
		
		return convertView;
	}
	// 点赞问题
	class VoteQuestionTask extends AsyncTask<String, Integer, String> {
		/**
		 * The position of the row that was clicked. Its view may show another question by the time
		 * the reply arrives, so the reply goes into the list, not into that view.
		 */
		int position;

		public VoteQuestionTask(int position) {
			super();
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... args) {
			// Posts loginId and qid as a UTF-8 form body to Constants.VOTE_QUESTION_URL on the
			// background thread, with a new DefaultHttpClient for each request.
			HttpPost request = new HttpPost(Constants.VOTE_QUESTION_URL);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("loginId", args[0]));
			params.add(new BasicNameValuePair("qid", args[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request);
				
				// 200代表请求成功
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a 200 response body is passed on to onPostExecute unchanged.
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// Any non-200 status or exception falls through to this fallback, whose status of 1
			// makes onPostExecute return with no change, so the raised count and voted state stay.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 解析json
				JSONObject resultJson = new JSONObject(result);
				// Status 1 keeps the local vote and status 0 applies the server's count. Any other
				// status changes nothing, and a missing key or bad JSON is caught below.
				if (resultJson.getInt("status") == 1) {
					return;
				} else {
					if (resultJson.getInt("status") == 0) {
						// Reads result.question.stVote as a string and stores it as the row's
						// count, e.g. a reply of "43" replaces the local "42".
						String stVote = resultJson.getJSONObject("result").getJSONObject("question").getString("stVote");
						// 更新为服务器返回的点赞数
						questionVoteCountList.set(position, stVote);
						// Only the list changed, so the adapter must be told to rebind for the new
						// count to show; the voted flag stays as the click set it.
						notifyDataSetChanged();
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	public static class ViewHolder {
		LinearLayout layout_question_vote; // 投票按钮layout
		LinearLayout layout_question_voted; // 已投票按钮layout
		TextView textview_question_title; // 问题title
		TextView textview_question_vote_count; // 点赞按钮上的点赞数量
		TextView textview_question_voted_count; // 已点赞按钮上的点赞数量
		TextView textview_question_answer_count; // 回答数量
		TextView textview_question_comment_count; // 评论数量
		ImageView imageview_question_user_headpic; // 问题提出者头像
		TextView textview_question_user_username; // 问题提出者昵称
		TextView textview_question_user_introduce; // 问题提出者介绍
	}
}
