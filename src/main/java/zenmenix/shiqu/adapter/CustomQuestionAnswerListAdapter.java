/*
 * Binds a question's answers to list rows, each showing a summary, the answerer's head picture,
 * name and introduction, and a vote count, read from parallel lists at the row's position.
 * summaryList sets the row count, so every other list must be at least as long. getView colours
 * the summary by whether MyApp reports the answer as read and colours the name by user level. It
 * also sets click listeners on the picture, name and introduction, and each one opens
 * UserDetailActivity for the answerer's id.
 */
package zenmenix.shiqu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.user.UserDetailActivity;

import java.util.List;

public class CustomQuestionAnswerListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public List<String> answerIdList;
	public List<String> summaryList;
	public List<String> userIdList;
	public List<String> headpicList;
	public List<String> userNameList;
	/**
	 * Compared with 1 to choose the name colour; any other value gives the default colour.
	 */
	public List<Integer> userLevelList;
	public List<String> userInstructionList;
	public List<String> voteList;
	public Context context;
	
	public CustomQuestionAnswerListAdapter(Context context, List<String> answerIdList,
			List<String> summaryList, List<String> userIdList, List<String> headpicList,
			List<String> userNameList, List<Integer> userLevelList,
			List<String> userInstructionList, List<String> voteList) {
		super();
		this.context = context;
		this.answerIdList = answerIdList;
		this.summaryList = summaryList;
		this.userIdList = userIdList;
		this.headpicList = headpicList;
		this.userNameList = userNameList;
		this.userLevelList = userLevelList;
		this.userInstructionList = userInstructionList;
		this.voteList = voteList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return summaryList.size();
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
			convertView = inflater.inflate(R.layout.listview_item_question_answer, null);
			viewHolder = new ViewHolder();
			viewHolder.textview_today_question_answer_summary = (TextView)convertView.findViewById(R.id.textview_today_question_answer_summary);
			viewHolder.imageview_today_question_answer_user_headpic = (ImageView)convertView.findViewById(R.id.imageview_today_question_answer_user_headpic);
			viewHolder.textview_today_question_answer_user_username = (TextView)convertView.findViewById(R.id.textview_today_question_answer_user_username);
			viewHolder.textview_today_question_answer_user_instruction = (TextView)convertView.findViewById(R.id.textview_today_question_answer_user_instruction);
			viewHolder.textview_today_question_answer_vote = (TextView)convertView.findViewById(R.id.textview_today_question_answer_vote);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// 问题回答摘要
		viewHolder.textview_today_question_answer_summary.setText(summaryList.get(position));
		
		// The context itself is cast, not its application context, so it must be the MyApp
		// instance or this throws ClassCastException.
		MyApp appState = ((MyApp)context);
		if (appState.isAnswerRead(answerIdList.get(position))) {
			// Both branches set a colour because a reused view keeps the colour of the row it
			// showed before; read answers get #FF999999, unread ones #FF333333.
			viewHolder.textview_today_question_answer_summary.setTextColor(Color.parseColor("#FF999999"));
		} else {
			viewHolder.textview_today_question_answer_summary.setTextColor(Color.parseColor("#FF333333"));
		}

		// 头像
		new DownloadImageRoundCornerTask(viewHolder.imageview_today_question_answer_user_headpic).execute(headpicList.get(position));
		// Each bind replaces the listener, so a click always uses the position this view was last
		// bound to.
		viewHolder.imageview_today_question_answer_user_headpic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				// The context here is the application object, and starting an activity from a
				// non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The answerer's id goes under the key "id"; the name and introduction listeners
				// below send the same value.
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
		
		// 用户名
		viewHolder.textview_today_question_answer_user_username.setText(userNameList.get(position));
		// A level of exactly 1 gives #FF4498DC; the else branch resets a reused view to #FF333333.
		if (userLevelList.get(position)==1) {
			viewHolder.textview_today_question_answer_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		} else {
			viewHolder.textview_today_question_answer_user_username.setTextColor(Color.parseColor("#FF333333"));
		}
		viewHolder.textview_today_question_answer_user_username.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
		
		// 用户介绍
		String introduce = userInstructionList.get(position);
		// The string must not be null, since isEmpty is called on it. An empty introduction shows
		// nothing; otherwise a full-width comma is prefixed, so "engineer" shows as "，engineer"
		// after the name. The empty case still sets text, or a reused view would keep the previous
		// row's introduction.
		if (introduce.isEmpty()) {
			viewHolder.textview_today_question_answer_user_instruction.setText("");
		} else {
			viewHolder.textview_today_question_answer_user_instruction.setText("，" + introduce);
		}
		viewHolder.textview_today_question_answer_user_instruction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 用户主页用户信息查询
				Intent intent = new Intent(context, UserDetailActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});
		
		// Shown as given; the vote string is not parsed here.
		viewHolder.textview_today_question_answer_vote.setText(voteList.get(position));
		
		return convertView;
	}
	
	public static class ViewHolder {
		TextView textview_today_question_answer_summary; // 问题回答摘要
		
		ImageView imageview_today_question_answer_user_headpic; // 回答用户头像
		TextView textview_today_question_answer_user_username; // 回答用户用户名
		TextView textview_today_question_answer_user_instruction; // 回答用户简介
		
		TextView textview_today_question_answer_vote; // 问题回答点赞数量
	}
}
