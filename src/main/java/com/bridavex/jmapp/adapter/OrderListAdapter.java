/*
 * List adapter for orders that fills one row per OrderItem, reusing rows through an EntityHolder
 * whose views xUtils injects once when the row is inflated. Each row shows a type label and a date
 * prefix chosen from plan_type, a payment state taken from state, and owner-only controls. The pay
 * button starts PaymentActivity with the order id and the numeric plan type.
 */
package com.bridavex.jmapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.activity.PaymentActivity;
import com.bridavex.jmapp.entity.OrderItem;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.JStringKit;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * describe: 订单列表适配
 */
public class OrderListAdapter extends SimpleBaseAdapter<OrderItem> {
	protected Activity activity;
	protected ListView listView;
	
	public OrderListAdapter(Context context, List<OrderItem> dataList, ListView listView, Activity activity) {
		super(context, dataList);
		this.activity = activity;
		this.listView = listView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EntityHolder entityHolder;
		// Rows are recycled, so every view touched below is set on every call, hidden cases
		// included, or a reused row would keep another order's values.
		if (convertView == null) {
			entityHolder = new EntityHolder();
			//装载布局文件
			convertView = layoutInflater.inflate(R.layout.order_list_item, null);
			ViewUtils.inject(entityHolder, convertView); // 注入控件
			convertView.setTag(entityHolder);
		} else {
			entityHolder = (EntityHolder) convertView.getTag();
		}
		//订单类型 1：跟团游 2：酒店 3：门票 4：自由套票

		switch (dataList.get(position).plan_type){
			case "1":
				entityHolder.order_type.setText("跟团游");
				entityHolder.order_type.setVisibility(View.VISIBLE);
				 entityHolder.out_date.setText("出行日期："+dataList.get(position).date_out);
				break;
			case "2":
				entityHolder.order_type.setText("酒店");
				entityHolder.order_type.setVisibility(View.VISIBLE);
				entityHolder.out_date.setText("入住日期："+dataList.get(position).date_out);
				break;
			case "3":
				entityHolder.order_type.setText("门票");
				entityHolder.order_type.setVisibility(View.VISIBLE);
				entityHolder.out_date.setText("游玩日期："+dataList.get(position).date_out);
				break;
			case "4":
				entityHolder.order_type.setText("自由套票");
				entityHolder.order_type.setVisibility(View.VISIBLE);
				entityHolder.out_date.setText("出行日期："+dataList.get(position).date_out);
				break;
			// Any plan_type other than "1" to "4" hides the type label and blanks the date line.
			default:
				entityHolder.order_type.setVisibility(View.GONE);
				entityHolder.out_date.setText("");
				break;
		}
		
		entityHolder.pay_button.setVisibility(View.GONE);
		// state must be an integer string, because it is parsed before getPayState maps it to a
		// label.
		entityHolder.pay_state.setText(CommonTools.getPayState(Integer.valueOf(dataList.get(position).state)));
		//状态3、4可重新支付
		if(JStringKit.equals(dataList.get(position).state,"3")||JStringKit.equals(dataList.get(position).state,"4")){
			entityHolder.pay_button.setVisibility(View.VISIBLE);
		}else{
			entityHolder.pay_button.setVisibility(View.GONE);
		}
		
		entityHolder.order_id.setText(dataList.get(position).id);
		entityHolder.order_title.setText(dataList.get(position).title);
		entityHolder.order_price.setText("￥" + dataList.get(position).price);
		
		//订单拥有者
		if(dataList.get(position).is_owner){
			entityHolder.owner_mark.setVisibility(View.GONE);
			entityHolder.item_line.setVisibility(View.VISIBLE);
			entityHolder.tools_bottom_contianer.setVisibility(View.VISIBLE);
		}else{
			entityHolder.owner_mark.setVisibility(View.VISIBLE);
			entityHolder.item_line.setVisibility(View.GONE);
			entityHolder.tools_bottom_contianer.setVisibility(View.GONE);
		}
		
		// A new listener is set on every call so that a recycled row's button refers to the
		// current position; plan_type is parsed with Integer.valueOf on tap and must be numeric
		// then.
		convertView.findViewById(R.id.pay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PaymentActivity.class);
				intent.putExtra("order_id",dataList.get(position).id);
				intent.putExtra("plan_type",Integer.valueOf(dataList.get(position).plan_type));
				context.startActivity(intent);
				CommonTools.pageJumpEffect(activity,1);
			}
		});
		
		return convertView;
	}
	
	@SuppressWarnings({"unused", "UnusedAssignment"})
	private class EntityHolder {
		@ViewInject(R.id.pay_button)
		TextView pay_button;
		@ViewInject(R.id.order_id)
		TextView order_id;
		@ViewInject(R.id.order_price)
		TextView order_price;
		@ViewInject(R.id.order_type)
		TextView order_type;
		@ViewInject(R.id.order_title)
		TextView order_title;
		@ViewInject(R.id.out_date)
		TextView out_date;
		@ViewInject(R.id.owner_mark)
		ImageView owner_mark;
		@ViewInject(R.id.item_line)
		TextView item_line;
		@ViewInject(R.id.tools_bottom_contianer)
		RelativeLayout tools_bottom_contianer;
		@ViewInject(R.id.pay_state)
		TextView pay_state;
	}
}
