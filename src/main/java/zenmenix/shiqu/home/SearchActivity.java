/*
 * Live search screen: every change to the search field records the text in a search history and
 * starts a background HTTP query. The query's JSON reply fills two sets of parallel lists, one
 * behind a user list and one behind a question list. When the field is empty, clear() hides the
 * results and shows the history list instead. History words are read from shared preferences,
 * split on underscores, and saved through the application object. A reply is applied only while
 * its word still equals the field's text, so a late reply from an earlier keystroke cannot replace
 * newer results.
 */
package zenmenix.shiqu.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomMyWatchSuperuserListAdapter;
import zenmenix.shiqu.adapter.CustomSearchHistoryListAdapter;
import zenmenix.shiqu.adapter.CustomYestodayQuestionListAdapter;
import zenmenix.shiqu.question.QuestionDetailActivity;
import zenmenix.shiqu.user.UserDetailActivity;

import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
	
	private EditText edittext_search;
	private TextView textview_search_history;
	private TextView textview_search_user;
	private TextView textview_no_user;
	private TextView textview_search_question;
	private TextView textview_no_question;
	private ListView history_list_view;
	private CustomSearchHistoryListAdapter historyAdapter;
	/**
	 * History words in insertion order, so the newest word is last; the history adapter reads this
	 * same list object.
	 */
	private List<String> wordList = new ArrayList<String>();
	private ListView user_list_view;
	/**
	 * Index i of userIdList, userPicList, usernameList and introduceList describes one user; the
	 * adapter gets the last three, and userIdList is only read when a row is clicked.
	 */
	private List<String> userIdList = new ArrayList<String>();
	private List<String> userPicList = new ArrayList<String>();
	private List<String> usernameList = new ArrayList<String>();
	private List<String> introduceList = new ArrayList<String>();
	private CustomMyWatchSuperuserListAdapter userAdapter;
	private ListView question_list_view;
	/**
	 * Parallel like the user lists: index i of all five lists is one question, and questionIdList
	 * stays out of the adapter and serves clicks.
	 */
	private List<String> questionIdList = new ArrayList<String>();
	private List<String> questionPicList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private List<String> answerCountList = new ArrayList<String>();
	private List<String> recommendCountList = new ArrayList<String>();
	private CustomYestodayQuestionListAdapter questionAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        // Without a network only a message is shown, and none of the views, adapters or listeners
        // below are set up.
        if(!Utils.isNetworkConnected(SearchActivity.this)) {
        	Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        } else {
        	edittext_search = (EditText) findViewById(R.id.edittext_search);
        	textview_search_history = (TextView) findViewById(R.id.textview_search_history);
        	textview_search_user = (TextView) findViewById(R.id.textview_search_user);
        	textview_no_user = (TextView) findViewById(R.id.textview_no_user);
        	textview_search_question = (TextView) findViewById(R.id.textview_search_question);
        	textview_no_question = (TextView) findViewById(R.id.textview_no_question);
        	history_list_view = (ListView) findViewById(R.id.history_list_view);
        	historyAdapter = new CustomSearchHistoryListAdapter(getApplicationContext(), wordList, history_list_view);
        	history_list_view.setAdapter(historyAdapter);
        	// This must come after historyAdapter is created, because getSearchHistory calls
        	// notifyDataSetChanged on it.
        	getSearchHistory();
        	user_list_view = (ListView) findViewById(R.id.user_list_view);
        	userAdapter = new CustomMyWatchSuperuserListAdapter(getApplicationContext(), userPicList, usernameList, introduceList);
        	user_list_view.setAdapter(userAdapter);
        	question_list_view = (ListView) findViewById(R.id.question_list_view);
        	questionAdapter = new CustomYestodayQuestionListAdapter(getApplicationContext(), questionPicList, titleList, answerCountList, recommendCountList);
        	question_list_view.setAdapter(questionAdapter);
        	// This needs both result adapters and list views to exist already. It starts the
        	// screen in the history state, with both result sections hidden.
        	clear();
        	
        	edittext_search.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// This runs for each single edit, including the setText calls from a history
					// click or the clear button. Typing "ab" therefore stores "a" and then "ab" in
					// the history and starts two requests.
					search();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
        	
        	history_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// An empty word leaves the field unchanged. Otherwise setText fires
					// onTextChanged, which runs search() for that word.
					String word = Utils.convertSearchHistoryWord(wordList, position);
					if(!word.equals("")) {
						edittext_search.setText(word);
					}
				}
        		
			});
        	user_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getApplicationContext(), UserDetailActivity.class);
					// position indexes userIdList directly, which works because that list is kept
					// parallel to the adapter's lists and this list view adds no header row.
					intent.putExtra("id", userIdList.get(position));
					startActivity(intent);
				}
        		
			});
        	question_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getApplicationContext(), QuestionDetailActivity.class);
					intent.putExtra("id", questionIdList.get(position));
					startActivity(intent);
				}
        		
			});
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
	
	public void cancel(View view) {
		finish();
	}
	
	
	/**
	 * Uses Utils.isEmpty on the field's text to choose between a query and the history view. A
	 * non-empty query also stores the word and switches the section titles from history to
	 * results.
	 */
	public void search() {
		if(!Utils.isEmpty(edittext_search.getText()) ) {
			addSearchHistory(edittext_search.getText().toString());
			textview_search_history.setVisibility(View.GONE);
			history_list_view.setVisibility(View.GONE);
			textview_search_user.setVisibility(View.VISIBLE);
			textview_search_question.setVisibility(View.VISIBLE);
			// Each call builds a new task, and its constructor shows a progress dialog at once.
			// Fast typing can leave several requests running at the same time.
			SearchTask searchtask = new SearchTask(SearchActivity.this);
		    searchtask.execute(edittext_search.getText().toString());
		} else {
			clear();
		}
	}
	
	/**
	 * Empties both sets of result lists and refreshes their adapters. It also hides every result
	 * label, including the two "no result" labels, and shows the history again.
	 */
	public void clear() {
		textview_search_history.setVisibility(View.VISIBLE);
		history_list_view.setVisibility(View.VISIBLE);
		textview_search_user.setVisibility(View.GONE);
		textview_no_user.setVisibility(View.GONE);
		textview_search_question.setVisibility(View.GONE);
		textview_no_question.setVisibility(View.GONE);
		userIdList.clear();
		userPicList.clear();
		usernameList.clear();
		introduceList.clear();
		userAdapter.notifyDataSetChanged();
		Utils.setListViewHeightBasedOnChildren(user_list_view);
		
		questionIdList.clear();
		questionPicList.clear();
		titleList.clear();
		answerCountList.clear();
		recommendCountList.clear();
		questionAdapter.notifyDataSetChanged();
		Utils.setListViewHeightBasedOnChildren(question_list_view);
	}
	
	/**
	 * Setting empty text fires onTextChanged, so search() sees an empty field and calls clear().
	 */
	public void clear(View view) {
		edittext_search.setText("");
	}
	
	/**
	 * Stores a word as the newest entry and moves a repeated word to the end instead of adding it
	 * twice. For example, [a, b, c] plus "a" becomes [b, c, a]. The updated list is handed to
	 * MyApp.setSearchHistory. For a null or empty word the list is left alone, but the border,
	 * refresh and height steps still run.
	 */
	public void addSearchHistory(String word) {
		if(word != null && !word.equals("")) {
			if(wordList.contains(word)) {
				wordList.remove(word);
			}
			wordList.add(word);
			MyApp appState = ((MyApp)getApplicationContext());
			appState.setSearchHistory(wordList);
		}
		history_list_view.setBackground(getResources().getDrawable(R.drawable.bottom_border));
		historyAdapter.notifyDataSetChanged();
		Utils.setListViewHeightBasedOnChildren(history_list_view);
	}
	
	/**
	 * Rebuilds wordList from the "searchHistory" preference string, dropping empty pieces. For
	 * example, "cat__dog" splits into "cat", "" and "dog", so the list becomes [cat, dog]. A
	 * missing preference leaves the list empty.
	 */
	public void getSearchHistory() {
		wordList.clear();
		String searchHistory = getSharedPreferences(Constants.SHAREDPREFERENCES, MODE_PRIVATE).getString("searchHistory", null);
		if(searchHistory != null) {
			String[] searchHistoryArr = searchHistory.split("_");
			for(int i = 0; i < searchHistoryArr.length ; i++) {
				String word = searchHistoryArr[i];
				if(word != null && !word.equals("")) {
					wordList.add(word);
				}
			}
		}
		historyAdapter.notifyDataSetChanged();
		Utils.setListViewHeightBasedOnChildren(history_list_view);
	}
	
	/**
	 * Runs one query off the UI thread. word records the query text so onPostExecute can check it
	 * against the current field before touching any list.
	 */
	class SearchTask extends AsyncTask<String, Integer, String> {
	    ProgressDialog pdialog;
	    String word;
	    
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	 
		public SearchTask(Context context) {
			pdialog = new ProgressDialog(context, 0);
			pdialog.setMessage("加载中");
			pdialog.show();
		}
		
		@Override
		protected void onPreExecute() {
		}
	 
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			
			String q = params[0];
			word = q;
			
			try {
				// The query is URL-encoded as UTF-8 so that spaces, non-ASCII text and reserved
				// characters keep their meaning in the query string.
				HttpGet request = new HttpGet(Constants.SEARCH_URL + "?query=" + URLEncoder.encode(q, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
	            	result = EntityUtils.toString(response.getEntity());
	            } else {
	            	// A non-200 reply and any exception both become this fixed status-1 text.
	            	// onPostExecute then reports them the same way it reports a server error.
	            	result = "{status:1, errno:1234}";
	            }
			} catch (Exception e) {
				 System.err.println(e.toString());
				 result = "{status:1, errno:1234}";
			}
			
			
			return result;
		}
	 
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
	 
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing so the dialog closes even if the reply is malformed. Status
			// values other than 0 and 1 change nothing, and neither does a reply for a word that is
			// no longer the field's text.
			if(!isDestroyed()) {
				pdialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("status") == 1) {
					Utils.showMsg(getApplicationContext(), "系统异常");
				} else if(json.getInt("status") == 0 && word.equals(edittext_search.getText().toString())) {
					JSONArray userList = json.getJSONObject("result").getJSONArray("userList");
					JSONArray questionList = json.getJSONObject("result").getJSONArray("questionList");
					// Each "no result" label is set on its own, so one section can show results
					// while the other shows its empty label.
					if(userList.length() == 0) {
						textview_no_user.setVisibility(View.VISIBLE);
					} else {
						textview_no_user.setVisibility(View.GONE);
					}
					if(questionList.length() == 0) {
						textview_no_question.setVisibility(View.VISIBLE);
					} else {
						textview_no_question.setVisibility(View.GONE);
					}
					// All nine lists are emptied before refilling, so a reply replaces the
					// previous results instead of adding to them.
					userIdList.clear();
					userPicList.clear();
					usernameList.clear();
					introduceList.clear();
					
					questionIdList.clear();
					questionPicList.clear();
					titleList.clear();
					answerCountList.clear();
					recommendCountList.clear();
					
					for(int i = 0 ; i < userList.length() ; i ++) {
						// Each entry must carry all four keys. A missing key throws, and the catch
						// below ends the update, so rows added before that point stay and the
						// adapter is not refreshed.
						JSONObject user = (JSONObject) userList.get(i);
						userIdList.add(user.getString("id"));
						userPicList.add(user.getString("headPic"));
						usernameList.add(user.getString("userName"));
						introduceList.add(user.getString("introduce"));
					}
					userAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(user_list_view);
					
					for(int i = 0 ; i < questionList.length() ; i ++) {
						JSONObject question = (JSONObject) questionList.get(i);
						questionIdList.add(question.getString("id"));
						questionPicList.add(question.getString("pic"));
						titleList.add(question.getString("title"));
						// For example, stAnswer "3" and stGoodAnswer "1" give "3个答案" and " •
						// 1个推荐".
						answerCountList.add(question.getString("stAnswer") + "个答案");
						recommendCountList.add(" • " + question.getString("stGoodAnswer") + "个推荐");
					}
					questionAdapter.notifyDataSetChanged();
					Utils.setListViewHeightBasedOnChildren(question_list_view);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
