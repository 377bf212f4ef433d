/*
 * List adapter for products that binds each ProductItem to a recycled row: title, price, an
 * asynchronously loaded thumbnail, a type badge picked from plan_type, and a promotion label shown
 * for reduce_type 1 or 2. Views are found once per inflated row by xUtils injection into an
 * EntityHolder, which is kept as the row's tag.
 */
package com.bridavex.jmapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.cache.AsyncImageLoader;
import com.bridavex.jmapp.entity.ProductItem;
import com.bridavex.jmapp.util.DisplayUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * describe: 商品列表适配器
 */
public class ProductListAdapter extends SimpleBaseAdapter<ProductItem> {
	private ListView listView;
	
	public ProductListAdapter(Context context, List<ProductItem> dataList, ListView listView) {
		super(context, dataList);
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityHolder entityHolder;
		if (convertView == null) {
			entityHolder = new EntityHolder();
			//装载布局文件
			convertView = layoutInflater.inflate(R.layout.list_product_item, null);
			ViewUtils.inject(entityHolder, convertView); // 注入控件
			convertView.setTag(entityHolder);
		} else {
			entityHolder = (EntityHolder) convertView.getTag();
		}

		entityHolder.product_title.setText(dataList.get(position).title);
		entityHolder.product_price.setText(String.valueOf(dataList.get(position).price));

		// The thumbnail is tagged with its URL and loaded at 108 by 90 dp converted to pixels,
		// with the list view passed to the loader.
		entityHolder.product_image.setTag(dataList.get(position).image_url);
		AsyncImageLoader.getInstance(context).loadBitmaps(listView,entityHolder.product_image,dataList.get(position).image_url, DisplayUtil.dip2px(context,108), DisplayUtil.dip2px(context,90));
		
		// Made visible first because a recycled row may have had it hidden by the default branch;
		// a plan_type outside 1 to 4 hides it again.
		entityHolder.plan_type.setVisibility(View.VISIBLE);
		//1：跟团游 2：酒店 3：门票 4：自由套票
		switch (dataList.get(position).plan_type){
			case 1:
				entityHolder.plan_type.setImageResource(R.mipmap.product_01);
				break;
			case 2:
				entityHolder.plan_type.setImageResource(R.mipmap.product_02);
				break;
			case 3:
				entityHolder.plan_type.setImageResource(R.mipmap.product_03);
				break;
			case 4:
				entityHolder.plan_type.setImageResource(R.mipmap.product_04);
				break;
			default:
				entityHolder.plan_type.setVisibility(View.GONE);
				break;
		}

		// Reset the same way: reduce_type 1 and 2 both show reduce_label, and any other value,
		// such as 0, hides the label.
		entityHolder.product_promotions.setVisibility(View.VISIBLE);
		//降价类型 1、2 显示优惠标签
		switch (dataList.get(position).reduce_type){
			case 1:
				entityHolder.product_promotions.setText(dataList.get(position).reduce_label);
				break;
			case 2:
				entityHolder.product_promotions.setText(dataList.get(position).reduce_label);
				break;
			default:
				entityHolder.product_promotions.setVisibility(View.GONE);
				break;
		}
		
		return convertView;
	}
	
	@SuppressWarnings({"unused", "UnusedAssignment"})
	private class EntityHolder {
		@ViewInject(R.id.product_image)
		ImageView product_image;
		@ViewInject(R.id.product_title)
		TextView product_title;
		@ViewInject(R.id.product_price)
		TextView product_price;
		@ViewInject(R.id.product_promotions)
		TextView product_promotions;
		@ViewInject(R.id.plan_type)
		ImageView plan_type;
	}
}
