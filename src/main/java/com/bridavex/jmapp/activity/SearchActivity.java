/*
 * Search screen that shows a row of popular tags fetched from the server, a list of past searches
 * kept in the "search_history" preferences, and an input box whose Enter key starts a search.
 * initParams prefills the box from the keyword extra that getLayoutId stored, then requests the
 * tags. The reply goes through setTags, which turns each tag into a button. onStart rebuilds the
 * history list every time the screen becomes visible. A typed search is saved to history before
 * SearchListActivity opens, so returning here shows it at the top.
 */
package com.bridavex.jmapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.entity.TagsItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.DisplayUtil;
import com.bridavex.jmapp.util.JDateKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.FlowLayout;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the key listener for search_et, which initParams registers; its onTouch consumes
 * nothing.
 */
public class SearchActivity extends BaseActivity implements View.OnKeyListener, View.OnTouchListener {
    @ViewInject(R.id.search_et)
    EditText search_et;
    @ViewInject(R.id.search_top_tags_container)
    LinearLayout search_top_tags_container;
    @ViewInject(R.id.search_history_container)
    LinearLayout search_history_container;
    @ViewInject(R.id.search_flow_layout)
    FlowLayout search_flow_layout;
    @ViewInject(R.id.search_history_list)
    LinearLayout search_history_list;

    /**
     * Preferences file "update_date" and its editor, both assigned in loadTopTags; cacheTopTags
     * writes through editor, so loadTopTags has to run before it or editor is still null.
     */
    SharedPreferences updateDate;
    SharedPreferences.Editor editor;
    /**
     * History as last parsed by setHistoryTags, newest first after the reverse there.
     */
    List<String> historyList = null;
    /**
     * Tags from the most recent setTags call; cacheTopTags uses its own local list of the same
     * name.
     */
    List<TagsItem> tagsList = null;

    //统计服务
    private final String mPageName = "Search";
    /**
     * Holds the incoming "keyword" extra until initParams prefills search_et, then the text
     * submitted with Enter, which pageJump sends on.
     */
    private String keyword = null;

    @Override
    protected int getLayoutId() {
        // initParams only prefills the box when this has already stored a non-null value.
        keyword = getIntent().getStringExtra("keyword");
        return R.layout.activity_search;
    }

    @Override
    protected void initParams() {
        // Null when the screen is opened without a "keyword" extra; the box then stays empty.
        if (keyword != null) {
            search_et.setText(keyword);
        }
        // Enter handling lives in onKey.
        search_et.setOnKeyListener(this);
        loadTopTags();
        // Focus is requested here so that the delayed showSoftInput in onResume has a focused
        // field to open the keyboard for.
        search_et.setFocusable(true);
        search_et.setFocusableInTouchMode(true);
        search_et.requestFocus();
    }

    protected void loadTopTags() {
        // The editor is kept in a field because cacheTopTags writes the "tags_8" timestamp through
        // it.
        updateDate = getSharedPreferences("update_date", MODE_PRIVATE);
        editor = updateDate.edit();
        // Builds today's midnight as "yyyy-MM-dd 00:00:00" in local time, in the format dateToTime
        // parses into whole seconds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        dateToTime(df.format(new Date()) + " 00:00:00");
        // The tag buttons appear only once this asynchronous request answers and setTags runs.
        requestTopTags();
    }

