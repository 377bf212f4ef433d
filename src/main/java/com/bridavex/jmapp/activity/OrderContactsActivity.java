/*
 * Collects contact and per-traveller details for an order whose items arrive as parallel lists in
 * the launching Intent, checks them while building one request, and posts the order. getLayoutId
 * loads the order fields from the Intent, and initializePage then adds the quantity rows and, for
 * plan types 1 and 4, one form per traveller. Tapping next runs contentVerification, which
 * rebuilds requestParams and stops at the first invalid field with a toast; submitOrder appends
 * fixed fields to those params and posts them, so it depends on a verification having run first. A
 * successful reply opens PaymentActivity with the returned order id and closes this screen.
 * phoneIsRegister and onActivityResult form a second path that sends a registered contact phone
 * through LoginActivity before submitting.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.DisplayUtil;
import com.bridavex.jmapp.util.JListKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The activity is the click listener for the back button, the next button and every traveller
 * form's copy button, and onClick tells them apart by view id.
 */
public class OrderContactsActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject(R.id.bar_title) TextView bar_title;
	@ViewInject(R.id.order_money) TextView order_money;
	/**
	 * Receives one row per passenger category whose count is above zero, added by
	 * setOrderNumberView.
	 */
	@ViewInject(R.id.order_number_contianer) LinearLayout order_number_contianer;
	@ViewInject(R.id.contacts_title) TextView contacts_title;
	/**
	 * Holds one inflated traveller form per person; contentVerification reads its children back in
	 * order, so child index i becomes traveller position i + 1 in the request keys.
	 */
	@ViewInject(R.id.order_traveler_contianer) LinearLayout order_traveler_contianer;
	@ViewInject(R.id.bar_return) TextView bar_return;
	@ViewInject(R.id.next) TextView next;
	@ViewInject(R.id.order_traveler_other) EditText order_traveler_other;

	SharedPreferences accountsInfo;
	SharedPreferences.Editor editor;

	ProgressDialog progressDialog;
	/**
	 * Created by contentVerification and extended by submitOrder; a new object is made on each
	 * verification, so fields from a failed attempt do not carry into the next one.
	 */
	RequestParams requestParams;

	String productId = null;
	int planType = 0;
	Boolean is_register = true;
	/**
	 * Set by contentVerification and used as the query value in phoneIsRegister, so that check
	 * must come after a verification.
	 */
	String contact_phone;
	String date_id = null;

	/**
	 * These five lists are parallel: index i of each describes the same order standard, and the
	 * loops below index them together, so they must share one length.
	 */
	ArrayList<Integer> order_stand_date_id = JListKit.arrayList();
	ArrayList<String> order_stand_name = JListKit.arrayList();
	ArrayList<String> order_stand_type = JListKit.arrayList();
	ArrayList<String> order_price_type = JListKit.arrayList();
	ArrayList<Integer> order_stand_number = JListKit.arrayList();

	String bxj1 = null;
	String bxj2 = null;
	String station_id = null;

	/**
	 * Order total shown in the header, read from the Intent as a whole number with 0 when absent.
	 */
	int order_count_money = 0;

	/**
	 * Used both as the startActivityForResult code and as the is_result extra for LoginActivity;
	 * onActivityResult reacts only to this code.
	 */
	private final int REQUEST_CODE = 601;

	/**
	 * Position 0 is a placeholder; contentVerification rejects a traveller whose gender spinner
	 * still selects it, and otherwise sends position 1 or 2.
	 */
	ArrayList<String> genderList = new ArrayList<String>() {{
		add("请选择性别");
		add("男");
		add("女");
	}};

	/**
	 * Sent as the selected position plus one, so 1 or 2.
	 */
	ArrayList<String> phoneTypeList = new ArrayList<String>() {{
		add("国内手机");
		add("国外手机");
	}};

	/**
	 * Sent as the selected position plus one, giving 1 to 6 in this order.
	 */
	ArrayList<String> idCardTypeList = new ArrayList<String>() {{
		add("身份证");
		add("港澳通行证");
		add("护照");
		add("台胞证");
		add("回乡证");
		add("其他");
	}};

	/**
	 * Page name reported to Umeng analytics, opened in onResume and closed in onPause.
	 */
	private final String mPageName = "Traveler";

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

	@Override
	protected int getLayoutId() {
		// Loads all order state from the launching Intent; the list extras replace the empty lists
		// from the field initializers, and initializePage later builds its views from these
		// fields.
		Intent intent = getIntent();
		productId = intent.getStringExtra("product_id");
		planType = intent.getIntExtra("plan_type", 0);
		order_stand_date_id = intent.getIntegerArrayListExtra("order_stand_date_id");
		order_stand_name = intent.getStringArrayListExtra("order_stand_name");
		order_stand_type = intent.getStringArrayListExtra("order_stand_type");
		order_price_type = intent.getStringArrayListExtra("order_price_type");
		order_stand_number = intent.getIntegerArrayListExtra("order_stand_number");
		order_count_money = intent.getIntExtra("order_count_money", 0);
		date_id = intent.getStringExtra("date_id");
		bxj1 = intent.getStringExtra("bxj1");
		bxj2 = intent.getStringExtra("bxj2");
		station_id = intent.getStringExtra("station_id");
		return R.layout.activity_order_contacts;
	}

	@Override
	protected void initParams() {
		initializePage();
	}

	/**
	 * Rows and forms are only appended to their containers, never cleared, so this must run once
	 * per created view.
	 */
	protected void initializePage() {
		bar_title.setText(R.string.order_contacts_bar_title);
		order_money.setText("订单总额：￥" + order_count_money);
		setOrderNumberView();
		// Plan types 1, 4 and any unlisted value share one title; types 2 and 3 each get their
		// own.
		switch (planType) {
			case 1:
				contacts_title.setText("联系人信息");
				break;
			case 2:
				contacts_title.setText("入住人信息");
				break;
			case 3:
				contacts_title.setText("取票人信息");
				break;
			case 4:
				contacts_title.setText("联系人信息");
				break;
			default:
				contacts_title.setText("联系人信息");
				break;
		}

		// Only plan types 1 and 4 collect per-traveller forms; for other types the container is
		// hidden and left empty, so contentVerification adds no traveler fields.
		if (planType == 1 || planType == 4) {
			setTravelerView();
		} else {
			order_traveler_contianer.setVisibility(View.GONE);
		}

		bar_return.setOnClickListener(this);
		next.setOnClickListener(this);
	}

	protected void setTravelerView() {
		// stand_index walks the standards while traveler_number numbers travellers across all of
		// them. For counts [2, 1] this makes three items, "旅客1" to "旅客3", and the first two carry
		// the stand id at index 0.
		for (int stand_index=0, traveler_number=1; stand_index < order_stand_date_id.size(); stand_index++) {
			// The inner count comes from order_stand_number, so a standard with a count of zero
			// adds no form.
			for (int j=0; j < order_stand_number.get(stand_index); j++) {
				LinearLayout traveler_item = (LinearLayout) getLayoutInflater().inflate(R.layout.order_traveler_item, null);
				// Only the first form across the whole list shows the list heading.
				if (traveler_number == 1) {
					traveler_item.findViewById(R.id.traveler_list_title).setVisibility(View.VISIBLE);
				}

				((TextView)traveler_item.findViewById(R.id.traveler_stand_id)).setText(String.valueOf(order_stand_date_id.get(stand_index)));
				((TextView)traveler_item.findViewById(R.id.traveler_order_mark)).setText("旅客" + (traveler_number));
				((TextView)traveler_item.findViewById(R.id.traveler_stand_title)).setText(order_stand_name.get(stand_index));
				((TextView)traveler_item.findViewById(R.id.traveler_generation)).setText(CommonTools.getGeneration(order_price_type.get(stand_index)));
				((TextView)traveler_item.findViewById(R.id.man_type)).setText(String.valueOf(getManType(order_price_type.get(stand_index))));

				// Each form gets its own adapters over the shared option lists, so a spinner
				// position means the same option in every form.
				Spinner traveler_gender = (Spinner) traveler_item.findViewById(R.id.traveler_gender);
				ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(context, R.layout.default_spinner_item, genderList);
				traveler_gender.setAdapter(genderAdapter);

				Spinner traveler_phone_type = (Spinner) traveler_item.findViewById(R.id.traveler_phone_type);
				ArrayAdapter<String> phoneTypeAdapter = new ArrayAdapter<String>(context, R.layout.default_spinner_item, phoneTypeList);
				traveler_phone_type.setAdapter(phoneTypeAdapter);

				Spinner traveler_id_card_type = (Spinner) traveler_item.findViewById(R.id.traveler_id_card_type);
				ArrayAdapter<String> idCardTypeAdapter = new ArrayAdapter<String>(context, R.layout.default_spinner_item, idCardTypeList);
				traveler_id_card_type.setAdapter(idCardTypeAdapter);

				// These fields are made visible on every traveller form, so contentVerification
				// can read and require their values.
				traveler_item.findViewById(R.id.phone_type_contianer).setVisibility(View.VISIBLE);
				traveler_item.findViewById(R.id.traveler_phone).setVisibility(View.VISIBLE);
				traveler_item.findViewById(R.id.id_card_contianer).setVisibility(View.VISIBLE);
				traveler_item.findViewById(R.id.traveler_id_card).setVisibility(View.VISIBLE);
				// onClick passes this button to copyContact, which finds the owning form from the
				// button itself.
				traveler_item.findViewById(R.id.copy_contact).setOnClickListener(this);

				order_traveler_contianer.addView(traveler_item);

				// The params are set after addView; the margin puts 10dp below each form,
				// converted to pixels for the screen density.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(0, 0, 0, DisplayUtil.dip2px(context, 10));
				traveler_item.setLayoutParams(lp);

				traveler_number++;
			}
		}
	}

	protected void setOrderNumberView() {
		String[] category_names = {"成人数量", "婴儿数量", "儿童数量", "长者数量"};
		// The slots follow category_names: adult 0, baby 1, child 2, elderly 3. Each slot index plus
		// one equals the code getManType returns for that type. Price types outside these four add
		// to no slot.
		int[] category_counts = {0, 0, 0, 0};
		// Takes the count at the same index of order_stand_number. For types [adult, child, adult]
		// with counts [2, 1, 1] the slots end as {3, 0, 1, 0}, so two rows appear: adults 3 and
		// children 1.
		for (int i=0; i < order_price_type.size(); i++) {
			switch (order_price_type.get(i)) {
				case "adult":
					category_counts[0] += order_stand_number.get(i);
					break;
				case "child":
					category_counts[2] += order_stand_number.get(i);
					break;
				case "baby":
					category_counts[1] += order_stand_number.get(i);
					break;
				case "elderly":
					category_counts[3] += order_stand_number.get(i);
					break;
			}
		}
		// Slots with zero get no row, and rows appear in slot order rather than in the order of
		// the Intent lists.
		for (int i=0; i < category_counts.length; i++) {
			if (category_counts[i] > 0) {
				LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.order_contacts_item, null);
				// Plan type 2 labels every row with the same quantity text and a room unit; type 3
				// keeps the category label with a ticket unit, and all other types use a person
				// unit.
				switch (planType) {
				case 2:
					((TextView)linearLayout.findViewById(R.id.item_left)).setText("数量");
					((TextView)linearLayout.findViewById(R.id.item_right)).setText(category_counts[i] + " 间");
					break;
				case 3:
					((TextView)linearLayout.findViewById(R.id.item_left)).setText(category_names[i]);
					((TextView)linearLayout.findViewById(R.id.item_right)).setText(category_counts[i] + "张");
					break;
				default:
					((TextView)linearLayout.findViewById(R.id.item_left)).setText(category_names[i]);
					((TextView)linearLayout.findViewById(R.id.item_right)).setText(category_counts[i] + "人");
				}
				order_number_contianer.addView(linearLayout);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// next submits only when contentVerification passes, because submitOrder reuses the params
		// it built. The back button finishes first and then calls pageJumpEffect with -1, where
		// forward moves here use 1.
		switch (v.getId()) {
			case R.id.next:
				if (contentVerification()) {
					submitOrder();
				}
				break;
			case R.id.bar_return:
				finish();
				CommonTools.pageJumpEffect(this, -1);
				break;
			case R.id.copy_contact:
				copyContact(v);
				break;
		}
	}

	public void copyContact(View view) {
		// Climbs two parents from the clicked button to reach its traveller form, so the button
		// must sit exactly two levels inside order_traveler_item for the lookups below to hit that
		// form. The contact fields are looked up on the activity, and copied values are checked
		// later like typed ones.
		LinearLayout layout = (LinearLayout) view.getParent().getParent();
		((TextView)layout.findViewById(R.id.traveler_name)).setText(((TextView)findViewById(R.id.contact_name)).getText().toString());
		((TextView)layout.findViewById(R.id.traveler_phone)).setText(((TextView)findViewById(R.id.contact_phone)).getText().toString());
		((TextView)layout.findViewById(R.id.traveler_id_card)).setText(((TextView)findViewById(R.id.contact_id_card)).getText().toString());
		ToastMaker.showShortToast("已复制联系人信息");
	}

	/**
	 * Returns true only when every check passes; on the first failure it shows a toast and returns
	 * false with requestParams partly built. Checks run contact name, phone and ID card first,
	 * then each traveller in turn.
	 */
	public boolean contentVerification() {
		String contact_name = ((EditText)findViewById(R.id.contact_name)).getText().toString();
        contact_phone = ((EditText)findViewById(R.id.contact_phone)).getText().toString();
		String contact_id_card = ((EditText)findViewById(R.id.contact_id_card)).getText().toString();

		// line_id and date_id go in before any check, on a fresh params object each call.
		requestParams = new RequestParams();
		requestParams.addBodyParameter("line_id", productId);
		requestParams.addBodyParameter("date_id", date_id);

		if (JStringKit.isBlank(contact_name)) {
			ToastMaker.showLongToast("请填写联系人姓名");
			return false;
		}
		requestParams.addBodyParameter("contact[name]", contact_name);

		if (JStringKit.isBlank(contact_phone)) {
			ToastMaker.showLongToast("请填写联系人手机号码");
			return false;
		}
		// notPhone runs only after the blank check, so an empty phone gets the fill-in message
		// rather than the format message.
		if (JStringKit.notPhone(contact_phone)) {
			ToastMaker.showLongToast("联系人手机号码格式不正确");
			return false;
		}
		requestParams.addBodyParameter("contact[phone]", contact_phone);

		if (JStringKit.isBlank(contact_id_card)) {
			ToastMaker.showLongToast("请填写联系人身份证号码");
			return false;
		}

		// The contact ID must pass isIdCard; traveller document numbers below are only checked for
		// blankness, whatever document type is chosen.
		if (!JStringKit.isIdCard(contact_id_card)) {
			ToastMaker.showLongToast("联系人身份证号码不正确");
			return false;
		}
		requestParams.addBodyParameter("contact[code]", contact_id_card);

		// Adds one field per standard, keyed by its date id, stand type and price type and valued
		// with its count. For id 12, type a, price adult and count 2 the key is
		// standard[12][a][adult] with value 2.
		for (int i=0; i < order_stand_number.size(); i++) {
			requestParams.addBodyParameter("standard[" + order_stand_date_id.get(i) + "]" + "[" + order_stand_type.get(i) + "]" + "[" + order_price_type.get(i) + "]", String.valueOf(order_stand_number.get(i)));
		}

		for (int i=0; i < order_traveler_contianer.getChildCount(); i++) {
			// 获取信息
			int position = i + 1;
			// The label set by setTravelerView names this traveller in each error toast.
			String traveler_mark = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_order_mark)).getText().toString();

			// 提交stand_id
			String stand_id = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_stand_id)).getText().toString();
			// Keys carry the 1-based position, so the first form sends traveler[stand_id_1],
			// traveler[name_1] and so on; stand_id and man_type come from text views filled by
			// setTravelerView.
			requestParams.addBodyParameter("traveler[stand_id_" + position + "]", stand_id);

			// 提交姓名
			String traveler_name = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_name)).getText().toString();
			if (JStringKit.isBlank(traveler_name)) {
				ToastMaker.showLongToast("请填写 " + traveler_mark + " 的姓名信息");
				return false;
			}
			requestParams.addBodyParameter("traveler[name_" + position+ "]", traveler_name);

			// 提交性别
			String traveler_gender = String.valueOf(((Spinner) order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_gender)).getSelectedItemId());
			// For an ArrayAdapter the selected item id equals the selected position, so 0 is the
			// placeholder and the value sent is 1 or 2.
			if (TextUtils.equals(traveler_gender, "0")) {
				ToastMaker.showLongToast("请选择 " + traveler_mark + " 的性别");
				return false;
			}
			requestParams.addBodyParameter("traveler[sex_" + position + "]", traveler_gender);

			// 提交类型
			String man_type = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.man_type)).getText().toString();
			requestParams.addBodyParameter("traveler[man_type_" + position + "]", man_type);

			// 提交手机类型
			String phone_type = String.valueOf(((Spinner)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_phone_type)).getSelectedItemId() + 1);
			requestParams.addBodyParameter("traveler[phone_type_" + position + "]", phone_type);

			// 提交手机号码
			String traveler_phone = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_phone)).getText().toString();
			// A non-blank phone must pass notPhone before traveler[phone_N] is added.
			if (JStringKit.isBlank(traveler_phone)) {
				ToastMaker.showLongToast("请填写 " + traveler_mark + " 的手机号码");
			} else {
				if (JStringKit.notPhone(traveler_phone)) {
					ToastMaker.showLongToast(traveler_mark + " 的手机号码格式不正确");
					return false;
				}
				requestParams.addBodyParameter("traveler[phone_" + position + "]", traveler_phone);
			}

			// 提交证件类型
			String card_type = String.valueOf(((Spinner)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_id_card_type)).getSelectedItemId() + 1);
			requestParams.addBodyParameter("traveler[code_type_" + position + "]", card_type);
			String traveler_id_card = ((TextView)order_traveler_contianer.getChildAt(i).findViewById(R.id.traveler_id_card)).getText().toString();
			
			if (JStringKit.isBlank(traveler_id_card)) {
				ToastMaker.showLongToast("请填写 " + traveler_mark + " 的证件号码");
				return false;
			}

			requestParams.addBodyParameter("traveler[code_" + position + "]", traveler_id_card);
		}

		// These three values come straight from the Intent and are added only after every check
		// has passed.
		requestParams.addBodyParameter("safe[bxj1]", bxj1);
		requestParams.addBodyParameter("safe[bxj2]", bxj2);
		requestParams.addBodyParameter("station_id", station_id);
		return true;
	}

	/**
	 * Maps a price type to the numeric code sent as man_type; any type other than the four listed
	 * gives 0.
	 */
	public int getManType(String type) {
		int manType;
		switch (type) {
			case "adult":
				manType = 1;
				break;
			case "baby":
				manType = 2;
				break;
			case "child":
				manType = 3;
				break;
			case "elderly":
				manType = 4;
				break;
			default:
				manType = 0;
				break;
		}
		return manType;
	}
	
	
	/**
	 * 检测手机号码是不是注册用户
	 */
	public void phoneIsRegister () {
		// Shows a progress dialog while the contact phone from the last contentVerification is
		// looked up with a GET; both callbacks dismiss it.
		final ProgressDialog pDialog = ProgressDialog.show(context, "", "正在检查联系人信息， 请稍后...");
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("phone", contact_phone);
		LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(500);
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
				ConstantsUtil.SERVER_URL + "user/phone_is_register",
				params,
				new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						try {
							JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString());
							// An error value of "0" marks success. A registered phone opens
							// LoginActivity for a result, and onActivityResult submits once a
							// token exists; an unregistered phone submits straight away.
							if(TextUtils.equals(result_json.getString("error"), "0")) {
								is_register = result_json.getJSONObject("data").getBoolean("is_register");
								if (is_register) {
									Intent intent = new Intent(OrderContactsActivity.this, LoginActivity.class);
									intent.putExtra("is_result", REQUEST_CODE);
									startActivityForResult(intent, REQUEST_CODE);
									CommonTools.pageJumpEffect(OrderContactsActivity.this, 1);
								} else {
									submitOrder();
								}
							} else {
								ToastMaker.showLongToast(result_json.getString("message"));
							}
						} catch (Exception e) {
							// Parse errors and replies without a data object land here; the dialog
							// is still dismissed after the try.
							ToastMaker.showLongToast("请求遇到错误，请稍后重试");
						}
						pDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						ToastMaker.showLongToast("请求服务器失败，请检查网络连接");
						pDialog.dismiss();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return with this code is handled whatever resultCode is; the order goes out only if
		// a user token is now stored.
		if (requestCode == REQUEST_CODE) {
			userToken = LocalApplication.getInstance().getUserToken();
			if (JStringKit.notBlank(userToken)) {
				submitOrder();
			}
		}
	}
	/**
	 * 提交订单
	 */
	public void submitOrder () {
		// Reads the token afresh so a login that just finished is picked up.
		userToken = LocalApplication.getInstance().getUserToken();
		progressDialog = ProgressDialog.show(context, "", "正在提交订单，请稍后...");

		// These fields are appended to the params from contentVerification; bxj1_sel and bxj2_sel
		// are sent empty on every call.
		requestParams.addBodyParameter("safe[bxj1_sel]", "");
		requestParams.addBodyParameter("safe[bxj2_sel]", "");
		requestParams.addBodyParameter("platform", "android");
		requestParams.addBodyParameter("registration_id", JPushInterface.getRegistrationID(context));
		requestParams.addBodyParameter("remark", order_traveler_other.getText().toString());
		// Without a token the order is posted with no X-Authorization header.
		if (JStringKit.notBlank(userToken)) {
			requestParams.addHeader("X-Authorization", "Bearer " + userToken);
		}

		LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(500);
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST,
				ConstantsUtil.SERVER_URL + "order",
				requestParams,
				new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						try {
							JSONObject resultJson = JSONObject.parseObject(responseInfo.result.toString());
							// Success is an error field of "0"; the new order id is read from
							// data.id and passed with plan_type to PaymentActivity, and this
							// screen finishes so back does not return to the form.
							if (TextUtils.equals(resultJson.getString("error"), "0")) {
								Intent intent = new Intent(OrderContactsActivity.this, PaymentActivity.class);
								intent.putExtra("order_id", JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data").getString("id"));
								intent.putExtra("plan_type", planType);
								startActivity(intent);
								CommonTools.pageJumpEffect(OrderContactsActivity.this, 1);
								finish();
							} else {
								ToastMaker.showLongToast(resultJson.getString("message"));
							}
						} catch (Exception e) {
							ToastMaker.showLongToast("请求遇到错误，请稍后重试");
						}
						// Reached after success, a server error message or a caught exception
						// alike, so the dialog closes in each of these cases.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						ToastMaker.showLongToast("订单提交失败，请检查网络连接");
						progressDialog.dismiss();
					}
				});	
	}
}
