/*
 * Lets a user pick a departure date, standards with per-price-type head counts, optional insurance
 * and a meeting station for one product, then hands the order on to OrderContactsActivity. Each
 * server request is sent only from the previous one's callback, so the fields they fill (outDate,
 * date_id, reduceType/reducePrice, standard_list, safe_json, station_json) exist before later
 * steps read them. Chosen counts are kept only in each price row's buy_number TextView.
 * countProductMoney rebuilds the totals and the five parallel order lists from those views on
 * every change. Changing the date clears the standard rows and restarts the chain from
 * loadStandard.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.DisplayUtil;
import com.bridavex.jmapp.util.JListKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.ProgressWheel;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Order form for one product. Departure dates, standards, insurance, stations and contract text
 * load in a chain, each request started from the previous one's success callback (insurance and
 * stations, which some products lack, also from their failure callback). Per-person counts live in
 * the views and are read back to rebuild totals.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	@ViewInject(R.id.main_container)
	LinearLayout main_container;
	@ViewInject(R.id.loading)
	ProgressWheel loading;
	@ViewInject(R.id.out_date_name)
	TextView out_date_name;
	@ViewInject(R.id.standard_contianer)
	LinearLayout standard_contianer;
	@ViewInject(R.id.select_out_date_contianer)
	RelativeLayout select_out_date_contianer;
	@ViewInject(R.id.select_out_date)
	Spinner select_out_date;
	@ViewInject(R.id.standard_title)
	TextView standard_title;
	@ViewInject(R.id.station_contianer)
	LinearLayout station_contianer;
	@ViewInject(R.id.station_spinner)
	Spinner station_spinner;
	@ViewInject(R.id.charge_details)
	LinearLayout charge_details;
	@ViewInject(R.id.reduce_moeny)
	TextView reduce_moeny;
	@ViewInject(R.id.reduce_notice)
	TextView reduce_notice;
	@ViewInject(R.id.booking_policy)
	LinearLayout booking_policy;
	@ViewInject(R.id.pact_preordain)
	TextView pact_preordain;
	@ViewInject(R.id.pact_preordain_text)
	LinearLayout pact_preordain_text;
	@ViewInject(R.id.display_detailed)
	TextView display_detailed;
	@ViewInject(R.id.pact_refund)
	TextView pact_refund;
	@ViewInject(R.id.pact_refund_text)
	TextView pact_refund_text;
	@ViewInject(R.id.product_money)
	TextView product_money;
	@ViewInject(R.id.safe_contianer)
	LinearLayout safe_contianer;
	@ViewInject(R.id.safe_item_contianer)
	LinearLayout safe_item_contianer;
	@ViewInject(R.id.safe_info)
	TextView safe_info;
	@ViewInject(R.id.order_money_contianer)
	LinearLayout order_money_contianer;
	@ViewInject(R.id.order_money)
	TextView order_money;
	@ViewInject(R.id.accept_agreement)
	CheckBox accept_agreement;
	@ViewInject(R.id.replenish_agreement)
	TextView replenish_agreement;
	@ViewInject(R.id.product_contract)
	TextView product_contract;
	@ViewInject(R.id.next)
	Button next;

	ProgressDialog progressDialog;
	private ArrayAdapter<String> arrayAdapter;
	/**
	 * True until the date spinner reports its first selection, which is swallowed, so only
	 * selections after that reload the standards.
	 */
	private boolean loadMark = true;
	private int productId,planType = 0;
	/**
	 * Raw server arrays kept so that view positions and the hidden index TextViews can be mapped
	 * back to their JSON entries.
	 */
	JSONArray outDate, standard_list, station_json;
	JSONObject standard_json, safe_json;
	private ArrayList<String> dateList = JListKit.arrayList();
	String week[] = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	// 设置标准的参数
	int selectNumber = 0, productMoney = 0, safeMoney = 0, orderCountMoney = 0;
	/**
	 * Text shown in safe_info, such as "30*3+20*3"; countSafeMoney rebuilds it and sets it to "0"
	 * when no insurance is counted.
	 */
	String safeString = "0";
	/**
	 * orderMoney is productMoney after the reduction; reduceType picks the rule (1 subtracts a
	 * fixed amount per person, 2 multiplies by reducePrice / 10, anything else applies no
	 * reduction).
	 */
	int orderMoney = 0, reduceType = 0;
	float reducePrice = 0;
	/**
	 * Five parallel lists, one entry per price row with a count above zero, at the same index in
	 * each list; countProductMoney clears and refills them and the next button sends them on.
	 */
	ArrayList<Integer> order_stand_date_id = JListKit.arrayList(), order_stand_number = JListKit.arrayList();
	ArrayList<String> order_stand_name = JListKit.arrayList(), order_stand_type = JListKit.arrayList(), order_price_type = JListKit
			.arrayList();
	String replenish_agreement_text;

	/**
	 * Both flags stay null when the product has no such insurance; loadSafeInfo sets them to "1"
	 * and the insurance spinners switch them between "1" and "0".
	 */
	String bxj1 = null;// 团体意外险：0没选，1已选
	String bxj2 = null;// 交通意外险：0没选，1已选
	/**
	 * Only filled, once per insurance type the server returns; totals are taken from safe_json
	 * instead.
	 */
	ArrayList<String> safe_price = JListKit.arrayList();
	/**
	 * Defaults to the first station once stations load and stays null for products whose station
	 * list is empty or fails to load.
	 */
	String station_id = null;// 集合地点的ID         如果有集合地点
	String date_id = null;// 产品的出发日期ID
	private final String mPageName = "SelectStandard";

	/**
	 * Starts the analytics session and page timer under mPageName; onPause ends both with the same
	 * name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(mPageName);
	}

	/**
	 * Reads the product and plan type from the launching intent; both are 0 when the extra is
	 * missing, and loadContract later replaces planType with the server's value.
	 */
	@Override
	protected int getLayoutId() {
		Intent intent = getIntent();
		productId = intent.getIntExtra("product_id", 0);
		planType = intent.getIntExtra("plan_type", 0);
		return R.layout.activity_order;
	}

	@Override
	protected void initParams() {
		((TextView) findViewById(R.id.bar_title)).setText(getResources().getString(R.string.order_bar_title));// title
		loading.setText(getResources().getString(R.string.request_wait));// 菊花加载中...
		loading.spin();// 开始转动
		initializePage();// 初始化页面
		// Starts the request chain: dates, then standards, insurance, stations and finally the
		// contract details.
		loadOutDate();
		setOnClick();
	}

	/**
	 * Fills the date spinner with one label per departure date and picks the default date. A null
	 * result, an empty list or a failed request closes the page.
	 */
	protected void loadOutDate() {
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
				ConstantsUtil.SERVER_URL + "product/" + productId + "/date", new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						if (responseInfo.result == null) {
							ToastMaker.showShortToast("没有获取到出发日期");
							finish_page();
						} else {
							// Index of the first date with stock. It stays 0 when every date is
							// sold out, and date_id then falls back to the first entry below.
							int selected = 0;
							outDate = JSONObject.parseObject(responseInfo.result.toString()).getJSONArray("data");
							if (outDate.size() > 0) {
								for (int i = 0; i < outDate.size(); i++) {
									String dateStr = outDate.getJSONObject(i).get("date").toString();
									try {
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
										Date date = dateFormat.parse(dateStr);
										// A date with "number" above zero is bookable, and the
										// first bookable one becomes date_id; sold-out dates are
										// still listed but labelled as sold out.
										if (Integer.valueOf(outDate.getJSONObject(i).getString("number")) > 0) {
											if (JStringKit.isBlank(date_id)) {
												date_id = outDate.getJSONObject(i).get("date_id").toString();
												selected = i;
											}

											// Any count above 9 is shown as "余 > 10" and not as
											// the exact number. Date.getDay returns 0 for Sunday,
											// which matches the order of the week array.
											if (Integer.valueOf(outDate.getJSONObject(i).getString("number")) > 9) {
												dateList.add(dateStr.replaceAll("-", "/") + "  " + week[date.getDay()] + "￥"
														+ outDate.getJSONObject(i).get("min_price") + "起" + " 余 > 10");
											} else {
												dateList.add(dateStr.replaceAll("-", "/") + "  " + week[date.getDay()] + "￥"
														+ outDate.getJSONObject(i).get("min_price") + "起" + " 余 "
														+ outDate.getJSONObject(i).getString("number"));
											}
										} else {
											dateList.add(dateStr.replaceAll("-", "/") + "  " + week[date.getDay()] + "￥"
													+ outDate.getJSONObject(i).get("min_price") + "起" + " 【已售罄】");
										}
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								if (JStringKit.isBlank(date_id)) {
									date_id = outDate.getJSONObject(0).get("date_id").toString();
								}
								// dateList is the list the adapter was built on in initializePage,
								// so it only needs a change notification here.
								arrayAdapter.notifyDataSetChanged();
								// This selection is the first event the date spinner reports that
								// loadMark swallows, so it does not trigger a second loadStandard.
								select_out_date.setSelection(selected, true);
								out_date_name.setVisibility(View.VISIBLE);
								// The reduction is read from the date chosen as default. Changing
								// the date re-reads it for the chosen position.
								reduceType = outDate.getJSONObject(selected).getInteger("reduce_type");// 有减的类型
								reducePrice = outDate.getJSONObject(selected).getFloat("reduce_value");// 有减的价格(可能是百分比或固定金额等)
								select_out_date_contianer.setVisibility(View.VISIBLE);
								// Next link of the chain; the standards are loaded for the date_id
								// chosen above.
								loadStandard();
							} else {
								ToastMaker.showShortToast("没有获取到出发日期");
								finish_page();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastMaker.showShortToast(R.string.request_error);
						finish_page();
					}
				});
	}

	/**
	 * Builds one expandable row per standard for date_id, and one price line with plus/minus
	 * buttons per price type. An error flag or no standards closes the page with a message; otherwise
	 * the chain continues to loadSafeInfo.
	 */
	protected void loadStandard() {
		// Requests the standards for the current date_id; rows are inflated from standard_item,
		// and each row gets price_type_item children.
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
				ConstantsUtil.SERVER_URL + "product/" + productId + "/standards/"+date_id, new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						// The "error" field is read only when a result exists; the success path
						// needs either a null result (handled as a failure below) or error equal
						// to "0".
						String error = responseInfo.result == null ? null : JSONObject.parseObject(responseInfo.result.toString()).getString("error");
						if(responseInfo.result == null || TextUtils.equals(error, "0")){//没有出错时才能继续执行
							if (responseInfo.result == null) {
								ToastMaker.showShortToast("没有获取到标准数据");
								finish_page();
							} else {
								standard_json = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data");
								standard_list = standard_json.getJSONArray("tr");
								if (standard_list == null) {
									ToastMaker.showShortToast("没有获取到标准数据");
									finish_page();
								} else if (standard_list.size() > 0) {
									// Row to show expanded: the first standard that has stock and
									// at least one price row, or the first standard when none
									// qualifies. Example: stand_number values 0, 3, 5 expand the
									// second row.
									LinearLayout expanded_item = null;
									boolean none_in_stock = true;
									for (int i = 0; i < standard_list.size(); i++) {
										LinearLayout standard_item = (LinearLayout) getLayoutInflater().inflate(R.layout.standard_item, null);
										((TextView) standard_item.findViewById(R.id.standard_index)).setText(String.valueOf(i));
										TextView standard = (TextView) standard_item.findViewById(R.id.standard);
										standard.setText(standard_list.getJSONObject(i).get("stand_name").toString());
										// Sets the fallback to row 0 before any stock is found;
										// later stocked rows override it once.
										if (none_in_stock && i == 0) {
											expanded_item = standard_item;
										}
										// "td" holds the price types of this standard. Its hidden
										// standard_type_index (set below) is the position in this
										// array that countProductMoney reads back.
										JSONArray standard_price_type = (JSONArray) standard_list.getJSONObject(i).get("td");
										// 标准中的各价格类型
										for (int y = 0; y < standard_price_type.size(); y++) {
											JSONObject priceType = standard_price_type.getJSONObject(y);
											RelativeLayout price_type_item = (RelativeLayout) getLayoutInflater().inflate(R.layout.standard_item_price_type, null);
											if (JStringKit.notBlank(priceType.getString("name"))) {
												((TextView) price_type_item.findViewById(R.id.price_name)).setText(priceType.getString("name") + "：");// 标准价格中有需要选择的类型
											}
											/**
											 * 如果产品有减，显示减去后的价格
											 */
											switch (reduceType) {
											// Only the label shows the reduction; example: price
											// 300 with reducePrice 20 shows "￥300 - 20". The
											// charged amount is worked out in countProductMoney.
											case 1:// 减去固定金额
												((TextView) price_type_item.findViewById(R.id.standard_price)).setText("￥" + priceType.getString("price") + " - " + Math.round(reducePrice));
												break;
											// Example: reducePrice 8.5 shows "X 0.85" beside the
											// price.
											case 2:// 打折，显示折扣
												((TextView) price_type_item.findViewById(R.id.standard_price)).setText("￥" + priceType.getString("price") + " X " + (reducePrice / 10));
												break;
											default:// 不用减
												((TextView) price_type_item.findViewById(R.id.standard_price)).setText("￥" + priceType.getString("price"));
												break;
											}
											// Stock is per standard, so every price row of the
											// same standard shows the same remaining count.
											if (Integer.valueOf(standard_list.getJSONObject(i).getString("stand_number")) > 0) {
												if (none_in_stock) {
													none_in_stock = false;
													expanded_item = standard_item;
												}
												/* 余票 */
												if (Integer.valueOf(standard_list.getJSONObject(i).getString("stand_number")) > 9) {
													((TextView) price_type_item.findViewById(R.id.standard_inventory)).setText("余 > 10");
												} else {
													((TextView) price_type_item.findViewById(R.id.standard_inventory)).setText("余 "
															+ standard_list.getJSONObject(i).getString("stand_number"));
												}
											} else {
												((TextView) price_type_item.findViewById(R.id.standard_inventory)).setText("【已售罄】");
											}
											((TextView) price_type_item.findViewById(R.id.standard_type_index)).setText(String.valueOf(y));
											((LinearLayout) standard_item.findViewById(R.id.standard_tr_contianer)).addView(price_type_item);
											// The plus and minus buttons of every row share this
											// activity's onClick; setPlusOne and setMinusOne find
											// their row through the button's parent.
											price_type_item.findViewById(R.id.plus_one).setOnClickListener(OrderActivity.this);
											price_type_item.findViewById(R.id.minus_one).setOnClickListener(OrderActivity.this);
										}
										standard.setOnClickListener(OrderActivity.this);
										standard_contianer.addView(standard_item);
									}
									// The drawable must have bounds before setCompoundDrawables,
									// otherwise it would not be drawn.
									Drawable drawable = getResources().getDrawable(R.mipmap.order_ic_standardup);
									drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
									((TextView) expanded_item.findViewById(R.id.standard)).setCompoundDrawables(null, null, drawable, null);
									expanded_item.findViewById(R.id.standard_tr_contianer).setVisibility(View.VISIBLE);
									standard_title.setVisibility(View.VISIBLE);
								} else {
									ToastMaker.showShortToast("没有获取到标准数据");
									finish_page();
								}
							}
						} else {
							ToastMaker.showShortToast("没有获取到标准数据");
							finish_page();
						}
						// Every failure branch above calls finish_page, so the chain only goes on
						// to insurance while the page is still open.
						if (!isFinishing()) {
							loadSafeInfo();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastMaker.showShortToast(R.string.request_error);
						finish_page();
					}
				});
	}

	/**
	 * Builds up to two insurance rows (transport first, then team) from the "data" object. Success
	 * with or without data, and failure, all go on to loadStation.
	 */
	protected void loadSafeInfo() {
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/" + productId + "/safe", new RequestCallBack<Object>() {

			@Override
			public void onSuccess(ResponseInfo<Object> responseInfo) {
				// 如果没有返回有data节点的数据，则不显示保险事项
				if (JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data") != null) {
					// An insurance type is added to the container only when its price is above
					// zero, and the section is shown only if at least one was added.
					boolean is_display_safe = false;// 默认不显示保险条数
					safe_item_contianer.removeAllViews();// 先清空保险条目
					safe_json = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data");
					// An empty data object leaves the insurance section untouched and both flags
					// null.
					if (safe_json.size() > 0) {
						/* 交通意外险 */
						LinearLayout transport = (LinearLayout) getLayoutInflater().inflate(R.layout.safe_item, null);
						JSONObject transport_data = safe_json.getJSONObject("transport");
						// The hidden safe_type text ("transport" or "team") is the key that
						// countSafeMoney and onItemSelected use to find this row's data and flag
						// again.
						if (transport_data != null) {
							((TextView) transport.findViewById(R.id.safe_name)).setText("交通险");
							((TextView) transport.findViewById(R.id.safe_type)).setText("transport");
							((TextView) transport.findViewById(R.id.safe_price)).setText("￥" + transport_data.getInteger("price"));
							Spinner transport_spinner = (Spinner) transport.findViewById(R.id.transport_spinner);
							ArrayAdapter<CharSequence> transport_adapter = ArrayAdapter.createFromResource(OrderActivity.this, R.array.safe_array, R.layout.safe_spinner_item);
							transport_spinner.setAdapter(transport_adapter);
							/**
							 * 如果交通险条目的价格大于0，则需要显示
							 */
							if (transport_data.getInteger("price") > 0) {
								is_display_safe = true;
								safe_item_contianer.addView(transport);
							}
							// Marked as bought by default, to match the spinner's first position,
							// which onItemSelected also maps to "1".
							bxj2 = "1";//要购买的交通意外险的值
							safe_price.add(String.valueOf(transport_data.getInteger("price")));
							transport_spinner.setOnItemSelectedListener(OrderActivity.this);
							// The bottom margin is only applied to the transport row, which
							// separates it from the team row below it.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							lp.setMargins(0, 0, 0, DisplayUtil.dip2px(context, 10));
							transport.setLayoutParams(lp);
						}
						/* 意外事故险 */
						LinearLayout team = (LinearLayout) getLayoutInflater().inflate(R.layout.safe_item, null);
						JSONObject team_data = safe_json.getJSONObject("team");
						if (team_data != null) {
							((TextView) team.findViewById(R.id.safe_name)).setText("意外险");
							((TextView) team.findViewById(R.id.safe_type)).setText("team");
							((TextView) team.findViewById(R.id.safe_price)).setText("￥" + team_data.getInteger("price"));
							Spinner team_spinner = (Spinner) team.findViewById(R.id.transport_spinner);
							ArrayAdapter<CharSequence> team_adapter = ArrayAdapter.createFromResource(OrderActivity.this, R.array.safe_array, R.layout.safe_spinner_item);
							team_spinner.setAdapter(team_adapter);
							if (team_data.getInteger("price") > 0) {
								is_display_safe = true;
								safe_item_contianer.addView(team);
							}
							bxj1 = "1";//要购买的意外事故险的值
							safe_price.add(String.valueOf(team_data.getInteger("price")));
							team_spinner.setOnItemSelectedListener(OrderActivity.this);
						}
						/* 判断最后的显示结果 */
						if (is_display_safe) {
							safe_contianer.setVisibility(View.VISIBLE);
						} else {
							safe_contianer.setVisibility(View.GONE);
						}
					}
				}
				// Continues the chain whatever the data held.
				loadStation();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Insurance is optional, so a failed request still continues the chain.
				error.printStackTrace();
				loadStation();
			}
		});
	}

	/**
	 * 获取产品集合地点，有些没有
	 */
	protected void loadStation() {
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/" + productId + "/station", new RequestCallBack<Object>() {

			@Override
			public void onSuccess(ResponseInfo<Object> responseInfo) {
				// Each station label is "time [area] place"; area is left out when it is empty.
				station_json = JSONObject.parseObject(responseInfo.result.toString()).getJSONArray("data");
				if (station_json != null && station_json.size() > 0) {// 如果station节点有数据
					ArrayList<String> stationList = new ArrayList<String>();
					for (int i = 0; i < station_json.size(); i++) {
						String tempItem = station_json.getJSONObject(i).getString("time");
						if (!station_json.getJSONObject(i).getString("area").isEmpty()) {
							tempItem += " " + station_json.getJSONObject(i).getString("area");
						}
						tempItem += " " + station_json.getJSONObject(i).getString("place");
						stationList.add(tempItem);
					}
					ArrayAdapter<String> stationAdapter = new ArrayAdapter<String>(context, R.layout.safe_spinner_item, stationList);
					station_spinner.setAdapter(stationAdapter);
					// Selects the first station by default so station_id is set even when the user
					// never touches the spinner.
					station_id = station_json.getJSONObject(0).getString("id");// 显示默认的第一个站点
					station_spinner.setOnItemSelectedListener(OrderActivity.this);//集合地点点击事件
					station_contianer.setVisibility(View.VISIBLE);// 集合地点数据
					booking_policy.setVisibility(View.VISIBLE);
				}
				// Continues the chain on success whether or not stations exist, and from onFailure
				// as well.
				loadContract();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				loadContract();
			}
		});
	}

	/**
	 * 获取产品的合同协议
	 */
	protected void loadContract() {
		// Fetches the product details for the reduction notice, the supplementary agreement link
		// and plan_type. The page is shown right after the request is sent, without waiting for
		// its response.
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL + "product/" + productId, new RequestCallBack<Object>() {

			@Override
			public void onSuccess(ResponseInfo<Object> responseInfo) {
				try {
					// Parse errors or missing fields in this block are caught below and leave the
					// notice and labels as they were.
					String reduce_notice_text = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data").getString("reduce_notice");
					if (JStringKit.isBlank(reduce_notice_text)) {
						reduce_notice.setVisibility(View.GONE);// 如果内容为空则隐藏
					} else {
						reduce_notice.setText("《" + reduce_notice_text + "》");
						reduce_notice.setVisibility(View.VISIBLE);
					}
					// Kept in a field because the supplementary-agreement click opens it as a URL
					// in HtmlActivity.
					replenish_agreement_text = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data").getString("replenish_agreement");
					if (JStringKit.notBlank(replenish_agreement_text)) {
						replenish_agreement.setOnClickListener(OrderActivity.this);// 补充协议的点击事件
						replenish_agreement.setVisibility(View.VISIBLE);
					} else {
						replenish_agreement.setVisibility(View.GONE);
					}
					// Overwrites the intent's planType; 2 relabels the date and standard prompts
					// for rooms, 3 for tickets, and other values keep the layout defaults.
					planType = Integer.valueOf(JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data").getString("plan_type"));
					switch (planType) {
					case 2:
						out_date_name.setText("请选择入住时间");
						standard_title.setText("请选择房型");
						break;
					case 3:
						out_date_name.setText("请选择游玩日期");
						standard_title.setText("请选择票种");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

		// Reveals the order section and hides the spinner; this runs both on first load and after
		// a date change.
		product_contract.setOnClickListener(this);
		product_contract.setVisibility(View.VISIBLE);
		accept_agreement.setVisibility(View.VISIBLE);
		charge_details.setVisibility(View.VISIBLE);
		order_money_contianer.setVisibility(View.VISIBLE);
		loading.stopSpinning();
		loading.setVisibility(View.GONE);
		main_container.setVisibility(View.VISIBLE);
		// Closes the dialog opened in onItemSelected when the date changes; it is null on first
		// load.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 初始化显示区域
	 */
	protected void initializePage() {
		// The adapter is bound to dateList, which loadOutDate fills later.
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_out_date, dateList);
		select_out_date.setAdapter(arrayAdapter);
		// The station spinner gets its listener here and again once its adapter is set in
		// loadStation.
		select_out_date.setOnItemSelectedListener(this);//出发日期点击事件
		station_spinner.setOnItemSelectedListener(this);//集合地点点击事件
	}

	/**
	 * 点击事件设置
	 */
	private void setOnClick() {
		findViewById(R.id.bar_return).setOnClickListener(this);// 返回点击
		pact_preordain.setOnClickListener(this);// 预订协议
		display_detailed.setOnClickListener(this);
		pact_refund.setOnClickListener(this);// 退款
		next.setOnClickListener(this);// 下一步
	}

	/**
	 * 通用点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// One handler for all clicks; plus, minus and standard clicks come from views built at
		// runtime, and the rest come from setOnClick and loadContract.
		switch (v.getId()) {
		/*
		 * 预订协议规则
		 */
		case R.id.pact_preordain:
			displayPreordain();
			break;
		case R.id.pact_refund:
			displayRefund();
			break;
		case R.id.display_detailed:
			((TextView) findViewById(R.id.preordain_text)).setText(getResources().getString(R.string.booking_policy_text_complete));
			display_detailed.setVisibility(View.GONE);
			break;
		/*
		 * 查看合同
		 */
		case R.id.product_contract:
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("bar_title", "查看合同");
			intent.putExtra("data_type", "url");
			intent.putExtra("html_content", ConstantsUtil.SERVER_URL + "product/" + productId + "/contract");
			startActivity(intent);
			CommonTools.pageJumpEffect(this, 1);
			break;
		/*
		 * 查看补充协议
		 */
		case R.id.replenish_agreement:
			intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("bar_title", "查看补充协议");
			intent.putExtra("data_type", "url");
			intent.putExtra("html_content", replenish_agreement_text);
			startActivity(intent);
			CommonTools.pageJumpEffect(this, 1);
			break;
		/*
		 * 下一步
		 */
		case R.id.next:
			// selectNumber is the total head count from the last countProductMoney, so at least
			// one person must be chosen and the agreement checked before moving on.
			if (selectNumber > 0) {
				if (accept_agreement.isChecked()) {
					intent = new Intent(OrderActivity.this, OrderContactsActivity.class);
					intent.putExtra("product_id", String.valueOf(productId));
					intent.putExtra("plan_type", planType);
					intent.putExtra("date_id", date_id);
					// The five lists are sent as they stood after the last count change, with
					// matching indexes across lists.
					intent.putIntegerArrayListExtra("order_stand_date_id", order_stand_date_id);
					intent.putStringArrayListExtra("order_stand_name", order_stand_name);
					intent.putStringArrayListExtra("order_stand_type", order_stand_type);
					intent.putStringArrayListExtra("order_price_type", order_price_type);
					intent.putIntegerArrayListExtra("order_stand_number", order_stand_number);
					intent.putExtra("order_count_money", orderCountMoney);
					intent.putExtra("bxj1", bxj1);
					intent.putExtra("bxj2", bxj2);
					intent.putExtra("station_id", station_id);
					startActivity(intent);
					CommonTools.pageJumpEffect(this, 1);
				} else {
					ToastMaker.showShortToast(R.string.order_no_protocol);
				}
			} else {
				ToastMaker.showShortToast(R.string.order_null_info);
			}
			break;
		/*
		 * 点击标准中的某项，显示或隐藏更多
		 */
		case R.id.standard:
			setStandardState(v);
			break;
		/*
		 * 点击某个人数增加1
		 */
		case R.id.plus_one:
			setPlusOne(v);
			break;
		/*
		 * 点击某个人数减1操作
		 */
		case R.id.minus_one:
			setMinusOne(v);
			break;
		case R.id.bar_return:
			finish();
			CommonTools.pageJumpEffect(this, -1);
			break;
		}
	}

	/**
	 * 点击预订协议规则
	 */
	private void displayPreordain() {
		// Both tabs reuse pact_preordain's vertical padding. It is read before and set again after
		// the background change, because setting a background resource can replace a view's
		// padding.
		int paddingTop = pact_preordain.getPaddingTop();
		int paddingBottom = pact_preordain.getPaddingBottom();
		pact_preordain.setBackgroundResource(R.drawable.shape_bottom_line_focus);
		pact_preordain.setPadding(0, paddingTop, 0, paddingBottom);
		pact_preordain_text.setVisibility(View.VISIBLE);

		pact_refund.setBackgroundResource(R.drawable.shape_left_bottom_line);
		pact_refund.setPadding(0, paddingTop, 0, paddingBottom);
		pact_refund_text.setVisibility(View.GONE);
	}

	/**
	 * 点击退款协议
	 */
	private void displayRefund() {
		int paddingTop = pact_preordain.getPaddingTop();
		int paddingBottom = pact_preordain.getPaddingBottom();
		pact_refund.setBackgroundResource(R.drawable.shape_bottom_line_focus);
		pact_refund.setPadding(0, paddingTop, 0, paddingBottom);
		pact_refund_text.setVisibility(View.VISIBLE);

		pact_preordain.setBackgroundResource(R.drawable.shape_right_bottom_line);
		pact_preordain.setPadding(0, paddingTop, 0, paddingBottom);
		pact_preordain_text.setVisibility(View.GONE);
	}

	/**
	 * 点击人数加1逻辑
	 * 
	 * @param v
	 */
	private void setPlusOne(View v) {
		// The clicked button's parent is its price row; an empty buy_number counts as 0.
		RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
		String number = ((TextView) relativeLayout.findViewById(R.id.buy_number)).getText().toString();
		int buy_number;
		if (TextUtils.isEmpty(number)) {
			buy_number = 0;
		} else {
			buy_number = Integer.parseInt(number);
		}

		// Adds up the counts of every price row in this standard, since they all share one stock
		// figure.
		LinearLayout standard_tr_contianer = (LinearLayout) relativeLayout.getParent();
		int selected_num = 0;
		for (int i = 0; i < standard_tr_contianer.getChildCount(); i++) {
			TextView item = (TextView) standard_tr_contianer.getChildAt(i).findViewById(R.id.buy_number);
			selected_num += TextUtils.isEmpty(item.getText().toString()) ? 0 : Integer.parseInt(item.getText().toString());
		}

		// The row's grandparent is the standard_item, whose hidden standard_index gives the
		// position in standard_list.
		int index = Integer.valueOf(((TextView) ((LinearLayout) relativeLayout.getParent().getParent()).findViewById(R.id.standard_index)).getText().toString());
		// max_number is a limit for the whole order, taken from the standards response.
		int max_number = Integer.valueOf(standard_json.getString("max_number"));
		int stand_number = Integer.valueOf(standard_list.getJSONObject(index).getString("stand_number"));
		// Two limits: total people across all standards (selectNumber) must be below max_number,
		// and this standard's count must be below its stock. Example: stand_number 2 with rows at
		// 1 and 1 leaves the count unchanged.
		if (max_number > selectNumber && stand_number > selected_num) {
			((TextView) relativeLayout.findViewById(R.id.buy_number)).setText(String.valueOf(buy_number + 1));
		}
		// Runs even when the count did not change; it refreshes selectNumber, which the next plus
		// click checks against max_number.
		displayMoney();
	}

	/**
	 * 点击人数减1逻辑
	 * 
	 * @param v
	 */
	private void setMinusOne(View v) {
		RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
		String number = ((TextView) relativeLayout.findViewById(R.id.buy_number)).getText().toString();
		int buy_number;
		if (TextUtils.isEmpty(number)) {
			buy_number = 0;
		} else {
			buy_number = Integer.parseInt(number);
		}
		// A count of 1 goes to blank rather than "0", and blank counts as zero everywhere; a blank
		// row stays blank.
		if (buy_number > 1) {
			((TextView) relativeLayout.findViewById(R.id.buy_number)).setText(String.valueOf(buy_number - 1));
		} else {
			((TextView) relativeLayout.findViewById(R.id.buy_number)).setText("");
		}
		displayMoney();
	}

	/**
	 * 显示产品价格以及总售价
	 */
	protected void displayMoney() {
		// Order matters: countProductMoney sets selectNumber, which countSafeMoney multiplies by.
		countProductMoney();
		countSafeMoney();
		product_money.setText(String.valueOf(productMoney));
		safe_info.setText(safeString);
		// Shows the saved amount. Example: productMoney 600 and orderMoney 560 shows 40.
		reduce_moeny.setText(String.valueOf(productMoney - orderMoney));
		// Insurance is never reduced; it is added after the product reduction.
		orderCountMoney = orderMoney + safeMoney;
		order_money.setText("订单总额：￥" + orderCountMoney);
	}

	/**
	 * 保险的金额计算
	 */
	protected void countSafeMoney() {
		// Example: rows priced 30 and 20, both bought, 3 people give safeMoney 150 and text
		// "30*3+20*3".
		safeMoney = 0;
		safeString = "";
		// Insurance counts nothing until at least one person is chosen; only rows added to the
		// container (price above zero) are looked at.
		if (safe_item_contianer.getChildCount() > 0 && selectNumber > 0) {
			for (int i = 0; i < safe_item_contianer.getChildCount(); i++) {
				/* 如果选择了购买保险才需要计算 */
				Spinner safe_spinner = (Spinner) safe_item_contianer.getChildAt(i).findViewById(R.id.transport_spinner);
				// ArrayAdapter item ids equal positions, so id 0 is the first spinner entry, the
				// one onItemSelected treats as bought.
				if (safe_spinner.getSelectedItemId() == 0) {
					// The hidden safe_type text is the key into safe_json ("transport" or "team").
					JSONObject safe_data = safe_json.getJSONObject(((TextView) safe_item_contianer.getChildAt(i).findViewById(R.id.safe_type)).getText().toString());
					// A "+" is put between entries once the first price has been added.
					if (safeString != "") {
						safeString += "+";
					}
					safeMoney += (safe_data.getInteger("price") * selectNumber);
					safeString += (safe_data.getInteger("price") + "*" + selectNumber);
				}
			}
		}
		// No insurance counted leaves the text as "0" rather than blank.
		if (safeString == "") {
			safeString = "0";
		}
	}

	/**
	 * 计算产品的金额
	 */
	protected void countProductMoney() {
		// All five order lists are rebuilt from scratch, so they always match the current view
		// counts.
		order_stand_date_id.clear();
		order_stand_name.clear();
		order_stand_type.clear();
		order_price_type.clear();
		order_stand_number.clear();
		productMoney = 0;
		int number = 0;
		// Walks every standard row and every price row in view order; hidden index texts map each
		// view back to standard_list and its "td" entry.
		for (int i = 0; i < standard_contianer.getChildCount(); i++) {
			LinearLayout standard_tr_contianer = (LinearLayout) standard_contianer.getChildAt(i).findViewById(R.id.standard_tr_contianer);
			// Read from the view, not the loop index, so the lookup follows the stored index.
			int stand_index = Integer.valueOf(((TextView) standard_contianer.getChildAt(i).findViewById(R.id.standard_index)).getText().toString());
			for (int y = 0; y < standard_tr_contianer.getChildCount(); y++) {
				String temp_number = ((TextView) standard_tr_contianer.getChildAt(y).findViewById(R.id.buy_number)).getText().toString();
				int buy_count = (TextUtils.isEmpty(temp_number) ? 0 : Integer.valueOf(temp_number));
				number += buy_count;
				// Position of this price row in the standard's "td" array, used for its type and
				// price.
				int stand_type_index = Integer.valueOf(((TextView) standard_tr_contianer.getChildAt(y).findViewById(R.id.standard_type_index)).getText().toString());
				// Rows with no count add nothing to the lists or the total but still count toward
				// number (as 0).
				if (buy_count > 0) {
					JSONArray standPrice = standard_list.getJSONObject(stand_index).getJSONArray("td");
					order_stand_date_id.add(Integer.valueOf(standard_list.getJSONObject(stand_index).getString("date_sta_id")));
					order_stand_name.add(standard_list.getJSONObject(stand_index).getString("stand_name"));
					order_stand_type.add(standard_list.getJSONObject(stand_index).getString("type"));
					order_price_type.add(standPrice.getJSONObject(stand_type_index).getString("type"));
					order_stand_number.add(buy_count);
					// Example: adult 300 x 2 and child 150 x 1 give productMoney 750 and
					// selectNumber 3.
					productMoney += (Integer.valueOf(standPrice.getJSONObject(stand_type_index).getString("price")) * buy_count);
				}
			}
		}
		// selectNumber is the head count over every standard and price type.
		selectNumber = number;
		/**
		 * 如果产品有减
		 */
		switch (reduceType) {
		case 1:// 减去固定金额
			// The fixed reduction is per person. Example: 600 for 2 people with reducePrice 20
			// gives round(600 - 40) = 560.
			orderMoney = Math.round(productMoney - (selectNumber * reducePrice));
			break;
		case 2:// 打折，计算打折之后的金额
			// Example: productMoney 600 with reducePrice 8.5 gives round(600 * 0.85) = 510.
			orderMoney = Math.round((productMoney * (reducePrice / 10)));
			break;
		default:// 不用减
			orderMoney = productMoney;
			break;
		}
	}

	/**
	 * 标准的显示和隐藏
	 * 
	 * @param v
	 */
	private void setStandardState(View v) {
		// The clicked title's parent is its standard_item; the price rows and the arrow icon
		// switch together.
		LinearLayout linearLayout = (LinearLayout) v.getParent();
		LinearLayout standard_tr = (LinearLayout) linearLayout.findViewById(R.id.standard_tr_contianer);
		TextView standard = (TextView) linearLayout.findViewById(R.id.standard);
		// Hidden rows are shown with the up arrow, and visible rows are hidden with the down
		// arrow.
		if (standard_tr.getVisibility() == View.GONE) {
			Drawable drawable = getResources().getDrawable(R.mipmap.order_ic_standardup);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			standard.setCompoundDrawables(null, null, drawable, null);
			standard_tr.setVisibility(View.VISIBLE);
		} else {
			Drawable drawable = getResources().getDrawable(R.mipmap.order_ic_standarddown);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			standard.setCompoundDrawables(null, null, drawable, null);
			standard_tr.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// The exit transition runs after the default back handling finishes the activity.
		super.onBackPressed();
		CommonTools.pageJumpEffect(this, -1);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		/**
		 * 切换出发日期
		 */
		case R.id.select_out_date:
			// Skips the first selection event, which comes from loadOutDate's setSelection or the
			// initial layout, because loadOutDate already starts loadStandard for that date.
			if (loadMark) {
				loadMark = false;
			} else {
				standard_title.setVisibility(View.GONE);
				// Changing the date resets the shown totals, drops all standard rows and the counts
				// read from them, and reloads the chain from loadStandard. loadContract closes this dialog.
				progressDialog = ProgressDialog.show(context, "", "玩命加载中，请稍后...");
				// The shown totals are zeroed by hand because displayMoney is not called here.
				product_money.setText("0");
				safe_info.setText("0");
				reduce_moeny.setText("0");
				order_money.setText("订单总额：￥0");
				// 清空原有标准内容
				standard_contianer.removeAllViews();
				// Run on the emptied container, this sets selectNumber to 0 and clears the order
				// lists, so no counts from the old date are kept.
				countProductMoney();
				//设置新的出发日期
				date_id = outDate.getJSONObject(position).get("date_id").toString();
				// 切换时获取新的减的类型和减的金额
				reduceType = outDate.getJSONObject(position).getInteger("reduce_type");// 有减的类型
				// The reduction is read from the newly chosen date, so the labels built by
				// loadStandard use it.
				reducePrice = outDate.getJSONObject(position).getFloat("reduce_value");// 有减的价格(可能是百分比或固定金额等)
				// Only the standards and the steps after them are reloaded; the date list is kept.
				loadStandard();
			}
			break;
		/**
		 * 交通险和意外险
		 */
		case R.id.transport_spinner:
			// The selected item view's parent is the spinner, and that parent's row holds the
			// hidden safe_type text.
			RelativeLayout relativeLayout = (RelativeLayout) view.getParent().getParent();
			String safe_type = ((TextView) relativeLayout.findViewById(R.id.safe_type)).getText().toString();
			String state;
			// Position 0 means buy ("1") and any other position means not bought ("0"). This also
			// fires when the spinner first gets its adapter, which sets the flag to "1".
			if(position==0){
				state = "1";
			}else{
				state = "0";
			}
			// The flag is chosen by the row's safe_type key; transport goes to bxj2 and team to
			// bxj1.
			if(TextUtils.equals(safe_type, "transport")){//交通险
				bxj2 = state;
			}else if(TextUtils.equals(safe_type, "team")){//意外险
				bxj1 = state;
			}
			displayMoney();
			break;
		/**
		 * 选择集合地点
		 */
		case R.id.station_spinner:
			// Position matches the index in station_json, because loadStation builds the labels in
			// the same order.
			station_id = station_json.getJSONObject(position).getString("id");// 站点的ID        如果有集合地点
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * 提供finish页面的退场动画
	 */
	public void finish_page() {
		// The loading dialog opened on a date change is dismissed so it does not outlive the
		// activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		finish();
		CommonTools.pageJumpEffect(this, -1);
	}
}
