/*
 * Exercises the rich-text answer editor and the plain new-answer box against the backend: the
 * length check, submitting, saving a draft on leaving, editing an existing answer, bold, picture
 * upload and pairing with a web editor through a scanned QR code. open starts the editor for a
 * question id and optional type and waits until no loading dialog is up. saved reads back the
 * user's stored answer or draft, which is how the tests check what a screen sent. RichEditor is a
 * WebView, so tests either use setHtml and getHtml or, after calling onPageFinished by hand, read
 * the JavaScript it last evaluated.
 */
package zenmenix.shiqu.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import zenmenix.shiqu.BackendTest;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MipcaActivityCapture;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;

public class ChangeAnswerTest extends BackendTest {

	/**
	 * A bold tag plus 120 copies of one character: 120 characters clears the 100-character minimum
	 * named in the length toast, and the <b> lets tests see how the tags are stored.
	 */
	static final String LONG = "<b>好照片</b>" + new String(new char[120]).replace('\0', '光');

	static ChangeAnswerActivity open(String qid, String type) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeAnswerActivity.class).putExtra("qid", qid).putExtra("type", type);
		ChangeAnswerActivity activity = Robolectric.buildActivity(ChangeAnswerActivity.class, intent).setup().get();
		// A null latest dialog also counts as loaded, so open works whether or not a dialog was
		// shown.
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	static RichEditor editor(Activity activity) {
		return (RichEditor) activity.findViewById(R.id.editor);
	}

	/** The user's answer or draft on the question, as the backend keeps it (id and content). */
	static JSONObject saved(String loginId, String qid) throws Exception {
		// Returns the "answer" object; tests read its id and content.
		return post("/web_editor_get_edited_answer", "loginId", loginId, "qid", qid).getJSONObject("answer");
	}

	static void saveDraftOnLeaving() {
		// Leaving with text raises a dialog whose first item keeps the text as a draft.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	@Test
	public void writesAnAnswerAndADraft() throws Exception {
		String me = logIn(newUser());
		ChangeAnswerActivity activity = open("103", null);
		// Short text is refused locally with the length toast; the long text is then submitted,
		// and the screen must finish with the app's isAddAnswer flag set.
		editor(activity).setHtml("<b>太短</b>");
		activity.submit(null);
		waitForToast("长度不少于100字，不超过6000字");
		editor(activity).setHtml(LONG);
		activity.submit(null);
		waitForToast("提交答案成功");
		assertTrue(activity.isFinishing() && ((MyApp) RuntimeEnvironment.getApplication()).isAddAnswer());
		JSONObject answer = saved(me, "103");
		// The stored content is LONG with each <b> pair turned into <strong>.
		assertEquals(LONG.replace("<b>", "<strong>").replace("</b>", "</strong>"), answer.getString("content"));
		// A submitted answer has a detail record, while the draft below gets null from the same
		// query.
		assertTrue(post("/answer_detail", "aid", answer.getString("id")) != null);

		ChangeAnswerActivity drafting = open("102", null);
		editor(drafting).setHtml("先写一半");
		// cancel with text in the editor raises the leave dialog, and its first item saves the
		// text as the draft for question 102.
		drafting.cancel(null);
		saveDraftOnLeaving();
		waitForToast("保存草稿成功");
		JSONObject draft = saved(me, "102");
		assertEquals("先写一半", draft.getString("content"));
		assertNull(post("/answer_detail", "aid", draft.getString("id")));
	}

	@Test
	public void editsAnExistingAnswer() throws Exception {
		String me = logIn(newUser());
		// The existing answer is created straight through the backend with draft "0", and its id
		// is kept so the test can show that editing updates it instead of adding another.
		post("/new_answer", "loginId", me, "qid", "101", "content", "<p>旧的答案</p>", "draft", "0");
		String aid = saved(me, "101").getString("id");
		// With type "answered" the editor loads the stored answer, so the test waits for that HTML
		// before replacing it.
		ChangeAnswerActivity activity = open("101", "answered");
		waitUntil(() -> "<p>旧的答案</p>".equals(editor(activity).getHtml()));
		editor(activity).setHtml(LONG);
		activity.submit(null);
		waitForToast("提交答案成功");
		JSONObject answer = saved(me, "101");
		assertEquals(aid, answer.getString("id"));
		assertTrue(answer.getString("content").startsWith("<strong>好照片</strong>"));
	}

	@Test
	public void boldSetsTheEditorAndLightsItsButton() throws Exception {
		ChangeAnswerActivity activity = open("104", null);
		RichEditor editor = editor(activity);
		// The editor page is not loaded under Robolectric, so onPageFinished is called by hand
		// with RichEditor's setup page. The library then treats the editor as ready and evaluates
		// JavaScript, which the shadow records.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
		activity.bold(null);
		assertEquals("javascript:RE.setBold();", shadowOf(editor).getLastEvaluatedJavascript());
		ImageView bold = (ImageView) activity.findViewById(R.id.imageview_bold);
		// The bold button's icon is checked through the resource its drawable was created from.
		assertEquals(R.drawable.bold_on, shadowOf(bold.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void insertsAnUploadedPicture() throws Exception {
		logIn(newUser());
		ChangeAnswerActivity activity = open("104", null);
		RichEditor editor = editor(activity);
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
		// insert_image starts an ACTION_PICK for a result; feeding back the gallery Uri should end
		// with an insertImage call that points at a server image URL.
		Uri picture = galleryPicture();
		activity.insert_image(null);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// String.valueOf turns a null, before any JavaScript has run, into "null", so startsWith
		// cannot throw while polling.
		waitUntil(() -> String.valueOf(shadowOf(editor).getLastEvaluatedJavascript()).startsWith("javascript:RE.insertImage('" + Constants.SERVER + "/image/"));
	}

	@Test
	public void pairsAndUnpairsTheWebEditorByAScannedCode() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		String me = logIn(newUser());
		ChangeAnswerActivity activity = open("106", null);
		editor(activity).setHtml("<p>手机上写的开头</p>");
		activity.web_editor_login(null);
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// web_editor_login starts the scanner for a result with request code 2.
		assertEquals(2, scan.requestCode);

		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		capture.surfaceCreated((SurfaceHolder) null);
		// After surfaceCreated, the private camera field is read by reflection to get the preview
		// size the frame must match.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = "pc-" + System.nanoTime();
		// The QR matrix is encoded at exactly the preview size, so each module pixel maps to one
		// luminance byte.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		// A frame holds width*height luminance bytes followed by half as many chroma bytes, hence
		// *3/2; a 640x480 preview would give 307200 + 153600 = 460800 bytes. Filling with 128
		// leaves the chroma neutral.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Only the luminance plane is written, row by row at y*width+x: 0 (black) where the matrix
		// is set and 255 (white) elsewhere.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		// Fed to the preview callback, the frame must be decoded and the capture screen must
		// finish with RESULT_OK and the code in its "result" extra.
		shadowOf(camera).invokePreviewCallback(frame);
		waitUntil(() -> capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(code, result.getStringExtra("result"));

		// Passing the result back must switch to the web-editor layout, store the code on the app
		// and save the phone's text for question 106.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
		waitUntil(() -> activity.findViewById(R.id.layout_web_editor).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_local_editor).getVisibility());
		assertEquals(code, app.getCode());
		assertEquals("<p>手机上写的开头</p>", saved(me, "106").getString("content"));

		// A draft finished on the web side is written straight to the backend. Logging out must
		// bring the local editor back with that draft loaded and clear the app's code.
		post("/web_editor_set_edited_answer", "loginId", me, "qid", "106", "draft", "<p>电脑上写完了</p>");
		activity.web_editor_logout(null);
		waitUntil(() -> activity.findViewById(R.id.layout_local_editor).getVisibility() == View.VISIBLE
				&& "<p>电脑上写完了</p>".equals(editor(activity).getHtml()));
		assertNull(app.getCode());
		// A further logout request for the same code must return null.
		assertNull(post("/web_editor", "action", "logout", "code", code, "loginId", me));
	}

	@Test
	public void editorsOpenedOfflineWorkOnceTheNetworkIsBack() throws Exception {
		// Opened offline, the editor still toggles bold locally and refuses an empty submit with a
		// toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeAnswerActivity.class).putExtra("qid", "104");
		ChangeAnswerActivity activity = offline(ChangeAnswerActivity.class, intent).get();
		activity.bold(null);
		ImageView bold = (ImageView) activity.findViewById(R.id.imageview_bold);
		assertEquals(R.drawable.bold_on, shadowOf(bold.getDrawable()).getCreatedFromResId());
		activity.submit(null);
		waitForToast("内容不能为空");

		// setClass reuses the same intent, so qid 104 carries over to the plain screen, which must
		// show its EditText instead of the rich editor and finish on cancel when nothing was
		// typed.
		NewAnswerActivity box = offline(NewAnswerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), NewAnswerActivity.class)).get();
		assertTrue(box.findViewById(R.id.edittext_new_answer).isShown() && !editor(box).isShown());
		box.cancel(null);
		assertTrue(box.isFinishing());
	}

	@Test
	public void newAnswerScreenSubmitsAndSavesWhatIsTypedInItsBox() throws Exception {
		String me = logIn(newUser());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAnswerActivity.class).putExtra("qid", "104");
		NewAnswerActivity activity = Robolectric.buildActivity(NewAnswerActivity.class, intent).setup().get();
		EditText box = (EditText) activity.findViewById(R.id.edittext_new_answer);
		// The plain screen hides the rich editor and its formatting menu and submits the box's
		// text as typed, so the stored content below equals LONG with <b> unchanged.
		assertTrue(box.isShown() && !editor(activity).isShown() && !activity.findViewById(R.id.layout_local_editor_menu).isShown());
		activity.submit(null);
		waitForToast("内容不能为空");
		box.setText(LONG);
		activity.submit(null);
		waitForToast("提交答案成功");
		assertTrue(activity.isFinishing());
		assertEquals(LONG, saved(me, "104").getString("content"));

		// an earlier text comes prefilled, and leaving keeps it as a draft
		intent.putExtra("qid", "102").putExtra("content", "读书的草稿");
		// The same intent is reused with qid 102 and a content extra; cancel then raises the leave
		// dialog, and its first item saves that text as a draft.
		NewAnswerActivity drafting = Robolectric.buildActivity(NewAnswerActivity.class, intent).setup().get();
		drafting.cancel(null);
		saveDraftOnLeaving();
		waitForToast("保存草稿成功");
		assertTrue(drafting.isFinishing());
		JSONObject draft = saved(me, "102");
		assertEquals("读书的草稿", draft.getString("content"));
		assertNull(post("/answer_detail", "aid", draft.getString("id")));
	}
}
