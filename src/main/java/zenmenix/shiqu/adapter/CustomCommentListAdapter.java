/*
 * Binds one comment per list row from parallel lists that share the same position index, with the
 * row count taken from contentList. Each bind fills the text, an optional reply line and the
 * author's name colour, starts an avatar download, and makes avatar and name taps open
 * UserDetailActivity with the row's user id. Tapping the vote area posts the vote in a background
 * task chosen by source, adds the comment id to a session set on the application object, and
 * raises the shown count at once. Later binds check that set, so a voted row stays in its pressed
 * state after rebinding.
 */
package zenmenix.shiqu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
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

/**
 * 
 * @ClassName: CustomCommentListAdapter
 * @Description: 评论列表适配器
 * 
 */
public class CustomCommentListAdapter extends BaseAdapter {
	
	public Context context; // 运行上下文
	public Activity activity;
	/**
	 * Compared case-insensitively with "question" to choose the question-comment or answer-comment
	 * endpoint and session set; any other value selects the answer side, and null throws
	 * NullPointerException on a tap or on binding an unvoted row.
	 */
	public String source;
	public String loginId;
	/**
	 * Server ids of the comments; each is sent as cid in the vote request and matched against the
	 * session sets of voted ids.
	 */
	public List<Integer> commentIdList;
	public List<String> contentList;
	public List<String> userIdList;
	public List<String> headpicList;
	public List<String> userNameList;
	public List<Integer> userLevelList;
	public List<String> timeList;
	/**
	 * A value of 1 means the server reports the comment as already voted; any other value falls
	 * back to the session sets. A tap never changes this list.
	 */
	public List<Integer> isVoteList;
	/**
	 * Vote counts stored as decimal strings; a tap overwrites the entry with the incremented
	 * count.
	 */
	public List<String> voteList;
	/**
	 * Reply fields for the same position; a null entry in commentReplyContentList hides the reply
	 * line, and then the reply name and level are not read.
	 */
	public List<String> commentReplyUserNameList;
	public List<Integer> commentReplyUserLevelList;
	public List<String> commentReplyContentList;

	public LayoutInflater inflater; // 视图容器

	/**
	 * Stores every list by reference, so changes the caller makes later show on the next bind; the
	 * inflater comes from the given context.
	 */
	public CustomCommentListAdapter(Context context, Activity activity,
			String source, String loginId, List<Integer> commentIdList, List<String> contentList,
			List<String> userIdList, List<String> headpicList,
			List<String> userNameList, List<Integer> userLevelList,
			List<String> timeList, List<Integer> isVoteList, List<String> voteList,
			List<String> commentReplyUserNameList,
			List<Integer> commentReplyUserLevelList,
			List<String> commentReplyContentList) {
		this.context = context;
		this.activity = activity;
		this.source = source;
		this.loginId = loginId;
		this.commentIdList = commentIdList;
		this.contentList = contentList;
		this.userIdList = userIdList;
		this.headpicList = headpicList;
		this.userNameList = userNameList;
		this.userLevelList = userLevelList;
		this.timeList = timeList;
		this.isVoteList = isVoteList;
		this.voteList = voteList;
		this.commentReplyUserNameList = commentReplyUserNameList;
		this.commentReplyUserLevelList = commentReplyUserLevelList;
		this.commentReplyContentList = commentReplyContentList;
		this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
	}

	/**
	 * 返回数据集合的条目数量
	 */
	public int getCount() {
		// Only contentList sets the row count; if any other parallel list is shorter, getView
		// throws IndexOutOfBoundsException for the later rows.
		return contentList.size();
	}

