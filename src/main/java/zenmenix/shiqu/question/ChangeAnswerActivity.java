/*
 * Lets a user write or edit an answer to a question in a rich-text editor and send it to the
 * server as a final answer or as a draft. onCreate picks local or web editor mode depending on
 * whether the app state holds a scanned code, and for an existing draft or answer loads its HTML
 * with MyEditedAnswerTask, which also supplies answer_id. The toolbar handlers toggle bold, italic
 * and underline, and the editor's decoration callback keeps the icons in step; picked images are
 * scaled, uploaded and inserted by the URL the server returns. Scanning a code pushes the current
 * text to the web editor and switches to web mode, and logging out pulls the text back and returns
 * to local mode. Every network call is an AsyncTask that posts to a Constants URL and reads a JSON
 * reply, where status 0 means success and status 1 an error.
 */
package zenmenix.shiqu.question;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MipcaActivityCapture;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChangeAnswerActivity extends BaseActivity {
	private RichEditor mEditor;
	/**
	 * These flags mirror the style at the caret. The toolbar handlers flip them, and the
	 * decoration listener resets them from the editor's reported state, so each icon shows its
	 * "_on" image exactly when its flag is true.
	 */
	private Boolean isBold = false;
	private Boolean isItalic = false;
	private Boolean isUnderline = false;
	private ImageView imageview_bold;
	private ImageView imageview_italic;
	private ImageView imageview_underline;
	private TextView textview_submit;
	private LinearLayout layout_web_editor;// 使用网页版编辑器登录后所显示的内容
	private LinearLayout layout_local_editor;// 本地编辑器正文内容
	private LinearLayout layout_local_editor_menu;// 本地编辑器的菜单栏
	/**
	 * question_id and type come from the launching Intent extras "qid" and "type". answer_id stays
	 * null until MyEditedAnswerTask loads an existing answer, and it is sent as "aid" both when an
	 * answer is changed and when logging in to the web editor.
	 */
	private String question_id;
	private String answer_id;
	private String type;
	private String content;
	/**
	 * cancel() reads this to exit without the save prompt; only enterMode_LocalEditor and
	 * enterMode_WebEditor change it.
	 */
	private Boolean isWebEditor = false; // 标记是否在使用Web编辑器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_answer);
		imageview_bold = (ImageView) findViewById(R.id.imageview_bold);
		imageview_italic = (ImageView) findViewById(R.id.imageview_italic);
		imageview_underline = (ImageView) findViewById(R.id.imageview_underline);
		textview_submit = (TextView) findViewById(R.id.textview_submit);
		layout_web_editor = (LinearLayout) findViewById(R.id.layout_web_editor);
		layout_local_editor = (LinearLayout) findViewById(R.id.layout_local_editor);
		layout_local_editor_menu = (LinearLayout) findViewById(R.id.layout_local_editor_menu);
		// 编辑器
		mEditor = (RichEditor) findViewById(R.id.editor);
		// Without a connection none of the setup below runs: no mode is chosen, the extras are not
		// read and no listener is set, so the layouts keep the visibility given in the layout
		// file.
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(),
					getResources().getString(R.string.no_network));
		} else {
			MyApp appState = (MyApp) getApplicationContext();
			// 如果code存在，说明使用电脑扫码登录过
			if (appState.getCode() == null) {
				enterMode_LocalEditor();
			} else {
				enterMode_WebEditor();
			}
			// 获取qid和type
			Intent intent = getIntent();
			question_id = intent.getStringExtra("qid");
			type = intent.getStringExtra("type");
			mEditor.setEditorFontSize(18);
			mEditor.setEditorFontColor(Color.BLACK);
			mEditor.setAlignLeft();
			mEditor.setPadding(10, 10, 10, 10);
			mEditor.setFocusableInTouchMode(true);
			mEditor.setFocusable(true);
			mEditor.focusEditor();
			// The editor reports the styles at the current selection. All three flags and icons
			// are first reset, then set again only for the types in the list, so a style absent
			// from the list always shows as off.
			mEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
						@Override
						public void onStateChangeListener(String text,
								List<RichEditor.Type> types) {
							isBold = false;
							imageview_bold.setImageResource(R.drawable.bold);
							isItalic = false;
							imageview_italic
									.setImageResource(R.drawable.italic);
							isUnderline = false;
							imageview_underline
									.setImageResource(R.drawable.underline);
							for (RichEditor.Type type : types) {
								if (type == RichEditor.Type.BOLD) {
									isBold = true;
									imageview_bold
											.setImageResource(R.drawable.bold_on);
								}
								if (type == RichEditor.Type.ITALIC) {
									isItalic = true;
									imageview_italic
											.setImageResource(R.drawable.italic_on);
								}
								if (type == RichEditor.Type.UNDERLINE) {
									isUnderline = true;
									imageview_underline
											.setImageResource(R.drawable.underline_on);
								}
							}
						}
					});
			// "draft" and "answered" (any case) mean an answer already exists, so its HTML and id
			// are fetched; any other type, or none, starts from an empty editor.
			if (type != null
					&& (type.equalsIgnoreCase("draft") || type
							.equalsIgnoreCase("answered"))) {
				MyEditedAnswerTask myeditedanswertask = new MyEditedAnswerTask(
						this);
				myeditedanswertask.execute(appState.getLoginId(),
						question_id);
			}
		}
	}

	// 上传答案
	public void submitAnswer(String content, String draft) {
		// A draft value of "0" sends a final answer, and any other value sends a draft; cancel
		// passes "1".
		MyApp appState = (MyApp) getApplicationContext();
		// Rewrites the editor's tags into XHTML-style forms before sending, e.g. "<b>hi</b><br>"
		// becomes "<strong>hi</strong><br />". Only tags written exactly this way are matched, and
		// the last replace closes image tags ending in alt="">, the form an image takes with the
		// empty alt text that UploadImageTask passes.
		String result = content
				.replace("<br>", "<br />")
				.replace("<b>", "<strong>")
				.replace("</b>", "</strong>")
				.replace("<i>", "<em>")
				.replace("</i>", "</em>")
				.replace("alt=\"\">", "alt=\"\" />");
		// Uses the same type test as onCreate: an existing answer is changed under its answer_id,
		// otherwise a new answer is created.
		if (type != null
				&& (type.equalsIgnoreCase("draft") || type
						.equalsIgnoreCase("answered"))) {
			ChangeAnswerTask changeanswertask = new ChangeAnswerTask(this);
			changeanswertask.execute(appState.getLoginId(), question_id,
					answer_id, result, draft);
		} else {
			NewAnswerTask newanswertask = new NewAnswerTask(this);
			newanswertask.execute(appState.getLoginId(), question_id, result,
					draft);
		}
		// These app-state flags are set as soon as the task is started, without waiting for the
		// server's reply.
		if (draft.equals("0")) {
			appState.setAddAnswer(true);
		} else {
			appState.setAddDraft(true);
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

	/**
	 * Toggles bold in the editor and flips the flag and icon at once; the decoration listener may
	 * later overwrite both from the editor's own state.
	 */
	public void bold(View v) {
		mEditor.setBold();
		if (isBold) {
			isBold = false;
			imageview_bold.setImageResource(R.drawable.bold);
		} else {
			isBold = true;
			imageview_bold.setImageResource(R.drawable.bold_on);
		}
	}

	/**
	 * Works the same way as bold(), for italic.
	 */
	public void italic(View v) {
		mEditor.setItalic();
		if (isItalic) {
			isItalic = false;
			imageview_italic.setImageResource(R.drawable.italic);
		} else {
			isItalic = true;
			imageview_italic.setImageResource(R.drawable.italic_on);
		}
	}

	/**
	 * Works the same way as bold(), for underline.
	 */
	public void underline(View v) {
		mEditor.setUnderline();
		if (isUnderline) {
			isUnderline = false;
			imageview_underline.setImageResource(R.drawable.underline);
		} else {
			isUnderline = true;
			imageview_underline.setImageResource(R.drawable.underline_on);
		}
	}

	/**
	 * onActivityResult matches request code 1; it resolves the picked image's file path and
	 * uploads it.
	 */
	public void insert_image(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1);// RESULT_LOAD_IMAGE
	}

	/**
	 * Exits at once when offline, in web mode, when editing an already answered question, or when
	 * the editor is empty. Only a new answer or a draft with content gets the save prompt.
	 */
	public void cancel(View v) {
		if (!Utils.isNetworkConnected(this)) { // 不连网的情况下直接退出
			finish();
		} else {
			if (isWebEditor) {// 如果使用网页版编辑器时，直接退出
				finish();
			} else if (type != null && type.equalsIgnoreCase("answered")) { // 如果type==answered，说明是修改答案，直接退出
				finish();
			} else {
				// 如果type==null或type==draft，则弹层，提醒用户操作
				if (Utils.isEmpty(mEditor.getHtml())) { // 内容为空则直接退出
					finish();
				} else { // 其他情况提交为草稿
					// The light theme wrapper styles both the dialog and its list rows.
					Context parent = new ContextThemeWrapper(this,
							android.R.style.Theme_Light);
					final String[] choiceItems = new String[] { "保存为草稿",
							"不保存" };
					ListAdapter listAdapter = new ArrayAdapter<String>(parent,
							android.R.layout.simple_list_item_1, choiceItems);
					AlertDialog.Builder ab = new AlertDialog.Builder(parent);
					ab.setTitle("请选择");
					// -1 preselects no item, and "which" is the index into choiceItems.
					ab.setSingleChoiceItems(listAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									switch (which) {
									case 0:
										// Saves as draft "1"; the activity closes only when the
										// task reports success.
										submitAnswer(mEditor.getHtml(), "1");
										break;
									case 1:
										close();
										break;
									default:
										break;
									}
								}
							});
					// Dismisses the dialog and leaves the editor open with its content.
					ab.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					ab.create().show();
				}
			}
		}
	}

	public void close() {
		finish();
	}

	public void submit(View v) {
		// 任何情况都需要判断是否连网
		if (!Utils.isNetworkConnected(this)) {
			Utils.showMsg(getApplicationContext(),
					getResources().getString(R.string.no_network));
		} else {
			if (Utils.isEmpty(mEditor.getHtml())) {
				Utils.showMsg(getApplicationContext(), "内容不能为空");
			} else {
				// 对长度进行判断，小于100字不能提交
				if (Html.fromHtml(mEditor.getHtml()).length() < 100
						|| Html.fromHtml(mEditor.getHtml()).length() > 6000) {
					Utils.showMsg(getApplicationContext(), "长度不少于100字，不超过6000字");
				} else {
					submitAnswer(mEditor.getHtml(), "0");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {// 添加图片返回
			// getData() is the content URI of the picked image; getPath turns it into a file path
			// that BitmapFactory can decode.
			String picturePath = getPath(data.getData());
			// 上传图片
			UploadImageTask uploadimage = new UploadImageTask(this);
			uploadimage.execute(picturePath);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {// 扫码登录Web编辑器成功
			MyApp appState = (MyApp) getApplicationContext();
			// The scanner returns the code in the extra "result". It is stored first because the
			// login call below reads it back from app state.
			appState.setCode(data.getExtras().getString("result"));
			// 传编辑器内容给Web编辑器 作为草稿
			WebEditor_SetEditedAnswerTask weseana = new WebEditor_SetEditedAnswerTask(
					this);
			// The current editor text is pushed as a draft so the web editor opens with it.
			weseana.execute(appState.getLoginId(), question_id,
					mEditor.getHtml());
			// 传回答相关Id给Web编辑器
			WebEditor_LoginTask webeditorlogin = new WebEditor_LoginTask(this);
			// Web mode is entered only when this task gets status 0 with result true; on status 1
			// the stored code is cleared again.
			webeditorlogin.execute("login", appState.getCode(),
					appState.getLoginId(), answer_id, question_id);
		}
	}

	/**
	 * Looks up the MediaStore DATA column for the URI and reads the first row; returns null when
	 * the query yields no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			cursor.close();
			return path;
		}
		return null;
	}

	// 使用电脑版编辑器登录
	public void web_editor_login(View v) {
		// onActivityResult matches request code 2 and treats it as a successful scan.
		Intent intent = new Intent(this, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 2);
	}

	// 切换到手机版编辑器
	public void web_editor_logout(View v) {
		// 通知Web编辑器退出，并将code置空，注意这里的顺序
		MyApp appState = (MyApp) getApplicationContext();
		// The code is read when execute is called, so clearing it afterwards still sends the old
		// code; clearing it first would send null instead.
		WebEditor_LogoutTask webeditorlogout = new WebEditor_LogoutTask(this);
		webeditorlogout.execute("logout", appState.getCode(),
				appState.getLoginId());
		// 退到手机版前获取一次草稿
		MyEditedAnswerTask myeditedanswertask = new MyEditedAnswerTask(this);
		// Reloads the answer from the server, which brings back text edited in the web editor and
		// sets answer_id again.
		myeditedanswertask.execute(appState.getLoginId(), question_id);
		// 切换状态
		appState.setCode(null);
	}

	/**
	 * Posts action, code and loginId to WEB_EDITOR_URL, and returns to local mode only when the
	 * reply has status 0 and result true. The constructor shows the dialog, so the task must be
	 * created on the UI thread.
	 */
	class WebEditor_LogoutTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public WebEditor_LogoutTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(Constants.WEB_EDITOR_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("action", params[0]));
			pairs.add(new BasicNameValuePair("code", params[1]));
			pairs.add(new BasicNameValuePair("loginId", params[2]));
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					// Non-200 replies and exceptions both become a fixed body with status 1, so
					// onPostExecute treats them as a server error; org.json accepts its unquoted
					// keys.
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				// A status other than 0 or 1 reaches neither branch, and a missing key throws and
				// is only printed.
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					if (json.getBoolean("result")) {
						enterMode_LocalEditor();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Sends the scanned code together with the answer and question ids, in the order action, code,
	 * loginId, aid, qid, to WEB_EDITOR_URL.
	 */
	class WebEditor_LoginTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public WebEditor_LoginTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(Constants.WEB_EDITOR_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("action", params[0]));
			pairs.add(new BasicNameValuePair("code", params[1]));
			pairs.add(new BasicNameValuePair("loginId", params[2]));
			pairs.add(new BasicNameValuePair("aid", params[3]));
			pairs.add(new BasicNameValuePair("qid", params[4]));
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					// The rejected code is dropped, so the next open stays in local mode.
					((MyApp) getApplicationContext()).setCode(null);
					Utils.showMsg(getApplicationContext(), "无效的二维码，请刷新页面后重试");
				} else if (json.getInt("status") == 0) {
					// Switches to web mode only on a confirmed result.
					if (json.getBoolean("result")) {
						enterMode_WebEditor();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	// 反馈答案到网页版编辑器
	class WebEditor_SetEditedAnswerTask extends
			AsyncTask<String, Integer, String> {
		/**
		 * Shows no dialog, so the text push runs in the background while the login task's dialog
		 * is up.
		 */
		public WebEditor_SetEditedAnswerTask(Context context) {
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(
					Constants.WEB_EDITOR_SET_EDITED_ANSWER_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("loginId", params[0]));
			pairs.add(new BasicNameValuePair("qid", params[1]));
			pairs.add(new BasicNameValuePair("draft", params[2]));
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		/**
		 * Status 0 needs no action; only status 1 shows an error.
		 */
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	// 插入图片过程中发送、返回数据
	class UploadImageTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public UploadImageTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("图片处理中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(Constants.UPLOAD_IMAGE_URL);
			String picturePath = params[0];
			// A file that cannot be decoded returns the failure body without sending any request.
			Bitmap bmp = BitmapFactory.decodeFile(picturePath);
			if (bmp == null) { // 图片无法读取
				return "{status:1, errno:1234}";
			}
			// 压缩图片尺寸
			int image_width = 300;// 图片显示宽度
			int original_width = bmp.getWidth();
			int original_height = bmp.getHeight();
			// Scales to a fixed width of 300 and keeps the aspect ratio with integer math:
			// 1200x900 becomes 300x225, and 1000x333 gives 333*300/1000 = 99 rows.
			int image_height = original_height * image_width / original_width;
			bmp = Bitmap.createScaledBitmap(bmp, image_width, image_height,
					false);
			// 压缩图片质量
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 50. The bytes are kept in memory, so their exact length is known for
			// the upload.
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			final byte[] data = bos.toByteArray();
			InputStream is = new ByteArrayInputStream(data);
			// getContentLength returns the byte count so the multipart entity knows the part's
			// size; the file path is sent as the part's filename.
			ContentBody contentbody = new InputStreamBody(is, "image/jpg",
					picturePath) {
				@Override
				public long getContentLength() {
					return data.length;
				}
			};
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart("file", contentbody);
			try {
				request.setEntity(mpEntity);
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					// Unlike the other tasks, errno here carries the actual HTTP status code.
					result = "{status:1, errno:"
							+ response.getStatusLine().getStatusCode() + "}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if (json.getInt("status") == 0) {
					JSONObject json_result = json
							.getJSONObject("result");
					// On success the returned URL is inserted at the caret with empty alt text.
					String url = json_result.getString("url");
					mEditor.insertImage(url, "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Shows the local editor, its menu and the submit button, hides the web panel and clears
	 * isWebEditor; enterMode_WebEditor does the exact reverse.
	 */
	public void enterMode_LocalEditor() {
		layout_web_editor.setVisibility(View.GONE);
		layout_local_editor.setVisibility(View.VISIBLE);
		layout_local_editor_menu.setVisibility(View.VISIBLE);
		textview_submit.setVisibility(View.VISIBLE);
		isWebEditor = false;
	}

	public void enterMode_WebEditor() {
		layout_web_editor.setVisibility(View.VISIBLE);
		layout_local_editor.setVisibility(View.GONE);
		layout_local_editor_menu.setVisibility(View.GONE);
		textview_submit.setVisibility(View.GONE);
		isWebEditor = true;
	}

	// 获取已编辑的回答
	class MyEditedAnswerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * Takes loginId and qid in that order. The activity runs it both for existing answers in
		 * onCreate and when logging out of the web editor.
		 */
		public MyEditedAnswerTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(
					Constants.WEB_EDITOR_GET_EDITED_ANSWER_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("loginId", params[0]));
			pairs.add(new BasicNameValuePair("qid", params[1]));
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					// errno 500 gets its own message, and every other error shares the generic
					// one.
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					JSONObject json_result = json
							.getJSONObject("result");
					JSONObject answer = json_result.getJSONObject("answer");
					// The id stored here is what later change and web-login calls send, and the
					// fetched HTML replaces the whole editor content.
					answer_id = answer.getString("id");
					content = answer.getString("content");
					mEditor.setHtml(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Takes loginId, qid, aid, content and draft in that order and posts them to
	 * CHANGE_ANSWER_URL.
	 */
	class ChangeAnswerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		String draft;

		public ChangeAnswerTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(Constants.CHANGE_ANSWER_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("loginId", params[0]));
			pairs.add(new BasicNameValuePair("qid", params[1]));
			pairs.add(new BasicNameValuePair("aid", params[2]));
			pairs.add(new BasicNameValuePair("content", params[3]));
			pairs.add(new BasicNameValuePair("draft", params[4]));
			// Kept so onPostExecute can pick the success message; AsyncTask makes this background
			// write visible there.
			draft = params[4];
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					if(draft.equals("0")){
						Utils.showMsg(getApplicationContext(), "提交答案成功");
					}else{
						Utils.showMsg(getApplicationContext(), "保存草稿成功");						
					}
					// The activity closes only on status 0, so on an error it stays open with the
					// text intact.
					close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Same as ChangeAnswerTask without aid: takes loginId, qid, content and draft and posts them
	 * to NEW_ANSWER_URL.
	 */
	class NewAnswerTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;
		String draft;

		public NewAnswerTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpPost request = new HttpPost(Constants.NEW_ANSWER_URL);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("loginId", params[0]));
			pairs.add(new BasicNameValuePair("qid", params[1]));
			pairs.add(new BasicNameValuePair("content", params[2]));
			pairs.add(new BasicNameValuePair("draft", params[3]));
			// Kept for onPostExecute, which shows the answer message for "0" and the draft message
			// for any other value.
			draft = params[3];
			try {
				request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient()
						.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // HttpStatus.SC_OK代表访问成功的状态码200
					result = EntityUtils.toString(response.getEntity());
				} else {
					result = "{status:1, errno:1234}";
				}
			} catch (Exception e) { // access network error
				System.err.println(e.toString());
				result = "{status:1, errno:1234}";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 1) {
					if (json.getInt("errno") == 500) {
						Utils.showMsg(getApplicationContext(), "用户未登录");
					} else {
						Utils.showMsg(getApplicationContext(), "系统异常");
					}
				} else if (json.getInt("status") == 0) {
					if(draft.equals("0")){
						Utils.showMsg(getApplicationContext(), "提交答案成功");
					}else{
						Utils.showMsg(getApplicationContext(), "保存草稿成功");						
					}
					// As in ChangeAnswerTask, the activity closes only after a success reply.
					close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Integer... values) {
		}
	}
}
