/*
 * Binds a list of Goods to list rows and wires each row's buttons to network requests. getView
 * inflates a row or reuses one, keeps its child views in a ViewHolder stored as the row's tag, and
 * fills in text, images and which action panels show. It then sets click listeners that capture
 * that row's Goods. The follow, unfollow, vote and price listeners check the login held by MyApp
 * and open LoginActivity when there is none; otherwise they start one of the inner AsyncTasks,
 * which POST the login id and goods id as a form and act on the JSON reply. The listeners also
 * change the Goods object itself, so later redraws agree with what the click showed.
 */
package zenmenix.shiqu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.WebviewActivity;
import zenmenix.shiqu.goods.BuyActivity;
import zenmenix.shiqu.goods.BuyerActivity;
import zenmenix.shiqu.goods.Goods;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.task.DownloadImageTask;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CustomGoodsListAdapter extends BaseAdapter {

	/**
	 * The list passed to the constructor replaces this one and is held by reference, not copied.
	 * getCount reads its size and getView reads its entries by position, so changes made by the
	 * caller show after the adapter is told to redraw.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * activity is used only to build the purchase confirmation dialog, which needs an Activity
	 * window. context serves everything else: inflating rows, reaching MyApp, starting activities,
	 * showing messages and running the tasks.
	 */
	public Activity activity;
	public Context context;
	public LayoutInflater inflater;
	/**
	 * When false, getView hides each row's question title line.
	 */
	public boolean showQuestionTitle;

	public CustomGoodsListAdapter(Activity activity, Context context, List<Goods> goodsList, boolean showQuestionTitle) {
		this.activity = activity;
		this.context = context;
		this.goodsList = goodsList;
		this.showQuestionTitle = showQuestionTitle;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return goodsList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds a row's child views, looked up once when the row is inflated and stored as its tag, so
	 * a reused row skips the findViewById calls.
	 */
	public static class ViewHolder {
		TextView textview_question_title, textview_goods_name, textview_goods_description, textview_user_username, textview_add_time, textview_goods_price, textview_vote, textview_vote_pressed;
		ImageView imageview_goods_pic, imageview_user_headpic;
		LinearLayout layout_add, layout_added, layout_buy, layout_price, layout_bought, layout_sold, layout_vote, layout_vote_pressed;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row is offered for reuse, so one is inflated and its views
		// are looked up. Otherwise the holder saved in the tag gives the same views.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listview_item_goods, null);
			holder.textview_question_title = (TextView) convertView.findViewById(R.id.textview_question_title);
			holder.imageview_goods_pic = (ImageView) convertView.findViewById(R.id.imageview_goods_pic);
			holder.textview_goods_name = (TextView) convertView.findViewById(R.id.textview_goods_name);
			holder.textview_goods_description = (TextView) convertView.findViewById(R.id.textview_goods_description);
			holder.imageview_user_headpic = (ImageView) convertView.findViewById(R.id.imageview_user_headpic);
			holder.textview_user_username = (TextView) convertView.findViewById(R.id.textview_user_username);
			holder.textview_add_time = (TextView) convertView.findViewById(R.id.textview_add_time);
			holder.textview_goods_price = (TextView) convertView.findViewById(R.id.textview_goods_price);

			holder.layout_add = (LinearLayout) convertView.findViewById(R.id.layout_add);
			holder.layout_added = (LinearLayout) convertView.findViewById(R.id.layout_added);
			holder.layout_buy = (LinearLayout) convertView.findViewById(R.id.layout_buy);
			holder.layout_price = (LinearLayout) convertView.findViewById(R.id.layout_price);
			holder.layout_bought = (LinearLayout) convertView.findViewById(R.id.layout_bought);
			holder.layout_sold = (LinearLayout) convertView.findViewById(R.id.layout_sold);

			holder.layout_vote_pressed = (LinearLayout) convertView.findViewById(R.id.layout_vote_pressed);
			holder.layout_vote = (LinearLayout) convertView.findViewById(R.id.layout_vote);
			holder.textview_vote_pressed = (TextView) convertView.findViewById(R.id.textview_vote_pressed);
			holder.textview_vote = (TextView) convertView.findViewById(R.id.textview_vote);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// position ranges from 0 to getCount() - 1 and indexes goodsList directly.
		final Goods goods = goodsList.get(position);

		holder.textview_question_title.setText("来自“" + goods.getQuestionTitle() + "”");
		if (!showQuestionTitle)
			holder.textview_question_title.setVisibility(View.GONE);

		// Each call starts a new download task for this row's image view, and the same happens for
		// the user picture below.
		new DownloadImageTask(holder.imageview_goods_pic).execute(goods.getPic());

		holder.textview_goods_name.setText(goods.getName());
		holder.textview_goods_description.setText(goods.getDescription());

		new DownloadImageRoundCornerTask(holder.imageview_user_headpic).execute(goods.getUserPic());

		holder.textview_user_username.setText(goods.getUserName());
		// A user level of 1 gets its own name color, and any other level gets the other color.
		if (goods.getUserLevel() == 1)
			holder.textview_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		else
			holder.textview_user_username.setTextColor(Color.parseColor("#FF333333"));

		holder.textview_add_time.setText(goods.getAddTime());

		// a recycled row may still show the state of the previous item
		if (goods.getIsFollow() == 0) {
			holder.layout_add.setVisibility(View.VISIBLE);
			holder.layout_added.setVisibility(View.GONE);
		} else {
			holder.layout_added.setVisibility(View.VISIBLE);
			holder.layout_add.setVisibility(View.GONE);
		}

		// All four action panels are hidden first, so exactly one is shown below, whatever a
		// reused row showed before. The checks run in order: type 0 shows the buy link; otherwise
		// a bought item shows the bought panel, a count of 0 shows sold out, and only after that
		// the price. For example, type 1, not bought, count 3 and price 20 shows the price panel
		// reading 20.
		holder.layout_buy.setVisibility(View.GONE);
		holder.layout_bought.setVisibility(View.GONE);
		holder.layout_sold.setVisibility(View.GONE);
		holder.layout_price.setVisibility(View.GONE);
		if (goods.getType() == 0)
			holder.layout_buy.setVisibility(View.VISIBLE);
		else if (goods.isBought())
			holder.layout_bought.setVisibility(View.VISIBLE);
		else if (goods.getCount() == 0)
			holder.layout_sold.setVisibility(View.VISIBLE);
		else {
			holder.textview_goods_price.setText(String.valueOf(goods.getPrice()));
			holder.layout_price.setVisibility(View.VISIBLE);
		}

		if (goods.getIsVote() == 0) {
			holder.layout_vote.setVisibility(View.VISIBLE);
			holder.layout_vote_pressed.setVisibility(View.GONE);
		} else {
			holder.layout_vote_pressed.setVisibility(View.VISIBLE);
			holder.layout_vote.setVisibility(View.GONE);
		}
		// Both vote panels get the same count, so whichever one is visible shows the current
		// total.
		holder.textview_vote_pressed.setText(String.valueOf(goods.getStVote()));
		holder.textview_vote.setText(String.valueOf(goods.getStVote()));

		// A final copy lets the anonymous listeners below reach this row's views.
		final ViewHolder itemHolder = holder;

		// Listeners are set again on every call, because a reused row would otherwise keep
		// handlers bound to the Goods it showed before. Tapping the picture or the name opens the
		// same user page.
		holder.imageview_user_headpic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
				// Every launch in this file sets it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", String.valueOf(goods.getUserId()));
				context.startActivity(intent);
			}
		});

		holder.textview_user_username.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", String.valueOf(goods.getUserId()));
				context.startActivity(intent);
			}
		});

		holder.layout_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login state comes from the application object. Without a login, the user is sent
				// to LoginActivity with source elite_goods and no request is made.
				MyApp appState = ((MyApp) context.getApplicationContext());
				if (!appState.isLogin()) {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("source", "elite_goods");
					context.startActivity(intent);
				} else {
					FollowGoodsTask followTask = new FollowGoodsTask(context);
					// The task params are login id, goods id and type. The type picks between the
					// two follow URLs in doInBackground.
					followTask.execute(appState.getLoginId(), String.valueOf(goods.getId()), String.valueOf(goods.getType()));

					// The row flips at once without waiting for the server, and a failed request
					// only shows a message. goods keeps the follow too, so the next getView for
					// this item shows it.
					itemHolder.layout_add.setVisibility(View.GONE);
					itemHolder.layout_added.setVisibility(View.VISIBLE);
					goods.setIsFollow(1);
				}
			}
		});

		// Mirrors the add listener: it sends the cancel request and flips the row back to not
		// followed at once, without waiting for the reply.
		holder.layout_added.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApp appState = ((MyApp) context.getApplicationContext());
				if (!appState.isLogin()) {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("source", "elite_goods");
					context.startActivity(intent);
				} else {
					CancelFollowGoodsTask cancelFollowTask = new CancelFollowGoodsTask(context);
					cancelFollowTask.execute(appState.getLoginId(), String.valueOf(goods.getId()), String.valueOf(goods.getType()));

					itemHolder.layout_add.setVisibility(View.VISIBLE);
					itemHolder.layout_added.setVisibility(View.GONE);
					goods.setIsFollow(0);
				}
			}
		});

		holder.layout_vote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApp appState = ((MyApp) context.getApplicationContext());
				// Voting needs a login too, like following.
				if (!appState.isLogin()) {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("source", "elite_goods");
					context.startActivity(intent);
					return;
				}
				// The vote params match the follow task: login id, goods id and type.
				VoteGoodsTask voteTask = new VoteGoodsTask(context);
				voteTask.execute(appState.getLoginId(), String.valueOf(goods.getId()), String.valueOf(goods.getType()));

				// Shows the count plus one locally. goods keeps the vote too, so a later redraw
				// of the row shows it.
				itemHolder.textview_vote_pressed.setText(String.valueOf(goods.getStVote() + 1));
				itemHolder.textview_vote.setText(String.valueOf(goods.getStVote() + 1));
				goods.setIsVote(1);
				// setStVote runs after the two setText calls, which read the old count and add
				// one. With a count of 5, both texts show 6 and then 6 is stored; doing the store
				// first would display 7.
				goods.setStVote(goods.getStVote() + 1);

				itemHolder.layout_vote_pressed.setVisibility(View.VISIBLE);
				itemHolder.layout_vote.setVisibility(View.GONE);
			}
		});

		// The buy link needs no login. It opens the goods' link in WebviewActivity.
		holder.layout_buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebviewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", "宝贝详情");
				intent.putExtra("url", goods.getLink());
				context.startActivity(intent);
			}
		});

		holder.layout_price.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApp appState = ((MyApp) context.getApplicationContext());
				if (!appState.isLogin()) {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("source", "elite_goods");
					context.startActivity(intent);
				} else {
					// The dialog is built on activity, because a dialog needs an Activity window,
					// and its title shows the price. Only the positive button starts BuyTask, with
					// login id, goods id and the goods' user name as params. The negative button
					// only closes the dialog.
					new AlertDialog.Builder(activity).setTitle("以" + goods.getPrice() + "点声望购买此产品？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MyApp appState = ((MyApp) context.getApplicationContext());
							BuyTask buyTask = new BuyTask(context, goods);
							buyTask.execute(appState.getLoginId(), String.valueOf(goods.getId()), goods.getUserName());
						}
					}).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
				}
			}
		});

		holder.layout_sold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A sold-out item only shows a message and makes no request.
				Utils.showMsg(context, "商品已售空");
			}
		});

		holder.layout_bought.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a bought item, the info-filled flag picks the screen. If it is set,
				// BuyerActivity opens with the gid. If not, BuyActivity opens with the gid and the
				// goods' user name.
				if (goods.isInfoFilled()) {
					Intent intent = new Intent(context, BuyerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("gid", String.valueOf(goods.getId()));
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, BuyActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("gid", String.valueOf(goods.getId()));
					intent.putExtra("user", goods.getUserName());
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	/**
	 * Buys one Goods item. doInBackground posts the purchase and onPostExecute reads the JSON
	 * reply. On success it marks the Goods bought, redraws the list and opens BuyActivity. gid and
	 * user are copied from the execute params in doInBackground and read later in onPostExecute,
	 * which runs after that method returns.
	 */
	class BuyTask extends AsyncTask<String, Integer, String> {

		Context context;
		String gid;
		String user;
		Goods goods;

		public BuyTask(Context context, Goods goods) {
			this.context = context;
			this.goods = goods;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String resp) {
			try {
				JSONObject json = new JSONObject(resp);

				// status 1 is a failure, and errno picks the message: 500 means not logged in, 320
				// means not enough reputation, and anything else shows a generic error. The 1234
				// of the fallback reply falls into that last case. status 0 is success, and any
				// other status does nothing.
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500)
						Utils.showMsg(context, "用户未登录");
					else if (json.getInt("errno") == 320)
						Utils.showMsg(context, "购买所需声望不足");
					else
						Utils.showMsg(context, "系统异常");

				} else if (json.getInt("status") == 0) {
					// Mark the goods as bought, so whichever view shows its row shows that, before
					// opening BuyActivity with the gid and seller name passed to execute.
					goods.setBought(true);
					notifyDataSetChanged();

					Intent intent = new Intent(context, BuyActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("gid", gid);
					intent.putExtra("user", user);
					context.startActivity(intent);
				}

			} catch (Exception e) {
				// Reached when resp is not JSON, lacks status, or lacks errno on a failure. The
				// error is only printed, and the user sees no message.
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			// The buy request uses a single fixed URL and sends no type. The params are login id,
			// goods id and user name, and only the first two are posted.
			HttpPost request = new HttpPost(Constants.BUY_GOODS_Q_URL);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("loginId", params[0]));
			postParams.add(new BasicNameValuePair("gid", params[1]));
			gid = params[1];
			user = params[2];

			try {
				request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Only the body of an HTTP 200 reply is returned. Any other status, or an
				// exception while sending or reading, falls through to the fallback reply below.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// org.json accepts this lenient text despite the unquoted keys and reads it as status
			// 1, so the caller shows an error message instead of failing to parse.
			return "{status:1, errno:1234}";
		}
	}

	/**
	 * Sends one vote. The row was already updated by the click, so the reply matters only on
	 * failure: status 1 shows a generic error, and status 0 does nothing.
	 */
	class VoteGoodsTask extends AsyncTask<String, Integer, String> {

		Context context;

		public VoteGoodsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String resp) {
			try {
				JSONObject json = new JSONObject(resp);

				if (json.getInt("status") == 1) {
					Utils.showMsg(context, "系统异常");
				} else if (json.getInt("status") == 0) {
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request;
			// A type of "0" selects the A vote URL, and any other type selects the Q URL. The
			// follow and cancel tasks split the same way.
			if (params[2].equals("0"))
				request = new HttpPost(Constants.VOTE_GOODS_A_URL);
			else
				request = new HttpPost(Constants.VOTE_GOODS_Q_URL);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("loginId", params[0]));
			postParams.add(new BasicNameValuePair("gid", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			// The same fallback as the buy task. A failed vote shows the generic error, but the
			// count already shown stays raised.
			return "{status:1, errno:1234}";
		}
	}

	/**
	 * Sends a follow for one goods item. It shows a generic error on status 1, including the
	 * fallback reply, and a success message on status 0.
	 */
	class FollowGoodsTask extends AsyncTask<String, Integer, String> {

		Context context;

		public FollowGoodsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String resp) {
			try {
				JSONObject json = new JSONObject(resp);

				int status = json.getInt("status");
				if (status == 1) {
					Utils.showMsg(context, "系统异常");
				} else if (status == 0) {
					Utils.showMsg(context, "加入成功");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request;
			// The same type split as the vote task: "0" selects the A follow URL, anything else
			// the Q URL.
			if (params[2].equals("0"))
				request = new HttpPost(Constants.FOLLOW_GOODS_A_URL);
			else
				request = new HttpPost(Constants.FOLLOW_GOODS_Q_URL);

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("loginId", params[0]));
			postParams.add(new BasicNameValuePair("gid", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}
	}

	/**
	 * Sends an unfollow. Like the vote task, it stays silent on status 0 and shows a generic error
	 * on status 1, which includes the fallback reply after a failed request.
	 */
	class CancelFollowGoodsTask extends AsyncTask<String, Integer, String> {

		Context context;

		public CancelFollowGoodsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String resp) {
			try {
				JSONObject json = new JSONObject(resp);

				if (json.getInt("status") == 1) {
					Utils.showMsg(context, "系统异常");
				} else if (json.getInt("status") == 0) {
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... params) {
			HttpPost request;
			// "0" selects the A cancel URL, and any other type selects the Q URL, matching the URL
			// the follow task used for the same goods.
			if (params[2].equals("0"))
				request = new HttpPost(Constants.CANCEL_FOLLOW_GOODS_A_URL);
			else
				request = new HttpPost(Constants.CANCEL_FOLLOW_GOODS_Q_URL);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("loginId", params[0]));
			postParams.add(new BasicNameValuePair("gid", params[1]));

			try {
				request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
			return "{status:1, errno:1234}";
		}
	}
}