	/**
	 * 返回某条目的数据集合
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 返回某条目的id
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 返回某条目的视图对象
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 条目状态对象
		final ViewHolder holder;
		// 动态加载视图
		if (convertView == null) {
			// A new row view is inflated once and its children are cached in a holder tag, so
			// recycled rows skip findViewById.
			holder = new ViewHolder();
			// 获取视图容器对象
			convertView = inflater.inflate(
					R.layout.listview_item_comment, null);

			
			holder.textview_comment_content = (TextView) convertView.findViewById(R.id.textview_comment_content);
			holder.textview_reply_comment_content = (TextView) convertView.findViewById(R.id.textview_reply_comment_content);
			holder.imageview_comment_user_headpic = (ImageView) convertView.findViewById(R.id.imageview_comment_user_headpic);
			holder.textview_comment_user_username = (TextView) convertView.findViewById(R.id.textview_comment_user_username);
			holder.textview_comment_time = (TextView) convertView.findViewById(R.id.textview_comment_time);
			holder.textview_comment_vote_pressed = (TextView) convertView.findViewById(R.id.textview_comment_vote_pressed);
			holder.textview_comment_vote = (TextView) convertView.findViewById(R.id.textview_comment_vote);
			holder.layout_vote_pressed = (LinearLayout) convertView.findViewById(R.id.layout_vote_pressed);
			holder.layout_vote = (LinearLayout) convertView.findViewById(R.id.layout_vote);
			
			// 设置容器内控件的状态
			convertView.setTag(holder);
		} else {
			// Recycled view: every field below is reset for this position, because the view may
			// still show another row's data.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 获取评论内容，必须存在数据
		holder.textview_comment_content.setText(contentList.get(position));
		
		// The reply is shown as name：content in one TextView; the name is wrapped in a font tag so
		// Html.fromHtml colours it #4498DC for reply level 1 and #333333 otherwise, and any markup
		// in the name or content is rendered too.
		if (commentReplyContentList.get(position) != null) {
			StringBuffer str = new StringBuffer();
			if (commentReplyUserLevelList.get(position) == 1) {
				str.append("<font color=#4498DC>");
				str.append(commentReplyUserNameList.get(position));
				str.append("</font>：");
				str.append(commentReplyContentList.get(position));
			} else {
				str.append("<font color=#333333>");
				str.append(commentReplyUserNameList.get(position));
				str.append("</font>：");
				str.append(commentReplyContentList.get(position));
			}
			
			holder.textview_reply_comment_content.setText(Html.fromHtml(str.toString()));
			holder.textview_reply_comment_content.setVisibility(View.VISIBLE);
		} else {
			// Must be hidden explicitly, or a recycled view would keep the reply from an earlier
			// row.
			holder.textview_reply_comment_content.setVisibility(View.GONE);
		}
		
		// 获取评论用户头像地址，直接获取地址进行异步下载
		new DownloadImageRoundCornerTask(holder.imageview_comment_user_headpic)
			.execute(headpicList.get(position));
		// Listeners are replaced on every bind, so the captured position always matches the row
		// now shown.
		holder.imageview_comment_user_headpic.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				// Lets startActivity work even when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);	
			}
		});

		// 获取评论用户名
		holder.textview_comment_user_username.setText(userNameList.get(position));
		// Level 1 gets #FF4498DC and any other level #FF333333; both branches set a colour so a
		// recycled view never keeps the old one.
		if (userLevelList.get(position) == 1) {
			holder.textview_comment_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		} else {
			holder.textview_comment_user_username.setTextColor(Color.parseColor("#FF333333"));
		}
		holder.textview_comment_user_username.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);	
			}
		});

		// 获取评论时间
		holder.textview_comment_time.setText(timeList.get(position));

		// 获取评论获得的赞同数
		holder.textview_comment_vote_pressed.setText(voteList.get(position));
		holder.textview_comment_vote.setText(voteList.get(position));
		
		holder.layout_vote.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
				// source picks both the request task and the session set that records the id;
				// since isVoteList stays unchanged, later binds find the vote only through that
				// set.
				if (source.equalsIgnoreCase("question")) {
					int cid = commentIdList.get(position);
					VoteQuestionCommentTask votequestioncommenttask = new VoteQuestionCommentTask(context);
					// The request runs off the UI thread; the count and pressed state below change
					// at once, without waiting for the server's reply.
					votequestioncommenttask.execute(loginId, String.valueOf(cid)); 
					MyApp appState = ((MyApp)context.getApplicationContext());
					appState.votedQuestionComment.add(cid);
				} else {
					int cid = commentIdList.get(position);
					VoteAnswerCommentTask voteanswercommenttask = new VoteAnswerCommentTask(context);
					voteanswercommenttask.execute(loginId, String.valueOf(cid));
					MyApp appState = ((MyApp)context.getApplicationContext());
					appState.votedAnswerComment.add(cid);
				}
				
				// The shown count is the list value plus one; for example, "12" becomes 13. The
				// list entry takes the new count too, so a rebind shows it. Non-numeric text
				// throws NumberFormatException.
				int vote_count = Integer.parseInt(voteList.get(position)) + 1;
				holder.textview_comment_vote_pressed.setText(String.valueOf(vote_count));
				holder.textview_comment_vote.setText(String.valueOf(vote_count));
				voteList.set(position, String.valueOf(vote_count));
				// 设置点击赞同后状态，已赞同
				holder.layout_vote_pressed.setVisibility(View.VISIBLE);
				holder.layout_vote.setVisibility(View.GONE);
				
			}
		});

			
		// The server flag wins: 1 shows the pressed state without looking at the session sets.
		if (isVoteList.get(position) == 1) {
			// 已赞同状态设置
			holder.layout_vote_pressed.setVisibility(View.VISIBLE);
			holder.layout_vote.setVisibility(View.GONE);
		} else {
			// 设置未赞同状态
			holder.layout_vote_pressed.setVisibility(View.GONE);
			holder.layout_vote.setVisibility(View.VISIBLE);
			// 读取全局变量，获取本次会话点击过赞同的所有评论
			MyApp appState = ((MyApp)context.getApplicationContext());
			// Linear scan of the session set for this comment id; for example, with
			// votedQuestionComment holding 5 and 9, a question row with id 9 sets flag to true and
			// shows the pressed state.
			boolean flag = false;
			if(source.equalsIgnoreCase("question")){
				
				for (Integer i : appState.votedQuestionComment) {
					// The subtraction unboxes both sides, so ids are compared by value and not by
					// Integer identity.
					if (i - commentIdList.get(position) == 0) {
						flag = true;
						break;
					}
				}		
			} else {
			
				for(Integer i : appState.votedAnswerComment) {
					if( i - commentIdList.get(position) == 0) {
						flag = true;
						break;
					}
				}
			}
			// 本次会话点击过该评论赞同
			if (flag) {
				holder.layout_vote_pressed.setVisibility(View.VISIBLE);
				holder.layout_vote.setVisibility(View.GONE);
			} else {
				holder.layout_vote_pressed.setVisibility(View.GONE);
				holder.layout_vote.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
	
	// 存放控件的对象
	public static class ViewHolder {
		
		TextView textview_comment_content;
		TextView textview_reply_comment_content;
		ImageView imageview_comment_user_headpic;
		TextView textview_comment_user_username;
		TextView textview_comment_time;
		TextView textview_comment_vote_pressed;
		TextView textview_comment_vote;
		LinearLayout layout_vote_pressed;
		LinearLayout layout_vote;

	}
	
	/**
	 * Posts loginId and cid as a UTF-8 form to the question-comment vote URL; params must be
	 * [loginId, commentId], and the constructor ignores its argument.
	 */
	class VoteQuestionCommentTask extends AsyncTask<String, Integer, String> {

