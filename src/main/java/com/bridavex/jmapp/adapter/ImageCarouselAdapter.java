/*
 * Pager adapter for the home image carousel that loops endlessly over a list of ImageItem entries.
 * With more than one item, the pager is told it has Integer.MAX_VALUE pages, and each page
 * position is reduced modulo the list size to pick its item. Each page inflates an image view,
 * loads the picture asynchronously and, on tap, opens a screen chosen by the item's action.
 * refreshData swaps the list, and because getItemPosition always answers POSITION_NONE, every
 * existing page is rebuilt.
 */
package com.bridavex.jmapp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.activity.ChannelActivity;
import com.bridavex.jmapp.activity.MobileActivity;
import com.bridavex.jmapp.activity.ProductActivity;
import com.bridavex.jmapp.activity.SearchListActivity;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.cache.AsyncImageLoader;
import com.bridavex.jmapp.entity.ImageItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.JStringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * describe: 首页图片轮播适配
 */
public class ImageCarouselAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<ImageItem> data;
    private Activity activity;
    private int carousel_imageH;

    public  ImageCarouselAdapter(Context context,List<ImageItem> data,Activity activity,int carousel_imageH){
        this.context = context;
        this.data = data;
        this.activity = activity;
        this.carousel_imageH = carousel_imageH;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * 替换数据并刷新
     * @param data
     */
    public void refreshData(List<ImageItem> data){
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One item gives a count of 1 with no looping, and an empty list gives 0; otherwise
        // positions run so far that the user never reaches an end, e.g. with 3 items position 7
        // shows item 7 % 3 = 1.
        return data.size()>1?Integer.MAX_VALUE:data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Stays null when the list is empty, and nothing is added to the container in that case.
        View layout = null;
        if(data.size()>0){
            layout = layoutInflater.inflate(R.layout.image_carousel_item,null);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // The list is read when the tap happens, so after refreshData the position is
                    // mapped onto the new list; an action matching none of the four cases opens
                    // nothing.
                    switch (data.get(position % data.size()).action){
                        case "search":
                            intent = new Intent(activity,SearchListActivity.class);
                            intent.putExtra("keyword",data.get(position % data.size()).value);
                            activity.startActivity(intent);
                            break;
                        case "url":
                            if(JStringKit.isNotBlank(data.get(position % data.size()).value)){
                                intent = new Intent(activity,MobileActivity.class);
                                intent.putExtra("url",data.get(position % data.size()).value);
                                intent.putExtra("is_open_url",data.get(position % data.size()).is_open_url);
                                intent.putExtra("is_share",data.get(position % data.size()).is_share);
                                activity.startActivity(intent);
                            }
                            break;
                        case "list":
                            intent = new Intent(activity,ChannelActivity.class);
                            intent.putExtra("title_name","商品列表");
                            intent.putExtra("product_list_name","精选商品列表");
                            // value must hold an integer here, since Integer.parseInt throws
                            // otherwise; the same string is also passed as tags_type.
                            intent.putExtra("line_type",Integer.parseInt(data.get(position % data.size()).value));
                            intent.putExtra("tags_type",data.get(position % data.size()).value);
                            activity.startActivity(intent);
                            break;
                        case "product":
                            intent = new Intent(activity,ProductActivity.class);
                            intent.putExtra("title_name","商品详情");
                            // Every run of non-digits is removed before parsing, so a value such
                            // as "id=42" gives product id 42.
                            intent.putExtra("product_id",Integer.valueOf(data.get(position % data.size()).value.replaceAll("\\D+","")));
                            activity.startActivity(intent);
                            break;
                    }

                    // Only the first ten items are reported, labelled by their 1-based index; item
                    // index 9 is sent as the tenth picture.
                    if((position % data.size())+1<=10){
                        MobclickAgent.onEvent(context, "HomeImageTransitions", "第" + ((position % data.size())+1) + "张图片");
                    }
                    // Runs on every tap, even when no screen was opened.
                    CommonTools.pageJumpEffect(activity,1);
                }
            });

            ImageView image_carousel_item = (ImageView) layout.findViewById(R.id.image_carousel_item);
            // The ImageView is tagged with its URL before the load; the loader gets the page as
            // its parent view and the screen width by the carousel height as the target size.
            image_carousel_item.setTag(data.get(position % data.size()).image_url);
            AsyncImageLoader.getInstance(context).loadBitmaps(layout,image_carousel_item, data.get(position % data.size()).image_url,LocalApplication.getInstance().screenW,carousel_imageH);

            container.addView(layout);
        }
        return layout;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
