/*
 * Shows the signed-in user's profile: it loads name, introduction, reputation and avatar plus five
 * activity counts from the server, and lets the user change the avatar, name and introduction.
 * onCreate starts a ProfileTask; onResume re-checks the login, reloads the profile when MyApp
 * flags an edit, and refreshes the counts with AllMyWatchTask. An avatar change goes from
 * changePic (camera or gallery) to onActivityResult, which hands a file path to UploadImageTask;
 * that task shrinks, crops and uploads the image, then chains a ChangeHeadPicTask that saves the
 * returned URL and redraws the avatar. Every task posts the login id and turns HTTP failures into
 * a status-1 JSON string, so each onPostExecute parses one shape.
 */
package zenmenix.shiqu.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.goods.GoodsStoreActivity;
import zenmenix.shiqu.goods.MyGoodsActivity;
import zenmenix.shiqu.home.BounceScrollView;
import zenmenix.shiqu.setting.SettingActivity;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * View fields are bound in onCreate only when the network is up. The inner tasks write into them
 * from onPostExecute, which runs on the UI thread.
 */
public class ProfileActivity extends BaseActivity {

	private TextView textview_username, textview_introduce, textview_reputation;
	private TextView textview_watch_question_count, textview_watch_superuser_count, textview_favorite_answer_count, textview_my_answer_count, textview_my_goods_count;
	private ImageView imageview_pic, imageview_setting, imageview_message;
	private BounceScrollView bouncescrollview;
	private TextView textview_goods_store;
	private LinearLayout layout_top, layout_bottom;

	/**
	 * Absolute path of the file the camera writes to. It is set by createImageFile before the
	 * camera starts, read in onActivityResult for request code 0, and kept across recreation
	 * through onSaveInstanceState.
	 */
	private String mCurrentPhotoPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// A screen recreated while the camera was in front gets back the path the photo goes to.
		if(savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}

		//Find Views
		bouncescrollview = (BounceScrollView)findViewById(R.id.bouncescrollview);
		
		//检查网络，无网络提示请检查网络连接并隐藏页面
		if(!Utils.isNetworkConnected(this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			// Returning here leaves every other view field unbound and starts no request. onResume
			// still runs next and checks the network again on its own.
			bouncescrollview.setVisibility(View.GONE);
			
			return;
		}
		
		imageview_pic = (ImageView) findViewById(R.id.imageview_pic);
		textview_username = (TextView) findViewById(R.id.textview_username);
		textview_introduce= (TextView) findViewById(R.id.textview_introduce);
		textview_reputation = (TextView) findViewById(R.id.textview_reputation);
		textview_watch_question_count = (TextView) findViewById(R.id.textview_watch_question_count);
		textview_watch_superuser_count = (TextView) findViewById(R.id.textview_watch_superuser_count);
		textview_favorite_answer_count = (TextView) findViewById(R.id.textview_favorite_answer_count);
		textview_my_answer_count = (TextView) findViewById(R.id.textview_my_answer_count);
		textview_my_goods_count = (TextView) findViewById(R.id.textview_my_goods_count);
		imageview_message = (ImageView) findViewById(R.id.imageview_message);
		imageview_setting = (ImageView) findViewById(R.id.imageview_setting);
		textview_goods_store = (TextView) findViewById(R.id.textview_goods_store);
		layout_top = (LinearLayout) findViewById(R.id.layout_top);
		layout_bottom = (LinearLayout) findViewById(R.id.layout_bottom);
		
		// MyApp holds the login state; its login id is the only value ProfileTask posts.
		MyApp appState = ((MyApp)getApplicationContext());
		//http request
		ProfileTask profiletask = new ProfileTask(this);
		// The progress dialog appears in the ProfileTask constructor, before execute is even
		// called.
		profiletask.execute(appState.getLoginId());
	}
	
