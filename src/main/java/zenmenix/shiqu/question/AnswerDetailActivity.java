/*
 * Shows one answer to a question, fetched by the answer id passed in the starting Intent, and lets
 * the user vote for it, follow or unfollow it, share it, and open its question, its comments or
 * its author. The activity stores a set of fields from the detail response. GetAnswerDetailTask
 * fills them in, and the click handlers read them later, so share, questionDetail and userDetail
 * send null values until that task has succeeded. Each network action is an AsyncTask that shows a
 * progress dialog, posts a form to a URL taken from Constants, and reads a JSON reply whose
 * "status" field is 0 for success and 1 for error. Session-wide state lives on the MyApp
 * application object. That includes the login id, the flags that tell onResume to refresh the
 * comment count, and the list of answers voted for in this session.
 */
package zenmenix.shiqu.question;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.CacheService;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.ShareActivity;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.home.BounceScrollView;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.task.MyImageGetter;
import zenmenix.shiqu.user.UserDetailActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Every network task below is an inner class, so its onPostExecute writes straight into this
 * activity's views and fields on the UI thread.
 */
public class AnswerDetailActivity extends BaseActivity {

    private BounceScrollView bouncescrollview;
    private TextView activity_title;
    private LinearLayout layout_question_title;
    private TextView textview_question_title;
    private TextView textview_answer_content;
    private TextView textview_answer_vote;
    private TextView textview_answer_vote_pressed;
    /**
     * Vote total shown on both vote labels. It is set from "stVote" by GetAnswerDetailTask and
     * increased by one on each successful VoteAnswerTask, for example 5 becomes 6 and both labels
     * read "6人投票".
     */
    private int vote_count;
    private TextView textview_answer_comment;
    private ImageView imageview_answer_user_headpic;
    private TextView textview_answer_user_username;
    private TextView textview_answer_user_introduce;
    private ImageView imageview_btn_favorite;
    private ImageView imageview_btn_favorite_pressed;
    private LinearLayout layout_vote_pressed;
    private LinearLayout layout_vote;

