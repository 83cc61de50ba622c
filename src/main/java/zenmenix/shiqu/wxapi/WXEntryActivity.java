/*
 * Receives WeChat SDK callbacks. onCreate hands the launching intent to the IWXAPI, which calls
 * back onReq or onResp. A finished share shows a toast and closes the activity. A granted login
 * code starts three AsyncTasks in turn, each launched from the previous one's onPostExecute: the
 * first exchanges the code for access_token, openid and unionid, the second fetches nickname and
 * headimgurl, and the third logs in with unionid. Results pass between the tasks through the
 * activity's fields, which works because each task starts only after the previous one has written
 * them.
 */
package zenmenix.shiqu.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.profile.SetUsernameActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	/**
	 * Written by WeiXinGetAccessTokenTask.onPostExecute and read by WeiXinGetUserInfoTask and
	 * WeiXinLoginTask in their background work.
	 */
	private String access_token;
	private String openid;
	private String unionid;
	/**
	 * Written by WeiXinGetUserInfoTask.onPostExecute and handed to SetUsernameActivity by the
	 * login task.
	 */
	private String nickname;
	private String headimgurl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, Constants.WEIXIN_APPID, false);
		// This activity is the event handler, so whatever handleIntent dispatches arrives at onReq
		// or onResp below.
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// response type 2: message shared to WeChat, type 1: login authorization
		switch(resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// A login is not finished here; the task chain calls close() when it ends. A
			// successful response of any other type neither shows a toast nor finishes.
			if(2 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "分享到微信成功");
				finish();
			} else if(1 == resp.getType()) {
				// The cast assumes that type 1 responses are SendAuth.Resp.
				String code = ((SendAuth.Resp)resp).code;
				WeiXinGetAccessTokenTask get_access_token_task = new WeiXinGetAccessTokenTask(this);
				get_access_token_task.execute(code);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if(2 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "分享到微信取消");
			} else if(1 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "");
			}
			// Cancel, denial and every other error code finish the activity whatever the type.
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if(2 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "分享到微信失败");
			} else if(1 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "");
			}
			finish();
			break;
		default:
			if(2 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "分享到微信失败");
			} else if(1 == resp.getType()) {
				Utils.showMsg(getApplicationContext(), "");
			}
			finish();
			break;
		}
	}
	
	class WeiXinGetAccessTokenTask extends AsyncTask<String, Integer, String> {
		Context        context;
		ProgressDialog pdialog;
		
		public WeiXinGetAccessTokenTask(Context c) {
	        context = c;
	        // The progress dialog appears as soon as the task is constructed, before execute();
	        // only this first task shows one.
	        pdialog = new ProgressDialog(context, 0);
	        pdialog.setMessage("");
	        pdialog.show();
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
		protected String doInBackground(String... params) {
		    // Posts appid, secret, the code from params[0] and grant_type as a UTF-8 form; a
		    // non-200 status or any exception yields the fallback JSON instead of the response
		    // body.
		    HttpPost post = new HttpPost(Constants.WEIXIN_ACCESS_TOKEN_URL);
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("appid", Constants.WEIXIN_APPID));
	        nvps.add(new BasicNameValuePair("secret", Constants.WEIXIN_SECRET));
	        nvps.add(new BasicNameValuePair("code", params[0]));
	        nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
	        
	        try {
	        	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	    		DefaultHttpClient client = new DefaultHttpClient();
	    		
	    		HttpResponse response = client.execute(post);
	    		if(response.getStatusLine().getStatusCode() == 200) {
		    		HttpEntity entity = response.getEntity();
		    		return EntityUtils.toString(entity);
	    		}
	    	} catch(Exception e) {
	    		System.err.println(e.toString());
	    	}
	        // The fallback has no access_token, so getString in onPostExecute throws and the
	        // activity closes; org.json accepts its unquoted keys.
	        return "{status:1, errno:1234}";
		}

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Skips dismiss once the activity is destroyed; isDestroyed needs API level 17.
	    	if(!isDestroyed()) {
	    		pdialog.dismiss();
	    	}
	    	try {
		    	JSONObject json = new JSONObject(result);
		    	// A missing key, including unionid, throws and ends the flow through close().
		    	access_token = json.getString("access_token");
		    	openid = json.getString("openid");
		    	unionid = json.getString("unionid");
		    	
		    	// Started only after the fields above are set, because its background work reads
		    	// them.
		    	WeiXinGetUserInfoTask get_user_info_task = new WeiXinGetUserInfoTask();
		    	get_user_info_task.execute();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		close();
	    	}
	    }
	}
	
	class WeiXinGetUserInfoTask extends AsyncTask<String, Integer, String> {
	    public WeiXinGetUserInfoTask() {
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
		protected String doInBackground(String... params) {
		    // Sends the access_token and openid from the previous task and decodes the body as
		    // UTF-8.
		    HttpPost post = new HttpPost(Constants.WEIXIN_USERINFO_URL);
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("access_token", access_token));
	        nvps.add(new BasicNameValuePair("openid", openid));
	        nvps.add(new BasicNameValuePair("lang", ""));
	        
	        try {
	        	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	    		DefaultHttpClient client = new DefaultHttpClient();
	    		
	    		HttpResponse response = client.execute(post);
	    		if(response.getStatusLine().getStatusCode() == 200) {
		    		HttpEntity entity = response.getEntity();
		    		return EntityUtils.toString(entity, HTTP.UTF_8);
	    		}
	    	} catch(Exception e) {
	    		System.err.println(e.toString());
	    	}
	        return "{status:1, errno:1234}";
		}

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	try {
		    	JSONObject json = new JSONObject(result);
		    	// Same handling as the token step: a response without nickname or headimgurl,
		    	// including the fallback, closes the activity.
		    	nickname = json.getString("nickname");
		    	headimgurl = json.getString("headimgurl");
		    	
		    	WeiXinLoginTask weixin_login_task = new WeiXinLoginTask();
		    	weixin_login_task.execute();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		close();
	    	}
	    }
	}
	
	class WeiXinLoginTask extends AsyncTask<String, Integer, String> {
	    public WeiXinLoginTask() {
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
		protected String doInBackground(String... params) {
		    HttpPost post = new HttpPost(Constants.WEIXIN_LOGIN_URL);
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        // unionid is sent under the form key token.
	        nvps.add(new BasicNameValuePair("token", unionid));
	        
	        try {
	        	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	    		DefaultHttpClient client = new DefaultHttpClient();
	    		
	    		HttpResponse response = client.execute(post);
	    		if(response.getStatusLine().getStatusCode() == 200) {
		    		HttpEntity entity = response.getEntity();
		    		return EntityUtils.toString(entity);
	    		}
	    	} catch(Exception e) {
	    		System.err.println(e.toString());
	    	}
	        return "{status:1, errno:1234}";
		}

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	try {
		    	JSONObject json = new JSONObject(result);
		    	// Status 1, which the fallback JSON also carries, shows a toast and closes; a
		    	// status other than 0 or 1 does nothing and leaves the activity open.
		    	if(1 == json.getInt("status")) {
		    		Utils.showMsg(getApplicationContext(), "");
		    		close();
		    	} else if(0 == json.getInt("status")) {
		    		// Stores the login id, user id and user name in MyApp, marks the login as
		    		// WeChat and fresh, and checks unread notices before the toast.
		    		MyApp appState = ((MyApp)WXEntryActivity.this.getApplicationContext());
		            String loginId = json.getJSONObject("result").getString("loginId");
		            appState.setLoginId(loginId);
		            String userId = json.getJSONObject("result").getJSONObject("user").getString("");
		            appState.setUserId(userId);
		            String userName = json.getJSONObject("result").getJSONObject("user").getString("userName");
		            appState.setUserName(userName);
		            appState.setFromWeiXin(true);
		            appState.checkUnReadNotice();
		            appState.setJustLogin(true);
		            Utils.showMsg(getApplicationContext(), "");
		            
		            // When user.userName is JSON null, SetUsernameActivity opens with nickname and
		            // headimgurl as extras.
		            if(json.getJSONObject("result").getJSONObject("user").isNull("userName")) {
		            	Intent intent = new Intent(getApplicationContext(), SetUsernameActivity.class);
		            	intent.putExtra("nickname", nickname);
		            	intent.putExtra("headimgurl", headimgurl);
		            	startActivity(intent);
		            }
		    		// Runs whether or not SetUsernameActivity was started, so this activity always
		    		// finishes on status 0.
		    		close();
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		close();
	    	}
	    }
	}

	public void close() {
		// The task chain's error paths and both login outcomes end the activity here.
		finish();
	}

}
