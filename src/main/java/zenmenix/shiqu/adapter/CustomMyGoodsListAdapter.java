/*
 * Builds one ListView row per goods item, with the picture fetched by DownloadImageTask and four
 * text fields filled from the Goods getters. Rows are recycled. A row is inflated only when the
 * ListView has none to reuse, and its child views are looked up once and kept in a ViewHolder tag.
 */
package zenmenix.shiqu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zenmenix.shiqu.R;
import zenmenix.shiqu.goods.Goods;
import zenmenix.shiqu.task.DownloadImageTask;

import java.util.List;

/**
 * List rows for the user's own goods. The list passed in is held as is, so changes to it show
 * after notifyDataSetChanged.
 */
public class CustomMyGoodsListAdapter extends BaseAdapter {

	private List<Goods> goodsList;
	public Context context;
	public LayoutInflater inflater;

	public CustomMyGoodsListAdapter(Context context, List<Goods> goodsList) {
		this.context = context;
		this.goodsList = goodsList;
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
	 * Holds the row's child views, so a reused row skips findViewById.
	 */
	public static class ViewHolder {
		TextView textview_question_title, textview_goods_name, textview_goods_description, textview_goods_price;
		ImageView imageview_goods_pic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			// The row is inflated without a parent, so the layout params on the XML root are
			// dropped.
			convertView = inflater.inflate(R.layout.listview_item_my_goods, null);
			holder.imageview_goods_pic = (ImageView) convertView.findViewById(R.id.imageview_goods_pic);
			holder.textview_goods_name = (TextView) convertView.findViewById(R.id.textview_goods_name);
			holder.textview_goods_description = (TextView) convertView.findViewById(R.id.textview_goods_description);
			holder.textview_question_title = (TextView) convertView.findViewById(R.id.textview_question_title);
			holder.textview_goods_price = (TextView) convertView.findViewById(R.id.textview_goods_price);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Goods goods = goodsList.get(position);

		// A download starts each time a row is bound, including a reused row.
		new DownloadImageTask(holder.imageview_goods_pic).execute(goods.getPic());
		holder.textview_goods_name.setText(goods.getName());
		holder.textview_goods_description.setText(goods.getDescription());
		// The title is wrapped in Chinese quotation marks after a fixed prefix.
		holder.textview_question_title.setText("来自“" + goods.getQuestionTitle() + "”");
		// The integer price shows as plain digits; for example, 25 becomes "25".
		holder.textview_goods_price.setText(String.valueOf(goods.getPrice()));

		return convertView;
	}
}