	@Override
	public void onPause() {
	    // Paired with MobclickAgent.onResume in onResume, so the analytics library sees each
	    // visible period begin and end.
	    super.onPause();
	    // Another activity is taking focus (this activity is about to be "paused").
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a photo taken while the activity was destroyed can still be
		// uploaded.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}
	
	/**
	 * Resets the session fields in MyApp to "0", drops unread notices and replaces this screen
	 * with LoginActivity, tagged with source "profile". It is called from ProfileTask when the
	 * server answers errno 500.
	 */
	public void loginAgain(){
		MyApp appState = ((MyApp)getApplicationContext());
		appState.setLoginId("0");
		appState.setUserId("0");
		appState.setUserName("0");
		appState.setUnReadNoticeCount("0");
		appState.removeUnReadNotice();
		
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("source", "profile");
	    startActivity(intent);
	    finish();
	}

	@Override
	public void onResume() {
	    // onResume also runs right after onCreate, so on first display the counts request starts
	    // just after the profile request.
	    super.onResume();
	    // The activity has become visible (it is now "resumed").
	    MobclickAgent.onResume(this);
	    
		//检查网络，无网络提示请检查网络连接
		if(!Utils.isNetworkConnected(this)){
			Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
			
			return;
		}
		
		MyApp appState = ((MyApp)getApplicationContext());

		//判断是否已经登录
		if(!appState.isLogin()){
			Utils.showMsg(getApplicationContext(), "未登录");
			// The profile is finished before the login screen opens, so it is not left in the back
			// stack behind the login.
			finish();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("source", "profile");
		    startActivity(intent);
		} else {
			// Each flag triggers its own ProfileTask and is then cleared. If both the name and the
			// introduction were edited, two identical profile requests run, each with its own
			// progress dialog.
			if(appState.isUsernameChanged()) {
				ProfileTask profiletask = new ProfileTask(this);
				profiletask.execute(appState.getLoginId());
				appState.setIsUsernameChanged(false);
			}
			if(appState.isIntroduceChanged()) {	
				ProfileTask profiletask = new ProfileTask(this);
				profiletask.execute(appState.getLoginId());
				appState.setIsIntroduceChanged(false);
			}		
			// Counts reload on every resume, so they reflect changes made in the list screens
			// opened from here.
			AllMyWatchTask allmywatchtask = new AllMyWatchTask();
			allmywatchtask.execute(appState.getLoginId());
		}
	}

	public void cancel(View view) {
		finish();
	}
	
	public void myNotice(View view) {
		Intent intent = new Intent(this, MyNoticeActivity.class);
	    startActivity(intent);
	}
	
	public void setting(View view) {
		Intent intent = new Intent(this, SettingActivity.class);
	    startActivity(intent);
	}

	
	/**
	 * Offers two choices in a light-themed dialog. Index 0 starts the camera with request code 0
	 * and index 1 starts the gallery picker with request code 1; onActivityResult tells them apart
	 * by these codes.
	 */
	public void changePic(View view) {
		Context context = new ContextThemeWrapper(this,android.R.style.Theme_Light);
		String[] items = new String[]{"拍照","从手机相册选择"};  
		ListAdapter adapter = new ArrayAdapter<String>(context
		        ,android.R.layout.simple_list_item_1    
		        ,items);    
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择");
		// With -1 no item starts checked, and picking an item dismisses the dialog at once, so the
		// list works like a menu.
		builder.setSingleChoiceItems(adapter, -1, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
				switch(which) {
				case 0:
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    // Ensure that there's a camera activity to handle the intent
				    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				        // Create the File where the photo should go
				        File photoFile = null;
				        // If the file cannot be created, photoFile stays null and the camera is
				        // never started, with no message to the user.
				        try {
				            photoFile = createImageFile();
				        } catch (IOException ex) {
				            // Error occurred while creating the File
				            ;
				        }
				        // Continue only if the File was successfully created
				        if (photoFile != null) {
				            // With EXTRA_OUTPUT the camera writes the full image to this file and
				            // returns no bitmap in the result intent. That is why onActivityResult
				            // reads mCurrentPhotoPath rather than data.
				            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				                    Uri.fromFile(photoFile));
				            startActivityForResult(takePictureIntent, 0);
				        }
				    }
					break;
				case 1:
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
					break;			
				}
			}
        })
    	.setNegativeButton("取消", new OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
		AlertDialog dialog = builder.create(); 
		dialog.show(); 
    }
	
	/**
	 * Creates an empty .jpg in the shared Pictures directory. Its name is "JPEG_", a
	 * yyyyMMdd_HHmmss timestamp, "_" and the random part that createTempFile adds, so two photos
	 * in the same second still get distinct files. It throws IOException when the directory cannot
	 * be written.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    // Remember the path for the upload after the camera returns
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	public void changeUsername(View view) {
		Intent intent = new Intent(this,ChangeUsernameActivity.class);
		// The name currently on screen is the editor's starting text.
		intent.putExtra("content", textview_username.getText());
	    startActivity(intent);
	}
	
	public void changeIntroduce(View view) {
		Intent intent = new Intent(this, ChangeIntroduceActivity.class);
		// An empty introduction is displayed as the placeholder string. It is sent as "" so the
		// editor does not open with the placeholder as content.
		if(textview_introduce.getText().equals(getResources().getString(R.string.textview_no_introduce))) {
			intent.putExtra("content", "");
		} else {
			intent.putExtra("content", textview_introduce.getText());
		}
	    startActivity(intent);
	}
	
	/**
	 * Swaps the top panel for the bottom one and the header icons for the goods-store link.
	 * hideShengwang and shengwang_store undo exactly these five visibility changes.
	 */
	public void showShengwang(View view) {
		layout_top.setVisibility(LinearLayout.GONE);
		layout_bottom.setVisibility(LinearLayout.VISIBLE);
		imageview_message.setVisibility(ImageView.GONE);
		imageview_setting.setVisibility(ImageView.GONE);
		textview_goods_store.setVisibility(TextView.VISIBLE);
	}
	public void hideShengwang(View view) {
		layout_top.setVisibility(LinearLayout.VISIBLE);
		layout_bottom.setVisibility(LinearLayout.GONE);
		imageview_message.setVisibility(ImageView.VISIBLE);
		imageview_setting.setVisibility(ImageView.VISIBLE);
		textview_goods_store.setVisibility(TextView.GONE);
	}
	
	public void watchQuestion(View view) {
		Intent intent = new Intent(this, MyWatchQuestionActivity.class);
	    startActivity(intent);
	}
	
	public void watchSuperuser(View view) {
		Intent intent = new Intent(this, MyWatchSuperuserActivity.class);
	    startActivity(intent);
	}
	
	public void favoriteAnswer(View view) {
		Intent intent = new Intent(this, MyFavoriteAnswerActivity.class);
	    startActivity(intent);
	}
	
	public void myAnswer(View view) {
		Intent intent = new Intent(this, MyAnswerActivity.class);
	    startActivity(intent);
	}
	
	public void myGoods(View view) {
		Intent intent = new Intent(this, MyGoodsActivity.class);
	    startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	 
	    // The camera result carries no path, so the file recorded by createImageFile is uploaded.
	    if (requestCode == 0 && resultCode == RESULT_OK) {	    	
	    	MyApp appState = ((MyApp)getApplicationContext());
			UploadImageTask uploadimagetask = new UploadImageTask(this);
			uploadimagetask.execute(appState.getLoginId(), mCurrentPhotoPath);
			
	    } else if(requestCode == 1 && resultCode == RESULT_OK) {
    		// The gallery returns a content URI, which getPath resolves to a file path. A null
    		// path skips the upload silently.
    		Uri uri = data.getData();
            String imagePath = getPath(uri);
            if(imagePath != null) {
            	MyApp appState = ((MyApp)getApplicationContext());
    			UploadImageTask uploadimagetask = new UploadImageTask(this);
    			uploadimagetask.execute(appState.getLoginId(), imagePath);
            }       
        }
	}
	
	/**
	 * Queries the media store's DATA column for the URI and returns the value from the first row.
	 * It returns null when the query yields no cursor.
	 */
	public String getPath(Uri uri) { 
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA }; 
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null); 
        if(cursor!=null){ 
            int column_index = cursor 
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
            cursor.moveToFirst(); 
            path = cursor.getString(column_index); 
            cursor.close();
        } 
        return path; 
    } 
	
	public void shengwang_store(View view) {
		// The default panel is restored before the store opens, so returning from the store shows
		// the normal view.
		layout_top.setVisibility(LinearLayout.VISIBLE);
		layout_bottom.setVisibility(LinearLayout.GONE);
		imageview_message.setVisibility(ImageView.VISIBLE);
		imageview_setting.setVisibility(ImageView.VISIBLE);
		textview_goods_store.setVisibility(TextView.GONE);
		
		Intent intent = new Intent(this, GoodsStoreActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * Posts the login id to PROFILE_URL and fills in the avatar, name, introduction and
	 * reputation. The dialog is created and shown in the constructor with the given context, so
	 * the task must be constructed on the UI thread.
	 */
	class ProfileTask extends AsyncTask<String, Integer, String> {

		ProgressDialog pdialog;

		public ProfileTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			HttpPost request = new HttpPost(Constants.PROFILE_URL);
			String response_str;

			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("loginId", params[0]));

			try {
				request.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				if(response.getStatusLine().getStatusCode()==200){
					response_str = EntityUtils.toString(response.getEntity());
				} else {
					// A non-200 reply and any exception both become the same status-1 string,
					// whose errno is not 500. onPostExecute then shows the generic error message
					// and does not log out.
					response_str = "{status:1, errno:1234}"; 
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				response_str = "{status:1, errno:1234}";
			}
			return response_str;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first, so the dialog closes even when parsing below throws.
			pdialog.dismiss();
			
			try {
				JSONObject json = new JSONObject(result);
				// Status 1 with errno 500 is the only case that clears the session via loginAgain.
				// Any status other than 0 or 1 changes nothing.
				if(json.getInt("status")==1) {
					if(json.getInt("errno")==500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
						loginAgain();
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(json.getInt("status")==0) {
					JSONObject resultData = json.getJSONObject("result");
					JSONObject userResult = resultData.getJSONObject("user");				
					
					//显示头像
					DownloadImageRoundCornerTask downloadimagetask = new DownloadImageRoundCornerTask(imageview_pic);
					// The avatar loads in its own task, and the text fields are filled without
					// waiting for it.
					downloadimagetask.execute(userResult.getString("headPic"));

					//显示用户信息
					textview_username.setText(userResult.getString("userName"));
					// An empty introduction shows the placeholder, which changeIntroduce compares
					// against.
					if(!userResult.getString("introduce").isEmpty()) {
						textview_introduce.setText(userResult.getString("introduce"));
					} else {
						textview_introduce.setText(R.string.textview_no_introduce);
					}
					textview_reputation.setText(userResult.getString("reputation"));
				}
			} catch (Exception e) {
				// A missing key only prints the error. Views filled before the failing key keep
				// their new values and the rest keep their old ones.
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Posts the login id to MY_FOLLOW_URL and fills the five count views. Unlike ProfileTask it
	 * shows no progress dialog, and errno 500 only shows a message without logging out.
	 */
	class AllMyWatchTask extends AsyncTask<String, Integer, String> {

		public AllMyWatchTask() {}

		@Override
		protected void onPreExecute() {
		}

		@Override
		
		protected String doInBackground(String... params) {

			HttpPost request = new HttpPost(Constants.MY_FOLLOW_URL);
			String response_str;

			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("loginId", params[0]));
			try {
				request.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				if(response.getStatusLine().getStatusCode()==200){
					response_str = EntityUtils.toString(response.getEntity());
				} else {
					response_str = "{status:1, errno:1234}"; 
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				response_str = "{status:1, errno:1234}";
			} 
			return response_str;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("status")==1) {
					if(json.getInt("errno")==500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(json.getInt("status")==0) {
					JSONObject countResult = json.getJSONObject("result");  
					// Each server key fills one view: questionCount, kolCount, answerCount,
					// commitAnswerCount and goodsCount, in that order of the fields.
					textview_watch_question_count.setText(countResult.getString("questionCount"));
					textview_watch_superuser_count.setText(countResult.getString("kolCount"));
					textview_favorite_answer_count.setText(countResult.getString("answerCount"));
					textview_my_answer_count.setText(countResult.getString("commitAnswerCount"));
					textview_my_goods_count.setText(countResult.getString("goodsCount"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Posts the login id and the uploaded image URL (params[1]) to CHANGE_HEADPIC_URL. On success
	 * it redraws the avatar from the headPic the server returns, not from the URL it sent.
	 */
	class ChangeHeadPicTask extends AsyncTask<String, Integer, String> {

		public ChangeHeadPicTask() {}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			HttpPost request = new HttpPost(Constants.CHANGE_HEADPIC_URL);
			String response_str;

			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("loginId", params[0]));
			nvp.add(new BasicNameValuePair("headPic", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				if(response.getStatusLine().getStatusCode()==200){
					response_str = EntityUtils.toString(response.getEntity());
				} else {
					response_str = "{status:1, errno:1234}"; 
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				response_str = "{status:1, errno:1234}";
			} 
			return response_str;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("status")==1) {
					if(json.getInt("errno")==500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(json.getInt("status")==0) {
					JSONObject resultData = json.getJSONObject("result");
					JSONObject userResult = resultData.getJSONObject("user");				
					
					//显示头像
					DownloadImageRoundCornerTask downloadimagetask = new DownloadImageRoundCornerTask(imageview_pic);
					downloadimagetask.execute(userResult.getString("headPic"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	class UploadImageTask extends AsyncTask<String, Integer, String> {

		/**
		 * Kept from params[0] so that onPostExecute can pass it on to ChangeHeadPicTask.
		 */
		String loginId;
		ProgressDialog pdialog;

		public UploadImageTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("图片上传中");
			pdialog.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			HttpPost request = new HttpPost(Constants.UPLOAD_IMAGE_URL);
			String response_str;
			
			//获取登录的ID
			loginId = params[0];
			
			//压缩图片
			String imagePath = params[1];
			
			Options opts = new Options();
		    // This first decode reads only the image dimensions into opts and allocates no pixels.
		    opts.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(imagePath, opts);
		    
		    // The sample size is about width/300, and the decoder rounds it down to a power of
		    // two. A 3000 px wide photo gives 10, used as 8, and decodes to 375 px wide. Widths
		    // under 150 round to 0, which decodes at full size.
		    opts.inSampleSize = Math.round((float)(opts.outWidth)/300);
		    opts.inJustDecodeBounds = false;
		    Bitmap bmp = BitmapFactory.decodeFile(imagePath, opts);
		    // A file that is no picture, or no path at all, decodes to null: the upload fails.
		    if(bmp == null) {
		    	return "{status:1, errno:1234}";
		    }
		    
		    //按比例缩放
		    int original_width = bmp.getWidth();
			int original_height = bmp.getHeight();
			int target_width = 300;
			// The height keeps the aspect ratio. For example, a 375x500 decode scales to 300x400.
			int target_height = original_height * target_width / original_width;
			bmp = Bitmap.createScaledBitmap(bmp, target_width, target_height, false);
			
			//截取最大的正方形
			int start_x, start_y, target_size;
			// Takes the centred square. 300x400 gives start_y 50 and size 300; a landscape 300x225
			// gives start_x 37 and size 225.
			if(target_width < target_height) {
				start_x = 0;
				start_y = (target_height - target_width) / 2;
				target_size = target_width;		
			} else {
				start_x = (target_width - target_height) / 2;
				start_y = 0;
				target_size = target_height;
			}
			
			bmp = Bitmap.createBitmap(bmp, start_x, start_y, target_size, target_size, null, false);

			//生成字节流
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The image is encoded as JPEG at quality 50 entirely in memory; no temporary file is
			// written.
			bmp.compress(CompressFormat.JPEG, 50, bos);
			final byte[] data = bos.toByteArray();
			
			//Bitmap转换为ContentBody
		    ContentBody contentbody = new InputStreamBody(new ByteArrayInputStream(data), "image/jpg", imagePath) {
				@Override
				public long getContentLength() {
					return data.length;
				}
			};
			
			//生成post
			MultipartEntity mpEntity = new MultipartEntity(); //文件传输
	        mpEntity.addPart("file", contentbody);

			try {
				request.setEntity(mpEntity);
				HttpResponse response = new DefaultHttpClient()
						.execute(request);

				if(response.getStatusLine().getStatusCode()==200){
					response_str = EntityUtils.toString(response.getEntity());
				} else {
					// Here errno carries the HTTP status itself, so an HTTP 500 reply shows the
					// same not-logged-in message as a server errno 500.
					response_str = "{status:1, errno:"+response.getStatusLine().getStatusCode()+"}"; 
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				response_str = "{status:1, errno:1234}";
			}
			return response_str;
		}

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			
			try {
				JSONObject json = new JSONObject(result);
				// Errno 500 means the session ended; any other upload error, a picture that could
				// not be decoded too, shows the generic message.
				if(json.getInt("status")==1) {
					if(json.getInt("errno")==500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if(json.getInt("status")==0) {
					JSONObject resultData = json.getJSONObject("result");
					String url = resultData.getString("url");
					
					// The upload only stores the file. The profile avatar changes once
					// ChangeHeadPicTask posts the returned URL, and the success message shows
					// before that second request finishes.
					ChangeHeadPicTask changeheadpictask = new ChangeHeadPicTask();
					changeheadpictask.execute(loginId, url);
					
					//提示用户修改成功
					Utils.showMsg(getApplicationContext(), "修改成功");	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
