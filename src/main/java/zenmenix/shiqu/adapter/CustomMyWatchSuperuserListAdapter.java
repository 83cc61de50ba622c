/*
 * Binds a list of watched users to list rows, each showing an image, a user name and an
 * introduction taken from three parallel lists at the row's position. picList sets the row count,
 * so userList and introduceList must be at least as long. Row views are reused through a
 * ViewHolder tag, and the image is loaded with DownloadImageRoundCornerTask on every bind.
 */
package zenmenix.shiqu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.R;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;

import java.util.List;

// 我关注的大V
public class CustomMyWatchSuperuserListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public List<String> picList;
	public List<String> userList;
	public List<String> introduceList;
	public Context context;
	
	public CustomMyWatchSuperuserListAdapter(Context context, List<String> picList,
			List<String> userList, List<String> introduceList) {
		super();
		this.context = context;
		this.picList = picList;
		this.userList = userList;
		this.introduceList = introduceList;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Only picList is measured, so a shorter userList or introduceList makes getView throw
		// IndexOutOfBoundsException.
		return picList.size();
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
			convertView = inflater.inflate(R.layout.listview_item_my_watch_superuser, null);
			viewHolder = new ViewHolder();
			viewHolder.imageview_user_pic = (ImageView)convertView.findViewById(R.id.imageview_user_pic);
			viewHolder.textview_user_username = (TextView)convertView.findViewById(R.id.textview_user_username);
			viewHolder.textview_user_introduce = (TextView)convertView.findViewById(R.id.textview_user_introduce);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Runs on reused views as well, so each recycled image view gets a request for its new
		// row's picture.
		new DownloadImageRoundCornerTask(viewHolder.imageview_user_pic).execute(picList.get(position));
		viewHolder.textview_user_username.setText(userList.get(position));
		viewHolder.textview_user_introduce.setText(introduceList.get(position));

		return convertView;
	}
	
	public static class ViewHolder {
		ImageView imageview_user_pic;
		TextView textview_user_username;
		TextView textview_user_introduce;
	}
}
