/*
 * Shows three fixed guide pages, each inflated once, in a ViewPager whose inline adapter adds a
 * page's view when it is instantiated and removes that same view when it is destroyed. A click
 * handler records a first-open flag in private preferences and closes the screen.
 */
package com.bridavex.jmapp.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavex.jmapp.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    private List<View> mList;
    private ViewPager mViewPage;
    private final String mPageName= "Guide";
    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initParams() {
    initializtionGuidePager();
    }
    /**
     * The three views stay in mList for the activity's life, so a page that is destroyed and
     * created again reuses its view.
     */
    public void initializtionGuidePager(){
        LayoutInflater mInflater = LayoutInflater.from(this);
        mList = new ArrayList<>();
        mList.add(mInflater.inflate(R.layout.guide_item_one,null));
        mList.add(mInflater.inflate(R.layout.guide_item_two,null));
        mList.add(mInflater.inflate(R.layout.guide_item_three,null));
        mViewPage = (ViewPager) findViewById(R.id.guide_view_pager);
        PagerAdapter mAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)   {
                container.removeView(mList.get(position));
            }

            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mList.get(position));
                return mList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a view matches only
                // its own object.
                return view == object;
            }
        };
        mViewPage.setAdapter(mAdapter);
    }
    /**
     * Any click routed here closes the guide, and the guide is not shown again.
     */
    public void onClick(View v){
        // apply writes first_open as 1 to the jm_app file asynchronously, so finish is not held
        // up.
        getSharedPreferences("jm_app", MODE_PRIVATE).edit().putString("first_open", "1").apply();
        finish();

    }
}
