/*
 * Runs the app's home screen: a two-page ViewPager whose first page shows today's question with
 * its answers, tomorrow's and yesterday's question, one inspiration item and a paged list of
 * editor picks, and whose second page shows a paged goods list. onCreate builds both pages, copies
 * the saved session from SharedPreferences into the MyApp application object, attaches the list
 * adapters and then starts three AsyncTasks for the home payload, the first editor-pick page and
 * the first goods page. Each task makes its HTTP call in doInBackground, then parses the JSON and
 * updates views and the activity's shared lists in onPostExecute, on the UI thread. onResume reads
 * one-shot flags that other screens leave on MyApp, clears each one and re-fetches only the part
 * of the home page it affects. Methods taking a View open other screens or start the follow tasks,
 * and the ones that act for the account send a user who is not logged in to LoginActivity first.
 */
package zenmenix.shiqu.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import zenmenix.shiqu.BaseActivity;
import zenmenix.shiqu.Constants;
import zenmenix.shiqu.LoginActivity;
import zenmenix.shiqu.MyApp;
import zenmenix.shiqu.R;
import zenmenix.shiqu.Utils;
import zenmenix.shiqu.adapter.CustomEditorRecommendListAdapter;
import zenmenix.shiqu.adapter.CustomGoodsListAdapter;
import zenmenix.shiqu.adapter.CustomQuestionAnswerListAdapter;
import zenmenix.shiqu.goods.Goods;
import zenmenix.shiqu.goods.GoodsQuestionActivity;
import zenmenix.shiqu.profile.ProfileActivity;
import zenmenix.shiqu.question.AnswerDetailActivity;
import zenmenix.shiqu.question.ChangeAnswerActivity;
import zenmenix.shiqu.question.QuestionCommentActivity;
import zenmenix.shiqu.question.QuestionDetailActivity;
import zenmenix.shiqu.task.DownloadImageRoundCornerTask;
import zenmenix.shiqu.task.DownloadImageTask;
import zenmenix.shiqu.user.UserDetailActivity;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    /**
     * Assigned only in the online branch of onCreate, after the page-change listener that writes
     * to it has been registered.
     */
    private TextView textview_activity_title;
    private LinearLayout layout_today, layout_tomorrow, layout_yestoday, layout_inspiration;
    private TextView textview_inspiration, textview_editor_recommend;
    private ImageView imageview_today_question_pic;
    private TextView textview_today_question_title;
    private TextView textview_today_question_comment;
    private ImageView imageview_today_question_user_headpic;
    private TextView textview_today_question_user_username, textview_today_question_user_introduce;
    private ListView today_question_answer_list_view;
    private CustomQuestionAnswerListAdapter customquestionanswerlistadapter;
    private ListView editor_recommend_list_view;
    private CustomEditorRecommendListAdapter customeditorrecommendlistadapter;
    /**
     * Filled from the home payload and null until GetHomeContentTask succeeds, so the handlers
     * that pass it on (questionDetailToday, questionCommentToday, watch, answer, draft) send null
     * before then.
     */
    private String today_question_id;
    private String tomorrow_question_id;
    private String today_question_user_id;
    private LinearLayout layout_watch, layout_watched;
    private LinearLayout layout_answer, layout_answered, layout_draft;
    /**
     * The eight today_question_answer lists are parallel: index i in each describes the same
     * answer. They are the same instances given to customquestionanswerlistadapter, so every
     * reload clears and refills them in place and then calls notifyDataSetChanged, and all eight
     * must change together or indices drift apart.
     */
    private List<String> today_question_answer_idList = new ArrayList<String>();
    private List<String> today_question_answer_summaryList = new ArrayList<String>();
    private List<String> today_question_answer_userIdList = new ArrayList<String>();
    private List<String> today_question_answer_headpicList = new ArrayList<String>();
    private List<String> today_question_answer_userNameList = new ArrayList<String>();
    private List<Integer> today_question_answer_userLevelList = new ArrayList<Integer>();
    private List<String> today_question_answer_userInstructionList = new ArrayList<String>();
    private List<String> today_question_answer_voteList = new ArrayList<String>();
    /**
     * Parallel lists for the editor picks, appended to page after page and never cleared. The id
     * list is not given to the adapter; only the item click listener reads it, by position, which
     * lines up because each JSON item adds one entry to all nine lists.
     */
    private List<String> editor_recommend_idList = new ArrayList<String>();
    private List<String> editor_recommend_titleList = new ArrayList<String>();
    private List<String> editor_recommend_summaryList = new ArrayList<String>();
    private List<String> editor_recommend_userIdList = new ArrayList<String>();
    private List<String> editor_recommend_headpicList = new ArrayList<String>();
    private List<String> editor_recommend_userNameList = new ArrayList<String>();
    private List<Integer> editor_recommend_userLevelList = new ArrayList<Integer>();
    private List<String> editor_recommend_userInstructionList = new ArrayList<String>();
    private List<String> editor_recommend_voteList = new ArrayList<String>();
    /**
     * Paging state for the editor picks. page starts at 0 and is raised before each load-more
     * request, and lowered again when that request fails. hasMore turns false once a page returns
     * fewer than count items. For example, with count 10, a page of 7 ends paging, and later
     * pull-ups only stop the spinner.
     */
    private int page = 0;
    private boolean hasMore = true;
    /**
     * Page size sent as the count query parameter and compared with the length of each returned
     * page to decide hasMore.
     */
    private int count = Utils.COUNT_PER_PAGE;
    private PullToRefreshScrollView pullToRefreshListViewShiQu, pullToRefreshListViewShiHuo;
    private ViewPager viewPager;
    private ImageView imageview_inspiration_user_headpic;
    private String inspiration_user_id;
    private TextView textview_inspiration_content, textview_inspiration_title;
    /**
     * Index 0 holds the home page and index 1 the goods page; the pager adapter, the title switch
     * in onPageSelected and shiqu()/shihuo() all rely on this order.
     */
    private ArrayList<View> viewList;
    private ListView goods_list_view;
    private List<Goods> goodsList = new ArrayList<Goods>();
    private CustomGoodsListAdapter customGoodsListAdapter;
    /**
     * Paging state for the goods list, kept by the same rules as the editor picks: page_goods is
     * raised before each load-more and lowered when that request fails, and hasMore_goods turns
     * false once a page returns fewer than count_goods items.
     */
    private int page_goods = 0;
    private boolean hasMore_goods = true;
    private int count_goods = Utils.COUNT_PER_PAGE;
    private TextView textview_tomorrow_question_title, textview_yestoday_question_title;

    /**
     * Both pager pages are built and the adapter set before the network check, so the pager exists
     * either way; the rest of the setup happens only when online. The list adapters are attached
     * before the fetch tasks start because each task's onPostExecute calls notifyDataSetChanged on
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated with no parent; each page is attached to the pager later, in instantiateItem.
        View view_shiqu = mInflater.inflate(R.layout.activity_home_shiqu,
                null);
        View view_shihuo = mInflater.inflate(R.layout.activity_home_shihuo,
                null);
        viewList = new ArrayList<View>();
        viewList.add(view_shiqu);
        viewList.add(view_shihuo);
        // The pager adapter keeps both page views alive in viewList: instantiateItem adds the
        // stored view and returns that same view as the page key, so the identity check in
        // isViewFromObject matches, and destroyItem only detaches it. Swiping back therefore
        // reuses the view with its loaded content.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(viewList.get(position));
                return viewList.get(position);
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Position 0 shows the home title; any other position, which with two pages means 1,
            // shows the goods title.
            @Override
            public void onPageSelected(int position) {
                // 根据当前页设置标题
                if (position == 0) {
                    textview_activity_title
                            .setText(getResources()
                                    .getString(R.string.title_activity_home));
                } else {
                    textview_activity_title
                            .setText(getResources()
                                    .getString(R.string.title_activity_goods));
                }
            }
        });

        // Set after the listener is added; the listener is only told of page selections that
        // happen from here on.
        viewPager.setAdapter(pagerAdapter);

        // Offline start: a message is shown and the pager hidden, and none of the views, adapters
        // or tasks below are set up. customquestionanswerlistadapter therefore stays null, which
        // is what onResume checks.
        if (!Utils.isNetworkConnected(this)) {
            Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
            viewPager.setVisibility(View.GONE);
        } else {
            UmengUpdateAgent.update(this); // UMeng SDK 自动升级

            // Copies the stored session into MyApp on every online start; any key never saved is
            // read as null, including readAnswerSet.
            SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHAREDPREFERENCES, MODE_PRIVATE);
            String loginId = sharedPreferences.getString("loginId", null);
            String userId = sharedPreferences.getString("userId", null);
            String userName = sharedPreferences.getString("userName", null);
            Set<String> readAnswerSet = sharedPreferences.getStringSet("readAnswerSet", null);
            final MyApp appState = ((MyApp) getApplicationContext());
            appState.setLoginId(loginId);
            appState.setUserId(userId);
            appState.setUserName(userName);
            appState.setReadAnswerSet(readAnswerSet);
            // The push alias is set only for a non-null, non-empty login user id, so a signed-out
            // start registers no alias.
            if (appState.getLoginUserId() != null && !appState.getLoginUserId().equals("")) {
                JPushInterface.setAlias(this, appState.getLoginUserId(), null);
            }

            textview_activity_title = (TextView) this.findViewById(R.id.textview_activity_title);
            layout_today = (LinearLayout) view_shiqu.findViewById(R.id.layout_today);
            layout_tomorrow = (LinearLayout) view_shiqu.findViewById(R.id.layout_tomorrow);
            layout_yestoday = (LinearLayout) view_shiqu.findViewById(R.id.layout_yestoday);
            textview_inspiration = (TextView) view_shiqu.findViewById(R.id.textview_inspiration);
            layout_inspiration = (LinearLayout) view_shiqu.findViewById(R.id.layout_inspiration);
            textview_editor_recommend = (TextView) view_shiqu.findViewById(R.id.textview_editor_recommend);
            imageview_today_question_pic = (ImageView) view_shiqu.findViewById(R.id.imageview_today_question_pic);
            textview_today_question_title = (TextView) view_shiqu.findViewById(R.id.textview_today_question_title);
            textview_today_question_comment = (TextView) view_shiqu.findViewById(R.id.textview_today_question_comment);
            imageview_today_question_user_headpic = (ImageView) view_shiqu.findViewById(R.id.imageview_today_question_user_headpic);
            textview_today_question_user_username = (TextView) view_shiqu.findViewById(R.id.textview_today_question_user_username);
            textview_today_question_user_introduce = (TextView) view_shiqu.findViewById(R.id.textview_today_question_user_introduce);
            today_question_answer_list_view = (ListView) view_shiqu.findViewById(R.id.today_question_answer_list_view);

            textview_tomorrow_question_title = (TextView) view_shiqu.findViewById(R.id.textview_tomorrow_question_title);
            textview_yestoday_question_title = (TextView) view_shiqu.findViewById(R.id.textview_yestoday_question_title);
            imageview_inspiration_user_headpic = (ImageView) view_shiqu.findViewById(R.id.imageview_inspiration_user_headpic);
            textview_inspiration_title = (TextView) view_shiqu.findViewById(R.id.textview_inspiration_title);
            textview_inspiration_content = (TextView) view_shiqu.findViewById(R.id.textview_inspiration_content);

            editor_recommend_list_view = (ListView) view_shiqu.findViewById(R.id.editor_recommend_list_view);

            layout_watch = (LinearLayout) view_shiqu.findViewById(R.id.layout_watch);
            layout_watched = (LinearLayout) view_shiqu.findViewById(R.id.layout_watched);
            layout_answer = (LinearLayout) view_shiqu.findViewById(R.id.layout_answer);
            layout_answered = (LinearLayout) view_shiqu.findViewById(R.id.layout_answered);
            layout_draft = (LinearLayout) view_shiqu.findViewById(R.id.layout_draft);

            // The adapter gets the eight answer lists themselves; GetHomeContentTask and
            // GetTodayQuestionAnswerTask refill these same instances.
            customquestionanswerlistadapter = new CustomQuestionAnswerListAdapter(
                    getApplicationContext(), today_question_answer_idList,
                    today_question_answer_summaryList, today_question_answer_userIdList,
                    today_question_answer_headpicList, today_question_answer_userNameList,
                    today_question_answer_userLevelList, today_question_answer_userInstructionList,
                    today_question_answer_voteList);
            today_question_answer_list_view.setAdapter(customquestionanswerlistadapter);
            today_question_answer_list_view.setFocusable(false);

            // 在明日预告上左滑，切换到昨日问题
            layout_tomorrow.setOnTouchListener(new RelativeLayoutTouchListener(viewPager) {
                // The tomorrow and yesterday panels swap visibility so one of them shows at a
                // time; each listener overrides only one swipe direction, so a swipe the other way
                // on that panel does nothing here.
                @Override
                public void onRightToLeftSwipe() {
                    layout_tomorrow.setVisibility(View.GONE);
                    layout_yestoday.setVisibility(View.VISIBLE);
                }
            });

            // 在昨日问题上右滑，切换回明日预告
            layout_yestoday.setOnTouchListener(new RelativeLayoutTouchListener(viewPager) {
                @Override
                public void onLeftToRightSwipe() {
                    layout_tomorrow.setVisibility(View.VISIBLE);
                    layout_yestoday.setVisibility(View.GONE);
                }
            });

            pullToRefreshListViewShiQu = (PullToRefreshScrollView) view_shiqu.findViewById(
                    R.id.pull_to_refresh_listview_shiqu);
            // PULL_FROM_END enables only the pull-up gesture, which drives load-more for the
            // editor picks.
            pullToRefreshListViewShiQu.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

            // 设置PullToRefreshScrollView上拉加载时的操作
            pullToRefreshListViewShiQu.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    // Pull-down does no loading; it just ends the refresh indicator so it does not
                    // keep spinning.
                    pullToRefreshListViewShiQu.onRefreshComplete();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    loadMoreEditorRecommend();
                }
            });

            // Gets every editor list except editor_recommend_idList, which stays for the click
            // listener to read.
            customeditorrecommendlistadapter = new CustomEditorRecommendListAdapter(
                    getApplicationContext(), editor_recommend_titleList,
                    editor_recommend_summaryList, editor_recommend_userIdList,
                    editor_recommend_headpicList, editor_recommend_userNameList,
                    editor_recommend_userLevelList, editor_recommend_userInstructionList,
                    editor_recommend_voteList);
            editor_recommend_list_view.setAdapter(customeditorrecommendlistadapter);
            editor_recommend_list_view.setFocusable(false);

            // The task's constructor shows its progress dialog at once; the login id may be null
            // when no one is logged in.
            GetHomeContentTask gethomecontenttask = new GetHomeContentTask(this, this);
            gethomecontenttask.execute(new String[]{appState.getLoginId()});
            // The first editor-pick request uses page 0, since page has not been raised yet.
            GetEditorRecommendTask geteditorrecommendtask = new GetEditorRecommendTask();
            geteditorrecommendtask.execute(new String[]{});

            // 设置点击答案列表中的某一条答案的处理方法
            today_question_answer_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The answer is recorded as read in MyApp before the detail screen opens, and
                // onResume's final notifyDataSetChanged redraws the rows on return.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // 记录已读
                    appState.readAnswer(String.valueOf(today_question_answer_idList.get(position)));
                    Intent intent = new Intent(getApplicationContext(), AnswerDetailActivity.class);
                    intent.putExtra("id", today_question_answer_idList.get(position));
                    startActivity(intent);
                }

            });

            // 设置点击编辑推荐列表中的某一条答案的处理方法
            editor_recommend_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Intent intent = new Intent(getApplicationContext(), AnswerDetailActivity.class);
                    // Reads the id by list position, which matches the adapter's row because all
                    // editor lists are appended together.
                    intent.putExtra("id", editor_recommend_idList.get(position));
                    startActivity(intent);
                }

            });

            pullToRefreshListViewShiHuo = (PullToRefreshScrollView) view_shihuo.findViewById(
                    R.id.pull_to_refresh_listview_shihuo);
            // Same pull-up-only setup as the home page, here driving load-more for goods.
            pullToRefreshListViewShiHuo.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            // 设置PullToRefreshScrollView上拉加载时的操作
            pullToRefreshListViewShiHuo.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    pullToRefreshListViewShiHuo.onRefreshComplete();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    loadMoreGoods();
                }
            });

            goods_list_view = (ListView) view_shihuo.findViewById(R.id.goods_list_view);

            // Unlike the other two adapters, this one also receives the activity itself, and it
            // shares goodsList, which GetEliteGoodsTask appends to.
            customGoodsListAdapter = new CustomGoodsListAdapter(this,
                    getApplicationContext(), goodsList, true);
            goods_list_view.setAdapter(customGoodsListAdapter);
            goods_list_view.setFocusable(false);

            GetEliteGoodsTask getelitegoodstask = new GetEliteGoodsTask();
            // First goods page, page_goods 0, requested with the current login id.
            getelitegoodstask.execute(new String[]{appState.getLoginId()});

            // 设置点击商品的处理方法
            goods_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Intent intent = new Intent(getApplicationContext(), GoodsQuestionActivity.class);
                    // The goods item opens its linked question, passing the id as a string under
                    // the key qid.
                    intent.putExtra("qid", String.valueOf(goodsList.get(position).getQuestionId()));
                    startActivity(intent);
                }

            });
        }
    }

    /**
     * The task reads page in doInBackground, so the increment before execute decides which page is
     * asked for: after the first load at page 0, the first pull-up requests page 1.
     */
    public void loadMoreEditorRecommend() {
        if (hasMore) {
            page++;

            GetEditorRecommendTask geteditorrecommendtask = new GetEditorRecommendTask();
            geteditorrecommendtask.execute(new String[]{});
        } else {
            pullToRefreshListViewShiQu.onRefreshComplete();
        }
    }

    /**
     * Same scheme as loadMoreEditorRecommend; the login id is read from MyApp on each call, so a
     * login after the first page applies to the next goods page.
     */
    public void loadMoreGoods() {
        if (hasMore_goods) {
            page_goods++;

            MyApp appState = ((MyApp) getApplicationContext());
            GetEliteGoodsTask getelitegoodstask = new GetEliteGoodsTask();
            getelitegoodstask.execute(new String[]{appState.getLoginId()});
        } else {
            pullToRefreshListViewShiHuo.onRefreshComplete();
        }
    }

    /**
     * Forwards the pause to the analytics and push SDKs, paired with the calls in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    /**
     * Runs after onCreate and on every return to this screen. When online and set up, each MyApp
     * flag is cleared before its task starts, so one change triggers one re-fetch and a later
     * resume does not repeat it. Several flags can be set at once, and each then starts its own
     * task with its own progress dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
        // Offline: only the message is shown and no flag is read or cleared, so pending flags wait
        // for a resume with network.
        if (!Utils.isNetworkConnected(this)) {
            Utils.showMsg(getApplicationContext(), getResources().getString(R.string.no_network));
        } else if (customquestionanswerlistadapter == null) {
            // Started offline, so onCreate set nothing up: it runs again now that the network is back.
            recreate();
        } else {
            MyApp appState = ((MyApp) getApplicationContext());
            appState.checkUnReadNotice();
            // A new login changes only the follow and answer state of today's question, so only
            // those buttons are re-fetched.
            if (appState.isJustLogin()) {
                // 刚登陆
                appState.setJustLogin(false);

                GetTodayQuestionWatchAndAnswerTask gettodayquestionwatchandanswertask = new GetTodayQuestionWatchAndAnswerTask(this, this);
                gettodayquestionwatchandanswertask.execute(new String[]{appState.getLoginId()});
            }

            if (appState.isJustLogoff()) {
                // 刚注销
                appState.setJustLogoff(false);
                // After logoff the buttons return to their default look locally, with no network
                // call.
                layout_watch.setVisibility(View.VISIBLE);
                layout_watched.setVisibility(View.GONE);
                layout_answer.setVisibility(View.VISIBLE);
                layout_answered.setVisibility(View.GONE);
                layout_draft.setVisibility(View.GONE);
            }

            if (appState.isAddQuestionComment()) {
                // 刚增加一条讨论
                appState.setAddQuestionComment(false);

                // Adding and removing a discussion both refresh only the comment count shown under
                // today's question.
                GetTodayQuestionCommentTask gettodayquestioncommenttask = new GetTodayQuestionCommentTask(this, this);
                gettodayquestioncommenttask.execute(new String[]{appState.getLoginId()});
            }

            if (appState.isRemoveQuestionComment()) {
                // 刚删除一条讨论
                appState.setRemoveQuestionComment(false);

                GetTodayQuestionCommentTask gettodayquestioncommenttask = new GetTodayQuestionCommentTask(this, this);
                gettodayquestioncommenttask.execute(new String[]{appState.getLoginId()});
            }

            // A vote changes answer counts, so the whole today-answer list is reloaded.
            if (appState.isVoteAnswer()) {
                // 刚刚赞完一条答案
                appState.setVoteAnswer(false);
                GetTodayQuestionAnswerTask gettodayquestionanswertask =
                        new GetTodayQuestionAnswerTask(this, this);
                gettodayquestionanswertask.execute(new String[]{appState.getLoginId()});
            }

            if (appState.isAddAnswer()) {
                // 刚刚添加或修改完一个答案
                appState.setAddAnswer(false);
                // A new or edited answer affects both the answer buttons and the answer list, so
                // two tasks start here.
                GetTodayQuestionWatchAndAnswerTask gettodayquestionwatchandanswertask =
                        new GetTodayQuestionWatchAndAnswerTask(this, this);
                gettodayquestionwatchandanswertask.execute(
                        new String[]{appState.getLoginId()});
                GetTodayQuestionAnswerTask gettodayquestionanswertask =
                        new GetTodayQuestionAnswerTask(this, this);
                gettodayquestionanswertask.execute(new String[]{appState.getLoginId()});
            }

            // A saved draft changes only the button state (isReply 2 shows the draft button), so
            // the answer list is left alone.
            if (appState.isAddDraft()) {
                // 刚刚添加或修改完一个草稿
                appState.setAddDraft(false);
                GetTodayQuestionWatchAndAnswerTask gettodayquestionwatchandanswertask =
                        new GetTodayQuestionWatchAndAnswerTask(this, this);
                gettodayquestionwatchandanswertask.execute(
                        new String[]{appState.getLoginId()});
            }

            // Redraws the today-answer rows on every online resume, even when no flag was set.
            customquestionanswerlistadapter.notifyDataSetChanged();
        }
    }

    public void yestodayQuestion(View view) {
        Intent intent = new Intent(this, YestodayQuestionActivity.class);
        startActivity(intent);
    }

    public void inspiration(View view) {
        Intent intent = new Intent(this, InspirationActivity.class);
        startActivity(intent);
    }

    /**
     * inspiration_user_id is null until the home payload has loaded.
     */
    public void userDetailInspiration(View view) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("id", inspiration_user_id);
        startActivity(intent);
    }

    /**
     * Profile for a logged-in user, otherwise the login screen, with no source extra unlike the
     * other login redirects.
     */
    public void profilePage(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (appState.isLogin()) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    public void searchPage(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    public void questionPoolPage(View view) {
        Intent intent = new Intent(this, QuestionPoolActivity.class);
        startActivity(intent);
    }

    public void questionDetailToday(View view) {
        Intent intent = new Intent(this, QuestionDetailActivity.class);
        // The id and a fixed screen title go to the shared question detail screen;
        // tomorrowQuestion sends the same screen a different title.
        intent.putExtra("id", today_question_id);
        intent.putExtra("title", "今日问答");
        startActivity(intent);
    }

    public void userDetailToday(View view) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("id", today_question_user_id);
        startActivity(intent);
    }

    public void questionCommentToday(View view) {
        Intent intent = new Intent(this, QuestionCommentActivity.class);
        intent.putExtra("id", today_question_id);
        // source tells the comment screen which screen opened it; its values are read elsewhere.
        intent.putExtra("source", "question_detail");
        startActivity(intent);
    }

    public void tomorrowQuestion(View view) {
        Intent intent = new Intent(this, QuestionDetailActivity.class);
        intent.putExtra("id", tomorrow_question_id);
        intent.putExtra("title", "明日预告");
        startActivity(intent);
    }

    /**
     * A logged-out user is sent to LoginActivity with source home; otherwise FollowQuestionTask
     * posts the login id and today's question id, in that order, as its two params.
     */
    public void watch(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (!appState.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", "home");
            startActivity(intent);
        } else {
            FollowQuestionTask followquestiontask = new FollowQuestionTask(this);
            followquestiontask.execute(new String[]{appState.getLoginId(), today_question_id});
        }
    }

    public void cancel_watch(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (!appState.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", "home");
            startActivity(intent);
        } else {
            // Same params order as FollowQuestionTask, sent to the cancel-follow URL.
            CancelFollowQuestionTask cancelfollowquestiontask
                    = new CancelFollowQuestionTask(this);
            cancelfollowquestiontask.execute(new String[]{appState.getLoginId(), today_question_id});
        }
    }

    /**
     * answer, answered and draft all open ChangeAnswerActivity for today's question, differing
     * only in the type extra: none, answered or draft.
     */
    public void answer(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (!appState.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", "home");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChangeAnswerActivity.class);
            intent.putExtra("qid", today_question_id);
            startActivity(intent);
        }
    }

    public void answered(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (!appState.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // This handler sends source question_detail to the login screen, whereas watch,
            // cancel_watch, answer and draft send home.
            intent.putExtra("source", "question_detail");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChangeAnswerActivity.class);
            intent.putExtra("qid", today_question_id);
            intent.putExtra("type", "answered");
            startActivity(intent);
        }
    }

    public void draft(View view) {
        MyApp appState = ((MyApp) getApplicationContext());
        if (!appState.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", "home");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChangeAnswerActivity.class);
            intent.putExtra("qid", today_question_id);
            intent.putExtra("type", "draft");
            startActivity(intent);
        }
    }

    /**
     * The View overloads only delegate, so code can also switch pages by calling shiqu() or
     * shihuo() directly.
     */
    public void shiqu(View view) {
        shiqu();
    }

    public void shiqu() {
        viewPager.setCurrentItem(0);
    }

    public void shihuo(View view) {
        shihuo();
    }

    public void shihuo() {
        viewPager.setCurrentItem(1);
    }

    /**
     * Loads the full home payload and fills every part of the home page from it; the other Get
     * tasks below send the same request and use only a slice of the answer.
     */
    class GetHomeContentTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        Activity activity;
        /**
         * The dialog is created and shown here, before execute, and dismissed in onPostExecute.
         */
        public GetHomeContentTask(Context context, Activity activity) {
            this.activity = activity;
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // POSTs the login id as a UTF-8 form field.
            HttpPost request = new HttpPost(Constants.HOME_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                // Only an HTTP 200 body is passed on; any other status and any exception both
                // become the same fallback JSON with status 1, so onPostExecute shows one generic
                // error for all of them. org.json accepts its unquoted keys.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            // Dismissal is skipped if the activity has been destroyed meanwhile; the parsing below
            // still runs.
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                // Status 1 shows the generic error; any status other than 0 or 1 leaves the page
                // untouched.
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    // These sections are made visible only on a successful load, before any field
                    // is read, so a later parse failure can leave them showing partly filled.
                    layout_today.setVisibility(View.VISIBLE);
                    layout_tomorrow.setVisibility(View.VISIBLE);
                    textview_inspiration.setVisibility(View.VISIBLE);
                    layout_inspiration.setVisibility(View.VISIBLE);

                    MyApp appState = (MyApp) getApplicationContext();

                    // result must hold todayQuestion with a nested user object and a
                    // todayAnswerList array; a missing key throws JSONException and lands in the
                    // catch below.
                    JSONObject todayQuestion = json.getJSONObject("result").getJSONObject("todayQuestion");
                    JSONObject todayQuestionUser = todayQuestion.getJSONObject("user");
                    JSONArray todayQuestionAnswerList = json.getJSONObject("result").getJSONArray("todayAnswerList");

                    today_question_id = todayQuestion.getString("id");
                    today_question_user_id = todayQuestionUser.getString("id");

                    new DownloadImageTask(imageview_today_question_pic).execute(todayQuestion.getString("pic"));
                    // The picture URL is both loaded into the view and kept on MyApp.
                    appState.setTodayQuestionPic(todayQuestion.getString("pic"));
                    textview_today_question_title.setText(todayQuestion.getString("title"));
                    textview_today_question_comment.setText(todayQuestion.getString("stComment"));
                    new DownloadImageRoundCornerTask(imageview_today_question_user_headpic).execute(todayQuestionUser.getString("headPic"));
                    textview_today_question_user_username.setText(todayQuestionUser.getString("userName"));
                    // Level 1 names are drawn blue, every other level dark grey.
                    if (todayQuestionUser.getInt("level") == 1) {
                        textview_today_question_user_username.setTextColor(Color.parseColor("#FF4498DC"));
                    } else {
                        textview_today_question_user_username.setTextColor(Color.parseColor("#FF333333"));
                    }
                    // A non-empty introduction is shown after a full-width comma so it reads as a
                    // continuation of the user name; an empty one shows nothing.
                    String introduce = todayQuestionUser.getString("introduce");
                    if(introduce.isEmpty()) {
                        textview_today_question_user_introduce.setText("");
                    } else {
                        textview_today_question_user_introduce.setText("，" + introduce);
                    }

                    // isFollow 0 shows the follow button, any other value the followed state.
                    if (todayQuestion.getInt("isFollow") == 0) {
                        layout_watch.setVisibility(View.VISIBLE);
                        layout_watched.setVisibility(View.GONE);
                    } else {
                        layout_watch.setVisibility(View.GONE);
                        layout_watched.setVisibility(View.VISIBLE);
                    }

                    // isReply 0 shows answer, 1 answered and 2 draft; any other value leaves the
                    // three buttons as they were.
                    if (todayQuestion.getInt("isReply") == 0) {
                        layout_answer.setVisibility(View.VISIBLE);
                        layout_answered.setVisibility(View.GONE);
                        layout_draft.setVisibility(View.GONE);
                    } else if (todayQuestion.getInt("isReply") == 1) {
                        layout_answer.setVisibility(View.GONE);
                        layout_answered.setVisibility(View.VISIBLE);
                        layout_draft.setVisibility(View.GONE);
                    } else if(todayQuestion.getInt("isReply") == 2) {
                        // 草稿
                        layout_answer.setVisibility(View.GONE);
                        layout_answered.setVisibility(View.GONE);
                        layout_draft.setVisibility(View.VISIBLE);
                    }

                    // All eight lists are cleared before refilling, so a reload replaces the
                    // answers rather than adding to them and the indices stay aligned.
                    today_question_answer_idList.clear();
                    today_question_answer_summaryList.clear();
                    today_question_answer_userIdList.clear();
                    today_question_answer_headpicList.clear();
                    today_question_answer_userNameList.clear();
                    today_question_answer_userLevelList.clear();
                    today_question_answer_userInstructionList.clear();
                    today_question_answer_voteList.clear();

                    for (int i = 0; i < todayQuestionAnswerList.length(); i++) {
                        JSONObject todayQuestionAnswer = (JSONObject) todayQuestionAnswerList.get(i);
                        JSONObject todayQuestionAnswerUser = todayQuestionAnswer.getJSONObject("user");
                        today_question_answer_idList.add(todayQuestionAnswer.getString("id"));
                        // Summaries pass through Utils.getPlainContent before display; the
                        // introduction here is stored unchanged, unlike in the editor picks.
                        today_question_answer_summaryList.add(Utils.getPlainContent(todayQuestionAnswer.getString("summary")));
                        today_question_answer_userIdList.add(todayQuestionAnswerUser.getString("id"));
                        today_question_answer_headpicList.add(todayQuestionAnswerUser.getString("headPic"));
                        today_question_answer_userNameList.add(todayQuestionAnswerUser.getString("userName"));
                        today_question_answer_userLevelList.add(todayQuestionAnswerUser.getInt("level"));
                        today_question_answer_userInstructionList.add(todayQuestionAnswerUser.getString("introduce"));
                        today_question_answer_voteList.add(todayQuestionAnswer.getString("stVote"));
                    }
                    // The adapter is notified only after the loop, once all eight lists have the
                    // same length.
                    customquestionanswerlistadapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(today_question_answer_list_view);

                    // 输出明日预告
                    JSONObject tomorrowQuestion = json.getJSONObject("result").getJSONObject("tomorrowQuestion");
                    // Kept for tomorrowQuestion, which opens it; the picture goes only to MyApp.
                    tomorrow_question_id = tomorrowQuestion.getString("id");
                    textview_tomorrow_question_title.setText(tomorrowQuestion.getString("title"));
                    appState.setTomorrowQuestionPic(tomorrowQuestion.getString("pic"));

                    // 输出昨日问题
                    JSONObject yesterdayQuestion = json.getJSONObject("result").getJSONObject("yesterdayQuestion");
                    textview_yestoday_question_title.setText(yesterdayQuestion.getString("title"));

                    // 输出灵感
                    JSONArray inspirationList = json.getJSONObject("result").getJSONArray("inspirationList");
                    // Only the first inspiration is shown; an empty inspirationList makes get(0)
                    // throw, and the catch then skips the remaining steps, including the scroll to
                    // top.
                    JSONObject inspiration = (JSONObject) inspirationList.get(0);
                    JSONObject inspirationUser = inspiration.getJSONObject("user");
                    inspiration_user_id = inspirationUser.getString("id");
                    new DownloadImageRoundCornerTask(imageview_inspiration_user_headpic).execute(inspirationUser.getString("headPic"));
                    // Built as HTML so the user name and the question title get different colours.
                    // &nbsp; keeps the space before the quote.
                    String inspiration_title = "<font color=#333333>" + inspirationUser.getString("userName") + "</font>";
                    inspiration_title += "<font color=#999999>" + "&nbsp;评“" + inspiration.getString("questionTitle") + "”" + "</font>";
                    // Html.fromHtml turns the two font tags into coloured spans.
                    textview_inspiration_title.setText(Html.fromHtml(inspiration_title));
                    // Content goes through the same plain-text conversion as the answer summaries.
                    textview_inspiration_content.setText(Utils.getPlainContent(inspiration.getString("content")));

                    pullToRefreshListViewShiQu.scrollTo(0, 0); // 滚动到PullToRefreshScrollView的顶部
                }
            } catch (Exception e) {
                // Any parse error or missing key is only logged; views already updated before the
                // failing line keep their new values.
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Sends the same home request and refreshes only today's answer list, used by onResume after a
     * vote or a new answer.
     */
    class GetTodayQuestionAnswerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        Activity activity;
        public GetTodayQuestionAnswerTask(Context context, Activity activity) {
            this.activity = activity;
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPost request = new HttpPost(Constants.HOME_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    // Only todayAnswerList is read from the payload; the rest of the response is
                    // ignored.
                    JSONArray todayQuestionAnswerList = json.getJSONObject("result").getJSONArray("todayAnswerList");

                    // Same clear-then-refill of all eight lists as GetHomeContentTask, keeping the
                    // adapter's lists aligned.
                    today_question_answer_idList.clear();
                    today_question_answer_summaryList.clear();
                    today_question_answer_userIdList.clear();
                    today_question_answer_headpicList.clear();
                    today_question_answer_userNameList.clear();
                    today_question_answer_userLevelList.clear();
                    today_question_answer_userInstructionList.clear();
                    today_question_answer_voteList.clear();

                    for (int i = 0; i < todayQuestionAnswerList.length(); i++) {
                        JSONObject todayQuestionAnswer = (JSONObject) todayQuestionAnswerList.get(i);
                        JSONObject todayQuestionAnswerUser = todayQuestionAnswer.getJSONObject("user");
                        today_question_answer_idList.add(todayQuestionAnswer.getString("id"));
                        today_question_answer_summaryList.add(Utils.getPlainContent(todayQuestionAnswer.getString("summary")));
                        today_question_answer_userIdList.add(todayQuestionAnswerUser.getString("id"));
                        today_question_answer_headpicList.add(todayQuestionAnswerUser.getString("headPic"));
                        today_question_answer_userNameList.add(todayQuestionAnswerUser.getString("userName"));
                        today_question_answer_userLevelList.add(todayQuestionAnswerUser.getInt("level"));
                        today_question_answer_userInstructionList.add(todayQuestionAnswerUser.getString("introduce"));
                        today_question_answer_voteList.add(todayQuestionAnswer.getString("stVote"));
                    }
                    customquestionanswerlistadapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(today_question_answer_list_view);
                    // Scrolls the home page back to the top after the list is rebuilt.
                    pullToRefreshListViewShiQu.scrollTo(0, 0); // 滚动到PullToRefreshScrollView的顶部
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Sends the same home request and updates only the discussion count of today's question.
     */
    class GetTodayQuestionCommentTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        Activity activity;
        public GetTodayQuestionCommentTask(Context context, Activity activity) {
            this.activity = activity;
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPost request = new HttpPost(Constants.HOME_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    JSONObject todayQuestion = json.getJSONObject("result").getJSONObject("todayQuestion");

                    // stComment is shown as given, with no formatting.
                    textview_today_question_comment.setText(todayQuestion.getString("stComment"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Sends the same home request and updates only the follow and answer buttons, with the same
     * rules as GetHomeContentTask.
     */
    class GetTodayQuestionWatchAndAnswerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        Activity activity;
        public GetTodayQuestionWatchAndAnswerTask(Context context, Activity activity) {
            this.activity = activity;
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPost request = new HttpPost(Constants.HOME_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    JSONObject todayQuestion = json.getJSONObject("result").getJSONObject("todayQuestion");

                    // isFollow 0 shows follow, anything else followed.
                    if (todayQuestion.getInt("isFollow") == 0) {
                        layout_watch.setVisibility(View.VISIBLE);
                        layout_watched.setVisibility(View.GONE);
                    } else {
                        layout_watch.setVisibility(View.GONE);
                        layout_watched.setVisibility(View.VISIBLE);
                    }

                    // Same three-way mapping of isReply as GetHomeContentTask; an unknown value
                    // keeps the current buttons.
                    if (todayQuestion.getInt("isReply") == 0) {
                        layout_answer.setVisibility(View.VISIBLE);
                        layout_answered.setVisibility(View.GONE);
                        layout_draft.setVisibility(View.GONE);
                    } else if (todayQuestion.getInt("isReply") == 1) {
                        layout_answer.setVisibility(View.GONE);
                        layout_answered.setVisibility(View.VISIBLE);
                        layout_draft.setVisibility(View.GONE);
                    } else if(todayQuestion.getInt("isReply") == 2){
                        // 草稿
                        layout_answer.setVisibility(View.GONE);
                        layout_answered.setVisibility(View.GONE);
                        layout_draft.setVisibility(View.VISIBLE);
                    }

                    pullToRefreshListViewShiQu.scrollTo(0, 0); // 滚动到PullToRefreshScrollView的顶部
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Posts the follow request; params are the login id then the question id. On success the
     * buttons flip locally with no re-fetch.
     */
    class FollowQuestionTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        public FollowQuestionTask(Context context) {
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // qid comes from today_question_id as it was when watch ran.
            HttpPost request = new HttpPost(Constants.FOLLOW_QUESTION_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));
            httpParams.add(new BasicNameValuePair("qid", params[1]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    // Only follow shows a success toast; CancelFollowQuestionTask flips the
                    // buttons silently.
                    Utils.showMsg(getApplicationContext(), "关注成功");
                    layout_watch.setVisibility(View.GONE);
                    layout_watched.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Mirror of FollowQuestionTask for the cancel-follow URL, restoring the follow button on
     * success.
     */
    class CancelFollowQuestionTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;
        public CancelFollowQuestionTask(Context context) {
            this.pdialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            this.pdialog.setMessage("加载中");
            this.pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPost request = new HttpPost(Constants.CANCEL_FOLLOW_QUESTION_URL);
            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("loginId", params[0]));
            httpParams.add(new BasicNameValuePair("qid", params[1]));

            try {
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                HttpResponse httpResponse = new DefaultHttpClient().execute(
                        request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            if (!isDestroyed()) {
                pdialog.dismiss();
            }
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                } else if (status == 0) {
                    // Status 1 leaves the buttons as they were, so the screen still shows the
                    // question as followed.
                    layout_watch.setVisibility(View.VISIBLE);
                    layout_watched.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Fetches one page of editor picks with GET, with no progress dialog; the pull-to-refresh
     * indicator is the only feedback, and every exit of onPostExecute stops it.
     */
    class GetEditorRecommendTask extends AsyncTask<String, Integer, String> {
        public GetEditorRecommendTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // page and count are read when doInBackground runs; for example, with a page size of
            // 10 the second load-more asks for ?page=2&count=10.
            HttpGet request = new HttpGet(Constants.EDITOR_RECOMMEND_URL + "?page="
						+ page + "&count=" + count);

            try {
                HttpResponse httpResponse = new DefaultHttpClient().execute(request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                // Status 1 covers a non-200 reply and a network exception, both turned into the
                // fallback JSON in doInBackground.
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                    pullToRefreshListViewShiQu.onRefreshComplete();
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (page > 0) {
                        // The guard keeps page at 0 when the first load fails, since that request
                        // never raised it.
                        page--;
                    }
                } else if (status == 0) {
                    // The editor-pick heading shows after the first successful page, even if that
                    // page is empty.
                    textview_editor_recommend.setVisibility(View.VISIBLE);

                    JSONArray answerList = json.getJSONObject("result").getJSONArray("answerList");
                    // A short page ends paging. If the total is an exact multiple of count, the
                    // last full page leaves hasMore true and the next pull fetches an empty page,
                    // which then ends it: with 20 items and count 10, pages 0 and 1 are full and
                    // page 2 returns 0.
                    if (answerList.length() < count) {
                        hasMore = false;
                    }
                    for (int i = 0; i < answerList.length(); i++) {
                        JSONObject answer = (JSONObject) answerList.get(i);
                        JSONObject answerUser = answer.getJSONObject("user");
                        editor_recommend_idList.add(answer.getString("id"));
                        editor_recommend_titleList.add(answer.getString("questionTitle"));
                        editor_recommend_summaryList.add(Utils.getPlainContent(answer.getString("summary")));
                        editor_recommend_userIdList.add(answerUser.getString("id"));
                        editor_recommend_headpicList.add(answerUser.getString("headPic"));
                        editor_recommend_userNameList.add(answerUser.getString("userName"));
                        editor_recommend_userLevelList.add(answerUser.getInt("level"));
                        // Unlike the today-answer list, the introduction is prefixed here with the
                        // full-width comma, and an empty one is stored as an empty string so every
                        // list keeps one entry per item.
                        String introduce = answerUser.getString("introduce");
                        if(introduce.isEmpty()) {
                            editor_recommend_userInstructionList.add("");
                        } else {
                            editor_recommend_userInstructionList.add("，"+introduce);
                        }

                        editor_recommend_voteList.add(answer.getString("stVote"));
                    }
                    // The new items are appended to the lists already shown, so earlier pages stay
                    // in place.
                    customeditorrecommendlistadapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(editor_recommend_list_view);
                    pullToRefreshListViewShiQu.onRefreshComplete();
                    // Runs on every successful page, load-more included, so the home page returns
                    // to the top after each append.
                    pullToRefreshListViewShiQu.scrollTo(0, 0); // 滚动到PullToRefreshScrollView的顶部
                }
            } catch (Exception e) {
                // A parse failure stops the spinner, but only the status-1 branch gives the page
                // back.
                e.printStackTrace();
                pullToRefreshListViewShiQu.onRefreshComplete();
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Fetches one page of goods with GET, sending page_goods, count_goods and the login id as
     * query parameters, and appends the result to goodsList.
     */
    class GetEliteGoodsTask extends AsyncTask<String, Integer, String> {
        public GetEliteGoodsTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The login id from params[0] is concatenated into the URL as it is.
            HttpGet request = new HttpGet(Constants.ELITE_GOODS_URL + "?page="
                    + page_goods + "&count=" + count_goods + "&loginId=" + params[0]);

            try {
                HttpResponse httpResponse = new DefaultHttpClient().execute(request);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    return EntityUtils.toString(httpResponse.getEntity());
                } else {
                    return "{status:" + 1 + ", errno:" + 1234 + "}";
                }
            } catch (Exception e) {
                System.err.println(e.toString());
                return "{status:" + 1 + ", errno:" + 1234 + "}";
            }
        }

        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                int status = json.getInt("status");
                // Same failure handling as the editor picks: generic message, spinner stopped,
                // page given back when above 0.
                if (status == 1) {
                    Utils.showMsg(getApplicationContext(), "系统异常");
                    pullToRefreshListViewShiHuo.onRefreshComplete();
                    // A failed load-more gives its page back, so the next pull asks for it again.
                    if (page_goods > 0) {
                        page_goods--;
                    }
                } else if (status == 0) {
                    JSONArray goodsArray = json.getJSONObject("result").getJSONArray("goodsList");
                    // Same short-page rule as the editor picks: fewer than count_goods items sets
                    // hasMore_goods false, and later pulls only stop the spinner.
                    if (goodsArray.length() < count_goods) {
                        hasMore_goods = false;
                    }
                    // Utils.convertJSONtoGoods turns the array into Goods objects, which are
                    // appended to the list shared with customGoodsListAdapter and the item click
                    // listener.
                    goodsList.addAll(Utils.convertJSONtoGoods(goodsArray));
                    customGoodsListAdapter.notifyDataSetChanged();
                    Utils.setListViewHeightBasedOnChildren(goods_list_view);
                    // Unlike the editor picks, a goods page does not scroll back to the top after
                    // loading.
                    pullToRefreshListViewShiHuo.onRefreshComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure only stops the spinner; page_goods keeps its raised value.
                pullToRefreshListViewShiHuo.onRefreshComplete();
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }
    }
}