    /**
     * Taken from the "id" Intent extra and posted as "aid" by every task. VoteAnswerTask and
     * GetAnswerDetailTask also parse it with Integer.parseInt, so it must be a decimal integer
     * string.
     */
    private String answer_id;
    private String answer_username;
    private String question_id;
    private String question_title;
    private String answer_user_id;
    /**
     * Kept even when it is empty, and always forwarded to ShareActivity. The image download only
     * starts when it is non-empty.
     */
    private String question_image_url;
    /**
     * Stays null until DownloadImageTask finishes with a decoded bitmap. After that it holds a
     * 200x200 copy that share() attaches as a Parcelable.
     */
    private Bitmap question_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_detail);
        
        // With no network only a message is shown. The views are not bound, answer_id is not read
        // and no fetch starts, so the page stays in its layout's default state.
        if ( !Utils.isNetworkConnected(AnswerDetailActivity.this) ) {
            Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        } else {

            bouncescrollview = (BounceScrollView) findViewById(R.id.bouncescrollview);
            bouncescrollview.setVisibility(View.VISIBLE);
            
            activity_title = (TextView) findViewById(R.id.activity_title);
            layout_question_title = (LinearLayout) findViewById(R.id.layout_question_title);
            textview_question_title = (TextView) findViewById(R.id.textview_question_title);
            textview_answer_content = (TextView) findViewById(R.id.textview_answer_content);
            textview_answer_vote_pressed = (TextView) findViewById(R.id.textview_answer_vote_pressed);
            textview_answer_vote = (TextView) findViewById(R.id.textview_answer_vote);
            textview_answer_comment = (TextView) findViewById(R.id.textview_answer_comment);
            imageview_answer_user_headpic = (ImageView) findViewById(R.id.imageview_answer_user_headpic);
            textview_answer_user_username = (TextView) findViewById(R.id.textview_answer_user_username);
            textview_answer_user_introduce = (TextView) findViewById(R.id.textview_answer_user_introduce);
            imageview_btn_favorite = (ImageView) findViewById(R.id.imageview_btn_favorite);
            imageview_btn_favorite_pressed = (ImageView) findViewById(R.id.imageview_btn_favorite_pressed);
            layout_vote_pressed = (LinearLayout) findViewById(R.id.layout_vote_pressed);
            layout_vote = (LinearLayout) findViewById(R.id.layout_vote);
            
            // The login id read next goes into the request as loginId. The detail reply then
            // reports isVote and isFollow for that user.
            answer_id = getIntent().getStringExtra("id");
            MyApp appState = ((MyApp) getApplicationContext());
            
            GetAnswerDetailTask getanswerdetailtask = new GetAnswerDetailTask(AnswerDetailActivity.this);
            // Parameter order for the detail and comment-count tasks is (answer id, login id), the
            // reverse of the vote and follow tasks.
            getanswerdetailtask.execute(answer_id, appState.getLoginId()); 
           
            String source = getIntent().getStringExtra("source");
            // hide layout_question_title if from question_detail activity
            if ( source != null && !source.isEmpty() ) {
                if ( source.equals("question_detail") ) {
                    layout_question_title.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * onPause and onResume call MobclickAgent in pairs so the analytics SDK can time this page.
     */
    @Override
    public void onPause() {
        super.onPause();        
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onResume() {     
        super.onResume();
        MobclickAgent.onResume(this);
        
        MyApp appState = (MyApp) getApplicationContext();
        
        // Another screen sets this flag after it adds a comment. It is cleared before the refresh
        // so that a later resume does not fetch the count again.
        if ( appState.isAddAnswerComment() ) {
            // reset flag
            appState.setAddAnswerComment(false);

            GetAnswerCommentCountTask getanswercommentcounttask = new GetAnswerCommentCountTask(AnswerDetailActivity.this);
            getanswercommentcounttask.execute(answer_id, appState.getLoginId());
        }
        
        // Handled the same way for a removed comment. If both flags are set, two count requests
        // run, and each shows its own progress dialog.
        if ( appState.isRemoveAnswerComment() ) {
            // reset flag
            appState.setRemoveAnswerComment(false);

            GetAnswerCommentCountTask getanswercommentcounttask = new GetAnswerCommentCountTask(AnswerDetailActivity.this);
            getanswercommentcounttask.execute(answer_id, appState.getLoginId());
        }

    }
    
    public void cancel(View view) {
        finish();
    }
    
    /**
     * Builds the share Intent from fields filled by GetAnswerDetailTask. If the detail fetch has
     * not succeeded yet, answer_username, question_title and question_image_url are sent as null.
     */
    public void share(View view) { 
        Intent intent = new Intent(AnswerDetailActivity.this, ShareActivity.class);
        intent.putExtra("type", Constants.ANSWER);
        intent.putExtra("answer_id", answer_id);
        // The share link is the fixed page address with the answer id appended as the id query
        // parameter.
        String answer_url = "http://www.share-host.example/static/wap/extended_share.php?action=a&id=" + answer_id;
        intent.putExtra("answer_url", answer_url);
        intent.putExtra("answer_username", answer_username);
        intent.putExtra("question_title", question_title);
        intent.putExtra("question_image_url", question_image_url);
        // The bitmap is attached only if DownloadImageTask has already finished. Otherwise
        // ShareActivity gets just the image URL.
        if ( question_image != null ) {
            Bundle extras = new Bundle();
            extras.putParcelable("question_image", question_image);
            intent.putExtras(extras);
        }
        
        startActivity(intent);
    }
    
    /**
     * question_id comes from the detail response, so this opens the question only after
     * GetAnswerDetailTask has succeeded.
     */
    public void questionDetail(View view) {
        Intent intent = new Intent(AnswerDetailActivity.this, QuestionDetailActivity.class);
        intent.putExtra("id", question_id);
        startActivity(intent);
    }

    /**
     * Opens the comment list for this answer. Adding or removing a comment there is expected to
     * set the MyApp flags that onResume checks.
     */
    public void answerComment(View view) {
        Intent intent = new Intent(AnswerDetailActivity.this, AnswerCommentActivity.class);
        intent.putExtra("id", answer_id);
        startActivity(intent);
    }
    
    /**
     * A user who is not logged in goes to LoginActivity, tagged with source "answer_detail", and
     * no follow request is sent. A logged-in user gets FollowAnswerTask, which swaps the favorite
     * icons when it succeeds.
     */
    public void watch(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if ( !appState.isLogin() ) {
            Intent intent = new Intent(AnswerDetailActivity.this, LoginActivity.class);
            intent.putExtra("source", "answer_detail");
            startActivity(intent);
        } else { 
            FollowAnswerTask followanswertask = new FollowAnswerTask(AnswerDetailActivity.this);
            followanswertask.execute(appState.getLoginId(), answer_id);
        }
        
    }
    
    /**
     * Guarded by the same login check as watch. The follow state is only shown in the icons, so it
     * is up to the layout which handler the pressed icon calls.
     */
    public void cancel_watch(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if ( !appState.isLogin() ) {
            Intent intent = new Intent(AnswerDetailActivity.this, LoginActivity.class);
            intent.putExtra("source", "answer_detail");
            startActivity(intent);
        } else {
            CancelFollowAnswerTask cancelfollowanswertask = new CancelFollowAnswerTask(AnswerDetailActivity.this);
            cancelfollowanswertask.execute(appState.getLoginId(), answer_id);
            // The flag is set as soon as the request is queued, whether or not the server accepts
            // it.
            appState.setIsCancelFollowAnswer(true);
        }
    }
    
    /**
     * answer_user_id is filled from the detail response's "user.id". Before that it is null.
     */
    public void userDetail(View view) {
        Intent intent = new Intent(AnswerDetailActivity.this, UserDetailActivity.class);
        intent.putExtra("id", answer_user_id);
        startActivity(intent);
    }
    
    public void vote(View view) {
        // Unlike watch and cancel_watch, there is no login check. The current login id is sent as
        // returned, and the server refuses a vote without a login.
        MyApp appState = ((MyApp) getApplicationContext());
        // The task posts with whatever getLoginId returns, logged in or not. Success is decided
        // only by the "status" field of the reply.
        VoteAnswerTask voteanswertask = new VoteAnswerTask(AnswerDetailActivity.this);
        voteanswertask.execute(appState.getLoginId(), answer_id);
        // Like the cancel-follow flag, this is set before the reply arrives, whatever the outcome.
        appState.setVoteAnswer(true);
    }

    /**
     * Decodes the question image from the file path that CacheService maps the URL to, on a
     * background thread. It then stores a scaled copy for sharing and touches no view.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
         
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // Any exception, or a file BitmapFactory cannot decode, leaves the result null.
                // onPostExecute then clears question_image.
                bitmap = BitmapFactory.decodeFile(CacheService.getImageURI(urldisplay).getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
       
        protected void onPostExecute(Bitmap result) {
            if ( result != null ) {
                // Scales to exactly 200x200 with filtering off, so the aspect ratio is not kept.
                // For example, a 400x100 image is squeezed to a square.
                question_image = Bitmap.createScaledBitmap(result, 200, 200, false);
            } else {
                question_image = null;
            }
        }
    }

    /**
     * Records a vote for this answer. On success it raises the local count and switches from the
     * unpressed to the pressed vote layout.
     */
    class VoteAnswerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;        
        
        public VoteAnswerTask(Context context) {
            // The dialog is created and shown in the constructor, so it appears before execute()
            // is called. onPostExecute always dismisses it, whatever happens next.
            pdialog = new ProgressDialog(context, 0);
            pdialog.setMessage("加载中");
            pdialog.show();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Posts loginId from params[0] and aid from params[1], matching the order used in
            // vote().
            String strUrl = Constants.VOTE_ANSWER_URL;
            
            HttpPost request = new HttpPost(strUrl);           
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("loginId", params[0]));
            pairs.add(new BasicNameValuePair("aid", params[1]));
            
            try {
                request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                // Only an HTTP 200 body is returned. Any other status, and any exception, falls
                // through to the fixed error reply.
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult;
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            
            // org.json accepts the unquoted keys here, so the result parses with status 1 and the
            // user sees the generic "系统异常" message.
            return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            
            try {
                JSONObject json = new JSONObject(result);
                
                // getInt throws if "status" is missing or not numeric, and the catch block below
                // swallows it. A status other than 0 or 1 changes nothing.
                if ( json.getInt("status") == 1 ) { // error
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (json.getInt("status") == 0)  {  // success
                    // The count is raised locally instead of being fetched again. Both labels are
                    // updated because only one of the two layouts is visible at a time.
                    vote_count++;
                    textview_answer_vote_pressed.setText(vote_count + "人投票");
                    textview_answer_vote.setText(vote_count + "人投票");
                    layout_vote_pressed.setVisibility(View.VISIBLE);
                    layout_vote.setVisibility(View.GONE);
                    // Only a counted vote is recorded, so a later GetAnswerDetailTask shows it as
                    // voted. answer_id must be a decimal integer string, or parseInt throws here.
                    ((MyApp) getApplicationContext()).votedAnswer.add( Integer.parseInt(answer_id) );
                }    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }    
    
    /**
     * Unfollows the answer. Success only swaps the favorite icons back to the unfollowed state,
     * with no message, unlike FollowAnswerTask.
     */
    class CancelFollowAnswerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        
        // constructor gets the calling activity
        public CancelFollowAnswerTask(Context context) {
            pdialog = new ProgressDialog(context, 0);
            pdialog.setMessage("加载中");
            pdialog.show();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // The request shape is the same as VoteAnswerTask: loginId and aid posted to a
            // different endpoint, with the same fallback reply on failure.
            String strUrl = Constants.CANCEL_FOLLOW_ANSWER_URL;
            
            HttpPost request = new HttpPost(strUrl);           
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("loginId", params[0]));
            pairs.add(new BasicNameValuePair("aid", params[1]));
            
            try {
                request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult;
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            
            return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            
            try {
                JSONObject json = new JSONObject(result);
                
                if ( json.getInt("status") == 1 ) { // error
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (json.getInt("status") == 0)  {  // success
                    // The unfollowed icon is shown and the pressed one hidden, the reverse of
                    // FollowAnswerTask's success branch.
                    imageview_btn_favorite.setVisibility(View.VISIBLE);
                    imageview_btn_favorite_pressed.setVisibility(View.GONE);
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }    
    
    /**
     * Follows the answer for the logged-in user. It is only started from watch() after the login
     * check.
     */
    class FollowAnswerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;        
        
        public FollowAnswerTask(Context context) {
            pdialog = new ProgressDialog(context, 0);
            pdialog.setMessage("加载中");
            pdialog.show();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String strUrl = Constants.FOLLOW_ANSWER_URL;
            
            HttpPost request = new HttpPost(strUrl);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("loginId", params[0]));
            pairs.add(new BasicNameValuePair("aid", params[1]));
            
            try {
                request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult;
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            
            return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            
            try {
                JSONObject json = new JSONObject(result);
                
                if ( json.getInt("status") == 1 ) { // error
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (json.getInt("status") == 0)  {  // success
                    // Unlike the other success branches, this one tells the user explicitly that
                    // the follow worked.
                    Utils.showMsg(getApplicationContext(), "收藏成功");
                    imageview_btn_favorite.setVisibility(View.GONE);
                    imageview_btn_favorite_pressed.setVisibility(View.VISIBLE);
                }    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }    
    
    /**
     * Fetches the whole answer detail again but uses only the comment count. onResume calls it
     * after comments change elsewhere.
     */
    class GetAnswerCommentCountTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        
        // constructor gets the calling activity
        public GetAnswerCommentCountTask(Context context) {
            pdialog = new ProgressDialog(context, 0);
            pdialog.setMessage("加载中");
            
            pdialog.show();
        }

        @Override
        protected void onPreExecute() {

        }
       
        @Override
        protected String doInBackground(String... params) {
            // Uses the same endpoint and parameters as GetAnswerDetailTask, so the reply has the
            // same shape and "result.answer.stComment" is read from it.
            String strUrl = Constants.ANSWER_DETAIL_URL;
            
            HttpPost request = new HttpPost(strUrl);           
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // params[0] is the answer id and params[1] the login id, as passed from onResume.
            pairs.add(new BasicNameValuePair("aid", params[0]));
            pairs.add(new BasicNameValuePair("loginId", params[1]));
            
            try {
                request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult;
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            
            return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            
            try {
                JSONObject json = new JSONObject(result);
                
                if ( json.getInt("status") == 1 ) { // error
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (json.getInt("status") == 0)  {  // success
                    // Only this value is applied. The vote count, follow state and other views
                    // keep the values from the first load.
                    JSONObject answer = json.getJSONObject("result").getJSONObject("answer");
                    textview_answer_comment.setText(answer.getString("stComment") + "条评论");                         
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }    
    
    /**
     * Loads the answer, its question and its author, then fills every view and stores the ids and
     * titles that the click handlers and share() rely on.
     */
    class GetAnswerDetailTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;

        // constructor gets the calling activity
        public GetAnswerDetailTask(Context context) {
            pdialog = new ProgressDialog(context, 0);
            pdialog.setMessage("加载中");
            
            pdialog.show();
        }

        @Override
        protected void onPreExecute() {
            
        }
       
        @Override
        protected String doInBackground(String... params) {
            String strUrl = Constants.ANSWER_DETAIL_URL;
            
            HttpPost request = new HttpPost(strUrl);          
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // The login id lets the server return isVote and isFollow for the current user.
            pairs.add(new BasicNameValuePair("aid", params[0]));
            pairs.add(new BasicNameValuePair("loginId", params[1]));
            
            try {
                request.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(request);
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult;
                }
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            
            return "{status:1, errno:1234}";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
     
            try {
                JSONObject json = new JSONObject(result);
                
                if ( json.getInt("status") == 1 ) { // error
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (json.getInt("status") == 0)  {  // success
                                        
                    // Both objects are needed. A missing "question" or "answer" key throws, and
                    // the catch block stops filling the views at that point.
                    JSONObject question = json.getJSONObject("result").getJSONObject("question");
                    JSONObject answer = json.getJSONObject("result").getJSONObject("answer");
                    
                    JSONObject answer_user = answer.getJSONObject("user");
                    // Stored for share() and also used in the page title.
                    answer_username = answer_user.getString("userName");
                    
                    activity_title.setText(answer_user.getString("userName") + "的答案");
                       
                    // question_id for question detail link
                    question_id = question.getString("id");
                    
                    // question image
                    question_image_url = question.getString("pic"); 
                    // The download only starts when there is a URL. Its result lands in
                    // question_image some time later, on its own thread.
                    if ( !question.getString("pic").isEmpty() ) {
                        new DownloadImageTask().execute(question.getString("pic"));
                    }

                    question_title = question.getString("title");
                    textview_question_title.setText(question.getString("title"));
                    
                    // Html.fromHtml asks imgGetter for a drawable for each img tag in the answer
                    // HTML.
                    MyImageGetter imgGetter = new MyImageGetter(textview_answer_content);
                    textview_answer_content.setText(Html.fromHtml(answer.getString("content"), imgGetter, null));
                    textview_answer_content.setMovementMethod(CustomLinkMovementMethod.getInstance(getApplicationContext())); // important to make link clickable
                    
                    // Both vote labels get the server count. Which of the two layouts is visible
                    // is decided below.
                    vote_count = answer.getInt("stVote");
                    textview_answer_vote_pressed.setText(vote_count + "人投票");
                    textview_answer_vote.setText(vote_count + "人投票");
                        
                    // Any isVote value other than 1 counts as not voted by the server. A local
                    // vote from this session can still switch the layout to pressed.
                    if ( answer.getInt("isVote") != 1 ) {
                        // 初始状态不显示
                        layout_vote_pressed.setVisibility(View.GONE);
                        layout_vote.setVisibility(View.VISIBLE);
                        
                        // also treat answers voted locally in this session as voted
                        MyApp appState = ((MyApp) getApplicationContext());
                        boolean is_answer_voted = false;
                        // A linear scan over the ids voted in this session. For example, with a
                        // votedAnswer list of [12, 40] and answer_id "40", 40 - 40 == 0, so the
                        // pressed layout is shown.
                        for ( Integer i: appState.votedAnswer ) {
                            if ( i - Integer.parseInt(answer_id) == 0 ) {
                                is_answer_voted = true;
                                break;
                            }
                        }
                        
                        if ( is_answer_voted ) {
                            layout_vote_pressed.setVisibility(View.VISIBLE);
                            layout_vote.setVisibility(View.GONE);
                        } else {
                            layout_vote_pressed.setVisibility(View.GONE);
                            layout_vote.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The server reports a vote, so the unpressed layout is hidden and vote()
                        // cannot be reached from it.
                        layout_vote_pressed.setVisibility(View.VISIBLE);
                        layout_vote.setVisibility(View.GONE);
                    }
                    
                    textview_answer_comment.setText(answer.getString("stComment") + "条评论");
                    
                    answer_user_id = answer_user.getString("id");
                    // The avatar loads through its own task. The ImageView is filled whenever that
                    // task finishes, separately from this method.
                    new DownloadImageRoundCornerTask(imageview_answer_user_headpic).execute(answer_user.getString("headPic"));
                    textview_answer_user_username.setText(answer_user.getString("userName"));
                    // Level 1 colors the user name blue, and every other level uses dark gray.
                    if ( answer_user.getInt("level") == 1) {
                        textview_answer_user_username.setTextColor(Color.parseColor("#FF4498DC"));
                    } else {
                        textview_answer_user_username.setTextColor(Color.parseColor("#FF333333"));
                    }
                    String introduce = answer_user.getString("introduce");
                    textview_answer_user_introduce.setText(introduce);
                    
                    // An isFollow of 0 shows the unfollowed icon, and any other value shows the
                    // followed one.
                    if ( answer.getInt("isFollow") == 0 ) {
                        // not followed
                        // show not followed favorite icon
                        imageview_btn_favorite.setVisibility(View.VISIBLE);
                        imageview_btn_favorite_pressed.setVisibility(View.GONE);
                    } else {
                        // followed
                        imageview_btn_favorite.setVisibility(View.GONE);
                        imageview_btn_favorite_pressed.setVisibility(View.VISIBLE);
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }         

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }    
   
}