    /**
     * Parses a JSON array of TagsItem and adds one button per item to search_flow_layout. An empty
     * array hides the top-tags container, while an empty string leaves it as it is. Parse errors
     * are caught and printed.
     */
    protected void setTags(String jsonString) {
        try {
            if (!jsonString.isEmpty()) {
                tagsList = JSONObject.parseArray(jsonString, TagsItem.class);
                if (tagsList.size() > 0) {
                    for (int i = 0; i < tagsList.size(); i++) {
                        final ViewGroup.MarginLayoutParams tagParams = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                        // Each button gets 5 dp on the left and right and 10 dp below, converted
                        // to pixels for the screen density by DisplayUtil.dip2px.
                        tagParams.setMargins(DisplayUtil.dip2px(SearchActivity.this, 5), 0, DisplayUtil.dip2px(SearchActivity.this, 5), DisplayUtil.dip2px(SearchActivity.this, 10));
                        Button btn = new Button(SearchActivity.this);
                        btn.setBackgroundResource(R.drawable.radius_background_white);
                        btn.setText(tagsList.get(i).word);
                        btn.setTextColor(getResources().getColor(R.color.colorDarkGray));
                        search_flow_layout.addView(btn, tagParams);
                        // Copied into final locals so the click listener below keeps this tag's
                        // own action and value.
                        final String action = tagsList.get(i).action;
                        final String value = tagsList.get(i).value;
                        //给button设置监听事件
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // "search" opens the result list with value as the keyword, and
                                // "url" opens HtmlActivity with value as the address. Any other
                                // action opens nothing but still plays the forward transition.
                                if (JStringKit.equals(action, "search")) {
                                    Intent intent = new Intent(SearchActivity.this.context, SearchListActivity.class);
                                    intent.putExtra("keyword", value);
                                    SearchActivity.this.context.startActivity(intent);
                                } else if (JStringKit.equals(action, "url")) {
                                    Intent intent = new Intent(SearchActivity.this.context, HtmlActivity.class);
                                    intent.putExtra("data_type", "url");
                                    intent.putExtra("html_content", value);
                                    SearchActivity.this.startActivity(intent);
                                }
                                CommonTools.pageJumpEffect(SearchActivity.this, 1);
                            }
                        });
                        //给button添加一个监听事件
                        btn.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) { //手指离开屏幕,图标还原
                                    // Release scales the button from 90% back to full size around
                                    // its centre over 200 ms. setFillAfter keeps the end size, so
                                    // press and release together make a shrink-and-restore effect.
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(200);
                                    scaleAnimation.setFillAfter(true);
                                    v.startAnimation(scaleAnimation);
                                }
                                if (event.getAction() == MotionEvent.ACTION_DOWN) { //手指放到屏幕,图标缩小
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(200);
                                    scaleAnimation.setFillAfter(true);
                                    v.startAnimation(scaleAnimation);
                                }
                                return false;//返回false表示继续处理
                            }
                        });
                    }
                    search_top_tags_container.setVisibility(View.VISIBLE);
                } else {
                    search_top_tags_container.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the history rows from the "history_tags" JSON array, then adds a clear button at
     * the end; with no stored array the whole history section is hidden.
     */
    protected void setHistoryTags() {
        try {
            SharedPreferences preferences = getSharedPreferences("search_history", MODE_PRIVATE);
            String jsonHistoryTags = preferences.getString("history_tags", null);
            if (jsonHistoryTags != null) {
                // Old rows are dropped first because onStart calls this on every return to the
                // screen; without it the list would grow by a full copy each time.
                search_history_list.removeAllViews();
                historyList = JSONObject.parseArray(jsonHistoryTags, String.class);
                // saveHistoryTags appends the newest keyword last, so reversing puts it first:
                // stored ["a","b","c"] is shown as c, b, a.
                Collections.reverse(historyList);
                for (int i = 0; i < historyList.size(); i++) {
                    TextView historyItem = (TextView) getLayoutInflater().inflate(R.layout.search_history_item, null);
                    historyItem.setText(historyList.get(i));
                    search_history_list.addView(historyItem);
                    //给TextView设置监听事件
                    historyItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this.context, SearchListActivity.class);
                            // The row's own text becomes the keyword, so tapping a row repeats
                            // that search.
                            intent.putExtra("keyword", ((TextView) v).getText());
                            SearchActivity.this.context.startActivity(intent);
                            CommonTools.pageJumpEffect(SearchActivity.this, 1);
                        }
                    });
                    //给TextView设置监听事件
                    historyItem.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Pressing turns the text colorWaterRed and release sets it back to
                            // colorDarkGray.
                            if (event.getAction() == MotionEvent.ACTION_UP) { //手指离开屏幕
                                ((TextView) v).setTextColor(SearchActivity.this.getResources().getColor(R.color.colorDarkGray));
                            }
                            if (event.getAction() == MotionEvent.ACTION_DOWN) { //手指放到屏幕
                                ((TextView) v).setTextColor(SearchActivity.this.getResources().getColor(R.color.colorWaterRed));
                            }
                            return false; //返回false表示继续处理
                        }
                    });
                }
                // Inflated after the loop so the clear button sits below the last history row.
                TextView clearHistoryButton = (TextView) getLayoutInflater().inflate(R.layout.search_history_bottom, null);
                search_history_list.addView(clearHistoryButton);
                clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // searchHistoryRemove hides the section but leaves these rows in place;
                        // the next setHistoryTags call finds no stored array and keeps it hidden.
                        searchHistoryRemove();
                    }
                });
                clearHistoryButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) { //手指离开屏幕,图标还原
                            ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(200);
                            scaleAnimation.setFillAfter(true);
                            v.startAnimation(scaleAnimation);
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) { //手指放到屏幕,图标缩小
                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(200);
                            scaleAnimation.setFillAfter(true);
                            v.startAnimation(scaleAnimation);
                        }
                        return false;//返回false表示继续处理
                    }
                });
                search_history_container.setVisibility(View.VISIBLE);
            } else {
                // Also reached after clearing, since clearing removes the "history_tags" key and
                // getString then returns the null default.
                search_history_container.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the raw tag JSON to the private file "json_top_tags", replacing its content. When the
     * list is non-empty it also records the write time under "tags_8" in "update_date".
     */
    protected void cacheTopTags(String jsonString) {
        BufferedWriter bw = null;
        // Parsed before the try block, so malformed JSON throws out of this method before any file
        // is opened.
        List<TagsItem> tagsList = JSONObject.parseArray(jsonString, TagsItem.class);
        try {
            FileOutputStream fos = openFileOutput("json_top_tags",
                    MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
            bw.write(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    // Closing the BufferedWriter flushes it and closes the wrapped streams;
                    // without it the buffered JSON may never reach the file.
                    bw.close();
                }
                // The timestamp is stored only when there was at least one tag and a writer was
                // created; for example, "[]" is written to the file but leaves "tags_8" unchanged.
                if (tagsList.size() > 0 && bw != null) {
                    editor.putInt("tags_8", JDateKit.getCurrentTime());
                    editor.commit();
                }
                this.setTags(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole named private file in 1024-byte chunks and returns it as a string decoded
     * with the platform default charset; a missing or unreadable file gives null.
     */
    protected String readTopTags(String fileName) {
        String json_string = null;
        try {
            FileInputStream fis = openFileInput(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            json_string = baos.toString();
            fis.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_string;
    }


    /**************************************网络数据请求*****************************************/
    /**
     * 请求顶部标签列表
     */
    private void requestTopTags() {
        // GET on SERVER_URL + "site/keywords/8"; the response is a JSON object whose "data" field
        // holds the tag array passed to setTags.
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
                ConstantsUtil.SERVER_URL + "site/keywords/8",
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // getString returns the "data" value as text, so an array there arrives as
                        // its JSON string, ready for setTags to parse.
                        String tagsJson = JSONObject.parseObject(responseInfo.result.toString()).getString("data");
                        if (tagsJson != null && tagsJson != "") {
                            SearchActivity.this.setTags(tagsJson);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A failed request only prints the error; no tag buttons are added.
                        e.printStackTrace();
                    }
                });
    }

    /**
     * 缓存历史搜索：关键词追加到 "history_tags" 数组末尾（setHistoryTags 倒序显示，最新在上），
     * 已存在的同一关键词先移除，避免重复显示
     */
    private void saveHistoryTags(String keyword) {
        SharedPreferences preferences = getSharedPreferences("search_history", MODE_PRIVATE);
        String jsonHistoryTags = preferences.getString("history_tags", null);
        List<String> tags = jsonHistoryTags == null ? new ArrayList<String>() : JSONObject.parseArray(jsonHistoryTags, String.class);
        // Worked example: stored ["a","b"] and saving "a" gives ["b","a"], so "a" is shown first.
        // Because each save removes before adding, the array holds each keyword at most once.
        tags.remove(keyword);
        tags.add(keyword);
        // commit writes synchronously, so the setHistoryTags call in the next onStart reads the
        // updated array.
        preferences.edit().putString("history_tags", JSONObject.toJSONString(tags)).commit();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 格式的本地时间转为秒级时间戳（与 JDateKit.getCurrentTime 同单位），解析失败返回 0
     */
    private int dateToTime(String date) {
        try {
            // getTime is in milliseconds; dividing by 1000 drops the milliseconds, and the result
            // is narrowed to int.
            return (int) (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 清除历史搜索记录
     */
    private void searchHistoryRemove() {
        SharedPreferences preferences = getSharedPreferences("search_history", MODE_PRIVATE);
        // clear() removes every key in "search_history", not only "history_tags". apply() updates
        // memory at once and writes to disk in the background.
        SharedPreferences.Editor remove_editor = preferences.edit();
        remove_editor.clear();
        remove_editor.apply();
        Toast.makeText(SearchActivity.this, "清除历史搜索记录成功", Toast.LENGTH_SHORT).show();
        // Only the container is hidden; the rows stay until setHistoryTags rebuilds them.
        search_history_container.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Analytics page tracking starts here and is ended in onPause with the same page name.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(mPageName);
        Timer timer = new Timer();
        // The keyboard is requested 100 ms later on the Timer's own thread, after initParams has
        // already focused search_et.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) search_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(search_et, 0);
            }
        }, 100);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a search saved just before opening the results shows at the top
        // when the user comes back.
        this.setHistoryTags();
    }

    /**
     * Bound by xUtils to the bar_return view. The reverse transition value -1 is used on every
     * backward path here, while forward jumps pass 1.
     */
    @OnClick(R.id.bar_return)
    private boolean cancelOnClick(View v) {
        this.finish();
        CommonTools.pageJumpEffect(this, -1);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Only Enter on key down acts. Blank text shows a toast and keeps focus on the box; otherwise
     * the keyword is saved to history, counted as a "KeywordSearch" event and sent to the result
     * list. Every path returns false, so the EditText still handles the key itself.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    keyword = search_et.getText().toString();
                    if (JStringKit.isBlank(keyword)) {
                        ToastMaker.showLongToast("请输入要搜索的关键词");
                        search_et.requestFocus();
                        search_et.setFocusable(true);
                        search_et.setFocusableInTouchMode(true);
                    } else {
                        //缓存历史搜索
                        saveHistoryTags(keyword);
                        MobclickAgent.onEvent(context, "KeywordSearch", "搜索次数");
                        pageJump();
                    }
                    return false;
                }
            }

            // A key down other than Enter falls through into this case and also returns false.
            case KeyEvent.ACTION_UP: {
                return false;
            }
        }
        return false;
    }

    /**
     * Opens the result list with the submitted keyword and an "is_save" flag of 1; tag and history
     * taps open the same screen without that flag.
     */
    protected void pageJump() {
        Intent intent = new Intent(SearchActivity.this, SearchListActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("is_save", 1);
        startActivity(intent);
        CommonTools.pageJumpEffect(this, 1);
    }

    /**
     * Returns false so no touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the backward transition after the default back handling has finished this
        // activity.
        CommonTools.pageJumpEffect(this, -1);
    }
}