		public VoteQuestionCommentTask(Context context) {
			
		}
	
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.VOTE_QUESTION_COMMENT_URL);
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			//用户ID，评论ID
			param.add(new BasicNameValuePair("loginId", params[0]));
			param.add(new BasicNameValuePair("cid", params[1]));
			
			try {
				// 设置字符集
				request.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
				// 获得响应信息
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Only HTTP 200 returns the body; any other status or any exception falls through
				// to the fixed fallback string, whose status is 1.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		/*
		 * 该方法运行后台线程被取消时
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/*
		 * 该方法运行在UI线程当中 在doInBackground方法调用之前
		 */
		@Override
		protected void onPreExecute() {
		}
		
		/*
		 * 该方法在执行后台耗时操作时被调用
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/*
		 * 该方法也是在UI线程当中，当后台操作结束后自动调用 注意回传参数的类型为doInBackground的返回值
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// Status 1 and status 0 both just return, and a result that fails to parse is only
				// printed, so the reply never changes what the row shows.
				if (json.getInt("status") == 1) {
					return;
				}
				if (json.getInt("status") == 0) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Works like VoteQuestionCommentTask but posts to the answer-comment vote URL, with the same
	 * parameters, fallback string and result handling.
	 */
	class VoteAnswerCommentTask extends AsyncTask<String, Integer, String> {

		public VoteAnswerCommentTask(Context context) {
			
		}
	
		@Override
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.VOTE_ANSWER_COMMENT_URL);
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			//用户ID，评论ID
			param.add(new BasicNameValuePair("loginId", params[0]));
			param.add(new BasicNameValuePair("cid", params[1]));
			
			try {
				// 设置字符集
				request.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
				// 获得响应信息
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}

		/*
		 * 该方法运行后台线程被取消时
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/*
		 * 该方法运行在UI线程当中 在doInBackground方法调用之前
		 */
		@Override
		protected void onPreExecute() {
		}
		
		/*
		 * 该方法在执行后台耗时操作时被调用
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/*
		 * 该方法也是在UI线程当中，当后台操作结束后自动调用 注意回传参数的类型为doInBackground的返回值
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					return;
				}
				if (json.getInt("status") == 0) {	
					return;	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}


}
