/*
 * Binds one editor-recommended article per list row from parallel lists that share the same
 * position index, with the row count taken from summaryList. Each bind sets the title, summary,
 * author name, introduction and vote count, starts an avatar download for the row's address, and
 * colours the name by the author's level. Taps on the avatar, the name or the introduction all
 * open UserDetailActivity with the row's user id. The adapter keeps no state beyond the lists,
 * which it holds by reference.
 */
package zenmenix.shiqu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.R;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.user.UserDetailActivity;

import java.util.List;

/**
 * 
 * @ClassName: CustomEditorRecommendListAdapter
 * @Description: 编辑推荐文章列表适配器
 * 
 */
public class CustomEditorRecommendListAdapter extends BaseAdapter {
	
	public Context context; // 运行上下文
	/**
	 * Entry i of every list describes row i, and each list must be at least as long as
	 * summaryList.
	 */
	public List<String> titleList;
	public List<String> summaryList;
	public List<String> userIdList;
	public List<String> headpicList;
	public List<String> userNameList;
	/**
	 * A value of 1 colours the name #FF4498DC and any other value #FF333333; a null entry throws
	 * NullPointerException when unboxed.
	 */
	public List<Integer> userLevelList;
	public List<String> userInstructionList;
	/**
	 * Counts are kept as strings and shown as they are; nothing in this adapter changes them.
	 */
	public List<String> voteList;

	public LayoutInflater inflater; // 视图容器

	public CustomEditorRecommendListAdapter(Context context,List<String> titleList,
			List<String> summaryList, List<String> userIdList,
			List<String> headpicList, List<String> userNameList,
			List<Integer> userLevelList, List<String> userInstructionList,
			List<String> voteList) {
		this.context = context;
		this.titleList = titleList;
		this.summaryList = summaryList;
		this.userIdList = userIdList;
		this.headpicList = headpicList;
		this.userNameList = userNameList;
		this.userLevelList = userLevelList;
		this.userInstructionList = userInstructionList;
		this.voteList = voteList;
		this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	/**
	 * 返回数据集合的条目数量
	 */
	public int getCount() {
		// Only summaryList sets the row count; if titleList or another list is shorter, getView
		// throws IndexOutOfBoundsException for the later rows.
		return summaryList.size();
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
		ViewHolder holder;
		// 动态加载视图
		if (convertView == null) {
			// A new row view is inflated once and its children are cached in the holder tag;
			// recycled views reuse that tag, and every field is overwritten below.
			holder = new ViewHolder();
			// 获取视图容器对象
			convertView = inflater.inflate(
					R.layout.listview_item_editor_recommend, null);

			// 获取文章标题
			holder.textview_editor_recommend_title = (TextView) convertView.findViewById(R.id.textview_editor_recommend_title);
			holder.textview_editor_recommend_summary = (TextView) convertView.findViewById(R.id.textview_editor_recommend_summary);
			
			holder.imageview_editor_recommend_user_headpic = (ImageView) convertView.findViewById(R.id.imageview_editor_recommend_user_headpic);
			holder.textview_editor_recommend_user_username = (TextView) convertView.findViewById(R.id.textview_editor_recommend_user_username);
			holder.textview_editor_recommend_user_introduce = (TextView) convertView.findViewById(R.id.textview_editor_recommend_user_introduce);
			holder.textview_editor_recommend_vote = (TextView) convertView.findViewById(R.id.textview_editor_recommend_vote);
					
			
			// 设置容器内控件的状态
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.textview_editor_recommend_title.setText(titleList.get(position));
		
		// 获取文章内容，必须存在
		holder.textview_editor_recommend_summary.setText(summaryList.get(position));
		
		// 获取用户头像地址，根据地址进行异步下载
		new DownloadImageRoundCornerTask(holder.imageview_editor_recommend_user_headpic)
			.execute(headpicList.get(position));
		// Listeners are set again on each bind so the captured position matches the recycled row;
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
		holder.imageview_editor_recommend_user_headpic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});

		// 获取用户名
		holder.textview_editor_recommend_user_username.setText(userNameList.get(position));
		// Both branches set a colour, so a recycled row never keeps the previous author's colour.
		if (userLevelList.get(position) == 1) {
			holder.textview_editor_recommend_user_username.setTextColor(Color.parseColor("#FF4498DC"));
		} else {
			holder.textview_editor_recommend_user_username.setTextColor(Color.parseColor("#FF333333"));
		}
		holder.textview_editor_recommend_user_username.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});

		// 获取用户简介
		holder.textview_editor_recommend_user_introduce.setText(userInstructionList.get(position));
		// Tapping the introduction opens the same profile as tapping the avatar or the name, using
		// the same user id.
		holder.textview_editor_recommend_user_introduce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", userIdList.get(position));
				context.startActivity(intent);
			}
		});

		// 获取赞同数
		holder.textview_editor_recommend_vote.setText(voteList.get(position));

		return convertView;
	}
	
	// 存放控件的对象
	public static class ViewHolder {
		
		TextView textview_editor_recommend_title;
		TextView textview_editor_recommend_summary;
		ImageView imageview_editor_recommend_user_headpic;
		TextView textview_editor_recommend_user_username;
		TextView textview_editor_recommend_user_introduce;
		TextView textview_editor_recommend_vote;

	}
	


}
