/*
 * Lists the logged-in user's notices page by page and sends a tap on each to the answer or
 * question it concerns. Opening the screen resets the app-wide unread count, starts the page 0
 * load, and in parallel posts a mark-all-read request whose reply is parsed and ignored. Each
 * loaded notice is flattened into ten parallel lists: eight feed the adapter, while noticeTypeList
 * and answerIdList serve only the click handler. Pull-up raises page and loads the next page until
 * a short page clears hasMore; pull-down only ends the refresh. If reading a notice fails midway,
 * the lists are trimmed back so they stay in step.
 */
package zenmenix.shiqu.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyNoticeListAdapter;
import zenmenix.shiqu.question.AnswerCommentActivity;
import zenmenix.shiqu.question.AnswerDetailActivity;
import zenmenix.shiqu.question.QuestionCommentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class MyNoticeActivity extends BaseActivity {
	private PullToRefreshListView pullToRefreshListView;
	private TextView no_my_notice;
	private CustomMyNoticeListAdapter adapter;
	/**
	 * Index i of each of these lists describes the same notice; answerIdList is appended last for
	 * each notice, and the error path in MyNoticeTask relies on that order.
	 */
	public List<String> userIdList = new ArrayList<String>();
	public List<String> userPicList = new ArrayList<String>();
	public List<String> userNameList = new ArrayList<String>();
	public List<Integer> userLevelList = new ArrayList<Integer>();
	public List<String> contentList = new ArrayList<String>();
	public List<String> addtimeList = new ArrayList<String>();
	public List<String> questionIdList = new ArrayList<String>();
	public List<String> questionPicList = new ArrayList<String>();
	public List<Integer> noticeTypeList = new ArrayList<Integer>();
	public List<String> answerIdList = new ArrayList<String>();
	private int page = 0; // 查询页码
	private boolean hasMore = true; // 是否还有更多数据
	private int count = Utils.COUNT_PER_PAGE; // 每页条数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_notice);

		// Without a network only a message is shown; no list, adapter or task is set up, and the
		// unread count is left as it was.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		} else {
			pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
			pullToRefreshListView.setMode(Mode.BOTH);
			pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					pullToRefreshListView.onRefreshComplete();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					loadMoreMyNotice();
				}
			});
			ListView my_notice_list_view = pullToRefreshListView.getRefreshableView();
			no_my_notice = (TextView) findViewById(R.id.no_my_notice);

			MyApp appState = ((MyApp) getApplicationContext());

			// The unread state in the application object is reset as soon as the screen opens,
			// before the mark-all-read request below has been sent or answered.
			appState.setUnReadNoticeCount("0");
			appState.removeUnReadNotice();

			// noticeTypeList and answerIdList are not handed to the adapter; they are read only
			// when a row is tapped.
			adapter = new CustomMyNoticeListAdapter(getApplicationContext(), userIdList, userPicList, userNameList, userLevelList, contentList, addtimeList, questionIdList, questionPicList);
			my_notice_list_view.setAdapter(adapter);

			// 加载我的消息
			MyNoticeTask mynoticetask = new MyNoticeTask(this, true);
			mynoticetask.execute(appState.getLoginId());

			// 设置状态为已读取
			ReadAllNoticeTask readallnoticetask = new ReadAllNoticeTask();
			readallnoticetask.execute(appState.getLoginId());

			// setup click
			my_notice_list_view.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// Routing by type: 1 and 9 open the answer itself, 3, 5 and 7 open the
					// answer's comments, 4, 6 and 8 open the question's comments with source
					// question_detail, and 2, 10 or any other type do nothing. position - 1 gives
					// the list index, so the first row, position 1, reads index 0.
					if (noticeTypeList.get(position - 1) == 1) { // 回答投票
						Intent intent = new Intent(getApplicationContext(), AnswerDetailActivity.class);
						intent.putExtra("id", answerIdList.get(position - 1));
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 2) { // 问题投票
					} else if (noticeTypeList.get(position - 1) == 3) { // 评论回答
						Intent intent = new Intent(getApplicationContext(), AnswerCommentActivity.class);
						intent.putExtra("id", answerIdList.get(position - 1));
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 4) { // 评论问题
						Intent intent = new Intent(getApplicationContext(), QuestionCommentActivity.class);
						intent.putExtra("id", questionIdList.get(position - 1));
						intent.putExtra("source", "question_detail");
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 5) { // 回答评论
						Intent intent = new Intent(getApplicationContext(), AnswerCommentActivity.class);
						intent.putExtra("id", answerIdList.get(position - 1));
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 6) { // 问题评论
						Intent intent = new Intent(getApplicationContext(), QuestionCommentActivity.class);
						intent.putExtra("id", questionIdList.get(position - 1));
						intent.putExtra("source", "question_detail");
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 7) { // 评论回复
						Intent intent = new Intent(getApplicationContext(), AnswerCommentActivity.class);
						intent.putExtra("id", answerIdList.get(position - 1));
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 8) { // 问题回复
						Intent intent = new Intent(getApplicationContext(), QuestionCommentActivity.class);
						intent.putExtra("id", questionIdList.get(position - 1));
						intent.putExtra("source", "question_detail");
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 9) { // 收藏回答
						Intent intent = new Intent(getApplicationContext(), AnswerDetailActivity.class);
						intent.putExtra("id", answerIdList.get(position - 1));
						startActivity(intent);
					} else if (noticeTypeList.get(position - 1) == 10) { // 关注问题
					}
				}
			});
		}
	}

	/**
	 * Called on pull-up. page is raised before the task starts because doInBackground reads the
	 * field to build the URL; once hasMore is false no request is made and the pull just ends.
	 */
	public void loadMoreMyNotice() {
		if (hasMore) { // 加载数据
			page++;

			MyApp appState = ((MyApp) getApplicationContext());
			MyNoticeTask mynoticetask = new MyNoticeTask(this, false);
			mynoticetask.execute(appState.getLoginId());
		} else { // 完成刷新
			pullToRefreshListView.onRefreshComplete();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// The cancel button
	public void cancel(View view) {
		finish();
	}

	/**
	 * 设置已读消息状态
	 */
	class ReadAllNoticeTask extends AsyncTask<String, Integer, String> {
		public ReadAllNoticeTask() {
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Unlike the page load, this request sends the login id as a UTF-8 form body.
			HttpPost request = new HttpPost(Constants.READ_ALL_NOTICE_URL);

			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("loginId", params[0]));

			try {
				request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(request); // 发出请求并等待响应
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 如果状态码为200,就是正常返回
					String result = EntityUtils.toString(response.getEntity());
					return result;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// A non-200 reply or an exception ends here with a status 1 reply, which onPostExecute
			// of this task ignores like any other.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Both outcomes are left empty, so the reply changes nothing on screen; a parse error
			// is only printed.
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
				} else if (json.getInt("status") == 0) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 我的通知消息
	 */
	class MyNoticeTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * firstLoad decides whether a dialog is shown, and a null dialog later marks the task as a
		 * pull-up when a request fails.
		 */
		public MyNoticeTask(Context context, boolean firstLoad) {
			if (firstLoad) {
				pdialog = new ProgressDialog(context, 0);
				pdialog.setMessage("加载中");
				pdialog.show();
			}
		}

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// page and count are read from the activity when the task runs, so they reflect the
			// increment made in loadMoreMyNotice.
			HttpPost request = new HttpPost(Constants.MY_NOTICE_URL + "?page=" + page + "&count=" + count + "&loginId=" + params[0]);
			try {
				HttpResponse response = new DefaultHttpClient().execute(request); // 发出请求并等待响应
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 如果状态码为200,就是正常返回
					String result = EntityUtils.toString(response.getEntity());
					return result;
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// A non-200 reply or an exception ends here with a status 1 reply whose errno is not
			// 500, so the general error message is shown.
			return "{status:1, errno:1234}";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the first-load task has a dialog; pull-up tasks leave it null.
			if (pdialog != null) {
				pdialog.dismiss();
			}

			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
					// A failed pull-up gives its page back, so the next pull-up asks for it again.
					if (pdialog == null) {
						page--;
					}
					pullToRefreshListView.onRefreshComplete();
				} else if (json.getInt("status") == 0) {
					JSONArray noticeList = json.getJSONObject("result").getJSONArray("noticeList");
					// hasMore is settled from the page length before any notice is read, so a page
					// that breaks off midway still counts as full or short by its reported length.
					if (noticeList.length() < count) {
						hasMore = false;
					}

					// An empty first page hides the list and shows the empty-state text; an empty
					// later page adds nothing and only refreshes the adapter.
					if (page == 0 && noticeList.length() == 0) {
						pullToRefreshListView.setVisibility(View.GONE);
						no_my_notice.setText(R.string.no_my_notice);
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					} else {
						for (int i = 0; i < noticeList.length(); i++) {
							JSONObject notice = (JSONObject) noticeList.get(i);
							// The first entry of triggers supplies the user shown on the row.
							// Every notice needs a non-empty triggers array plus object and
							// question. If any of these or a later field is missing, an exception
							// stops the loop, the rest of the page is skipped and the catch drops
							// what that notice had added.
							JSONObject user = (JSONObject) notice.getJSONArray("triggers").get(0);
							JSONObject object = notice.getJSONObject("object");
							JSONObject question = notice.getJSONObject("question");

							userIdList.add(user.getString("id"));
							userPicList.add(user.getString("headPic"));
							userNameList.add(user.getString("userName"));
							userLevelList.add(user.getInt("level"));

							noticeTypeList.add(notice.getInt("type"));

							// Row text by type: 1 and 9 get a fixed sentence, 5, 7 and 8 get a
							// prefix followed by subject.content, which those types must carry,
							// and every other type gets an empty string.
							if (notice.getInt("type") == 1) { // 回答投票
								contentList.add("投票支持了你的答案");
							} else if (notice.getInt("type") == 5) { // 评论回答
								contentList.add("评论了你的答案：" + notice.getJSONObject("subject").getString("content"));
							} else if (notice.getInt("type") == 7) { // 评论回复
								contentList.add("回复了你的评论：" + notice.getJSONObject("subject").getString("content"));
							} else if (notice.getInt("type") == 8) { // 问题回复
								contentList.add("回复了你的评论：" + notice.getJSONObject("subject").getString("content"));
							} else if (notice.getInt("type") == 9) { // 收藏回答
								contentList.add("收藏了你的答案");
							} else {
								contentList.add("");
							}

							addtimeList.add(notice.getString("addTimeStr"));

							questionIdList.add(question.getString("id"));
							questionPicList.add(question.getString("pic"));

							// For type 7 the answer id comes from object.aid and for every other
							// type from object.id; this is the id the click handler sends for
							// types that open an answer.
							if (notice.getInt("type") == 7) { // 评论回复
								answerIdList.add(object.getString("aid"));
							} else {
								answerIdList.add(object.getString("id"));
							}
						}
						adapter.notifyDataSetChanged();
						pullToRefreshListView.onRefreshComplete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// answerIdList is filled last, so its size counts the whole notices; the other lists
				// lose the entries of one that broke off, and the notices before it are shown.
				for (List<?> list : Arrays.<List<?>>asList(userIdList, userPicList, userNameList, userLevelList, contentList, addtimeList, questionIdList, questionPicList, noticeTypeList)) {
					// Worked case: with 20 notices already listed, a notice that throws after
					// questionPicList was filled leaves answerIdList at 20 and some other lists at
					// 21, so subList(20, 21) drops the extra entry. A failure before the loop,
					// such as an unreadable reply, leaves all sizes equal and clears nothing.
					list.subList(answerIdList.size(), list.size()).clear();
				}
				adapter.notifyDataSetChanged();
				pullToRefreshListView.onRefreshComplete();
			}
		}
	}
}
