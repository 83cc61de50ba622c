/*
 * Shows the stored delivery details for one goods item, fetched from the server by login id and
 * the gid extra. onCreate looks up the views and starts GetBuyerTask only when the network is
 * available. The task posts both values on a background thread, and onPostExecute dismisses its
 * progress dialog. On status 0 it fills the receiver, phone and address fields and the intro line
 * from the nested result.buyer object. A contact button opens FeedbackActivity with a fixed title
 * extra.
 */
package zenmenix.shiqu.goods;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.setting.FeedbackActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BuyerActivity extends BaseActivity {
	private TextView textview_receiver;
	private TextView textview_phone;
	private TextView textview_address;
	private TextView textview_buyer_intro;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyer);
		// Without a network the views are not looked up and no request is sent, so the screen
		// keeps its layout defaults.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}else{
			textview_receiver = (TextView)findViewById(R.id.textview_receiver);
			textview_phone = (TextView)findViewById(R.id.textview_phone);
			textview_address = (TextView)findViewById(R.id.textview_address);
			textview_buyer_intro = (TextView)findViewById(R.id.textview_buyer_intro);
			
			Intent intent = getIntent();
			String gid = intent.getStringExtra("gid");
			MyApp appState = ((MyApp)getApplicationContext());
			GetBuyerTask getbuyertask = new GetBuyerTask(this);
			// The parameter order matches doInBackground: params[0] is loginId and params[1] is
			// gid.
			getbuyertask.execute(appState.getLoginId(), gid);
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
	
	public void cancel(View v){
		finish();
	}
	
	/**
	 * Hands FeedbackActivity the heading it should show through the title extra.
	 */
	public void contact_shiqu(View v){
		Intent intent = new Intent(BuyerActivity.this, FeedbackActivity.class);
		intent.putExtra("title", "联系识趣");
		startActivity(intent);
	}
	
	class GetBuyerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		
		public GetBuyerTask(Context context){
			// Shown at construction and dismissed first thing in onPostExecute.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override 
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.GET_BUYER_URL);
			List <NameValuePair> httpParams = new ArrayList <NameValuePair>();
			
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("gid", params[1]));			
			
			try { 
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8")); 
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				// Any status other than 200, or any exception, returns the fallback string below.
				if(httpResponse.getStatusLine().getStatusCode() ==200) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					return strResult;
				}
			}
			catch (Exception e) {
				System.err.println(e.toString());
			}
			// Parsed as status 1, which shows the generic error message.
			return "{status:1, errno:1234}";
		}
		
		protected void onPreExecute() { }
		
	    @Override 
        protected void onProgressUpdate(Integer... values) { }
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
        @Override
        protected void onPostExecute(String result) {
        	pdialog.dismiss();
        	try {
    			JSONObject json = new JSONObject(result);
    			// Every status-1 reply shows the same message; errno is not examined here.
    			if(json.getInt("status")==1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
    			} else if(json.getInt("status")==0) {
    				// get buyer
    				JSONObject buyer = json.getJSONObject("result").getJSONObject("buyer");
    				JSONObject user = buyer.getJSONObject("goods").getJSONObject("user");
    				textview_receiver.setText(buyer.getString("receiver"));
    				textview_phone.setText(buyer.getString("phone"));
    				textview_address.setText(buyer.getString("address"));
    				// The seller's user name comes first, followed by the intro string resource.
    				textview_buyer_intro.setText(user.getString("userName") + getResources().getString(R.string.textview_buyer_intro));
    			}
    		} catch (Exception e) { 
    			// A missing key throws here; any fields already set keep their new text.
    			e.printStackTrace();
    		}
        }
	}
	
}
