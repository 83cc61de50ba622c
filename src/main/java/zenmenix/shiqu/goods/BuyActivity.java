/*
 * Collects receiver, phone and address for the goods item whose gid arrives in the launching
 * Intent, then posts them with the login id to the server. submit checks the network first and
 * then requires all three fields to be non-empty. Only then does it start ModBuyerTask. The task
 * shows a progress dialog as soon as it is constructed, posts the form on a background thread and,
 * in onPostExecute, dismisses the dialog and turns the JSON status into a message. On success it
 * calls close to finish the screen.
 */
package zenmenix.shiqu.goods;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;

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

public class BuyActivity extends BaseActivity {
	private EditText edittext_receiver;
	private EditText edittext_phone;
	private EditText edittext_address;
	private TextView textview_buy_intro;
	/**
	 * Read once in onCreate and sent as the second task parameter.
	 */
	private String gid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		edittext_receiver = (EditText)findViewById(R.id.edittext_receiver);
		edittext_phone = (EditText)findViewById(R.id.edittext_phone);
		edittext_address = (EditText)findViewById(R.id.edittext_address);
		textview_buy_intro = (TextView)findViewById(R.id.textview_buy_intro);
		
		Intent intent = getIntent();
		gid = intent.getStringExtra("gid");
		String user = intent.getStringExtra("user");
		// The user extra is placed between two string resources; if the extra is absent, string
		// concatenation inserts the text null.
		textview_buy_intro.setText(getResources().getString(R.string.textview_buy_intro1) + user + getResources().getString(R.string.textview_buy_intro2));
		// Only warns here; the form still appears, and submit checks the network again.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}
	}
	
	public void onPause() {
		super.onPause();
		// The Umeng analytics session is paused and resumed in step with the activity lifecycle.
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
	 * Called from ModBuyerTask after a successful submit.
	 */
	public void close(){
		finish();
	}
	
	public void submit(View v){
		//1. check network connection
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
		}else{
			//2. check fields
			if (Utils.isEmpty(edittext_receiver.getText()) || Utils.isEmpty(edittext_phone.getText()) || Utils.isEmpty(edittext_address.getText())) {
				Utils.showMsg(getApplicationContext(), "请完整填写收货信息");
			}else{
				//submit
				MyApp appState = ((MyApp)getApplicationContext());
				ModBuyerTask modbuyertask = new ModBuyerTask(this);
				// The argument order must match the params indices read in doInBackground:
				// loginId, gid, receiver, phone, address.
				modbuyertask.execute(appState.getLoginId(), gid, edittext_receiver.getText().toString(), edittext_phone.getText().toString(), edittext_address.getText().toString());
			}
		}
	}
	
	class ModBuyerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		
		public ModBuyerTask(Context context){
			// The dialog is shown by the constructor, so it appears before execute and stays until
			// onPostExecute dismisses it.
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override 
		protected String doInBackground(String... params) {
			HttpPost request = new HttpPost(Constants.MOD_BUYER_URL);
			List <NameValuePair> httpParams = new ArrayList <NameValuePair>();
			
			httpParams.add(new BasicNameValuePair("loginId", params[0]));
			httpParams.add(new BasicNameValuePair("gid", params[1]));
			httpParams.add(new BasicNameValuePair("receiver", params[2]));
			httpParams.add(new BasicNameValuePair("phone", params[3]));
			httpParams.add(new BasicNameValuePair("address", params[4]));			
			
			try { 
				request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8")); 
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				// Only a 200 response body is returned; any other status or any exception falls
				// through to the fallback string.
				if(httpResponse.getStatusLine().getStatusCode() ==200) {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					return strResult;
				}
			}
			catch (Exception e) {
				System.err.println(e.toString());
			}
			// The lenient org.json parser reads this as status 1, so onPostExecute takes its
			// failure branch.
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
        	// The dialog is dismissed first so it closes even when parsing below throws.
        	pdialog.dismiss();
        	try {
    			JSONObject json = new JSONObject(result);
    			// Status 1 with errno 500 gives the not-logged-in message; any other errno, such
    			// as the fallback's, gives the generic error message.
    			if(json.getInt("status")==1) {
    				if(json.getInt("errno")==500){
    					Utils.showMsg(getApplicationContext(), "用户未登录");
    				} else{
    					Utils.showMsg(getApplicationContext(), "系统异常");
    				}
    			} else if(json.getInt("status")==0) {
    				Utils.showMsg(getApplicationContext(), "提交成功");
    				close();
    			}
    		} catch (Exception e) { 
    			e.printStackTrace();
    		}
        }
	}
	
}
