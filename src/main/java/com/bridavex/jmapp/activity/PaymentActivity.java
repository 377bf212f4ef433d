/*
 * Shows one order fetched from the server by id and lets the user pay it by WeChat, Alipay or
 * UnionPay, chosen with a radio group. getLayoutId reads the order id, source and plan type from
 * the launching intent, and initParams wires the listeners and calls loadOrderInfo. The request
 * callback stores the order fields and payment signatures in instance fields, then calls
 * initializePage to fill the views. Next reloads the order with payAfterLoad set, so payment()
 * dispatches on payType, which onCheckedChanged keeps in step with the checked button. Alipay
 * results return through mHandler on the main thread and UnionPay results through
 * onActivityResult, and either path may open PayResultActivity.
 */
package com.bridavex.jmapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.exception.Aipay;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.util.aipay.PayResult;
import com.bridavex.jmapp.view.ProgressWheel;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

/**
 * The activity is its own click listener and radio-group listener, so onClick and onCheckedChanged
 * receive every event from the views wired in initParams.
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    /**
     * Page name given to both MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so
     * the two calls always report the same page.
     */
    private final String mPageName = "OrderPay";

    /**
     * handler消息标志
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Messages with this flag are shown by mHandler as a short toast that appends msg.obj to a
     * fixed prefix.
     */
    private static final int SDK_CHECK_FLAG = 2;

    @ViewInject(R.id.loading)
    ProgressWheel loading;
    @ViewInject(R.id.order_pay_type)
    RadioGroup order_pay_type;
    @ViewInject(R.id.pay_zhifubao)
    RadioButton pay_zhifubao;
    @ViewInject(R.id.pay_weixin)
    RadioButton pay_weixin;
    @ViewInject(R.id.pay_yinlian)
    RadioButton pay_yinlian;
    @ViewInject(R.id.next)
    Button next;
    @ViewInject(R.id.bar_return)
    TextView bar_return;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.contact_name)
    TextView contact_name;
    @ViewInject(R.id.contact_tel)
    TextView contact_tel;
    @ViewInject(R.id.order_remark)
    TextView order_remark;
    @ViewInject(R.id.date_out_tile)
    TextView date_out_tile;
    @ViewInject(R.id.standard_title)
    TextView standard_title;
    @ViewInject(R.id.contacts_title)
    TextView contacts_title;
    @ViewInject(R.id.pick_up_location)
    TextView pick_up_location;
    @ViewInject(R.id.empty_data)
    TextView empty_data;
    @ViewInject(R.id.call_phone)
    TextView call_phone;
    @ViewInject(R.id.id_card)
    TextView id_card;
    @ViewInject(R.id.traveler)
    LinearLayout traveler;
    @ViewInject(R.id.traveler_contianer)
    LinearLayout traveler_contianer;
    @ViewInject(R.id.order_remark_container)
    LinearLayout order_remark_container;
    @ViewInject(R.id.pick_up_location_container)
    LinearLayout pick_up_location_container;
    @ViewInject(R.id.payment_contianer)
    LinearLayout payment_contianer;
    @ViewInject(R.id.order_money_contianer)
    LinearLayout order_money_contianer;
    @ViewInject(R.id.shouqianwen)
    LinearLayout shouqianwen;
    @ViewInject(R.id.standard_item_contianer)
    LinearLayout standard_item_contianer;
    @ViewInject(R.id.standard_contianer)
    LinearLayout standard_contianer;
    @ViewInject(R.id.pay_type_info)
    TextView pay_type_info;
    @ViewInject(R.id.pay_message)
    TextView pay_message;
    /**
     * Read from the "order_id" extra and placed directly into the request path, e.g. id 57 gives
     * SERVER_URL + "order/57/pay".
     */
    String orderId = null;
    String orderNo = null;
    String orderTitle = null;
    String orderBody = null;
    String orderMoney = null;
    /**
     * Kept as the server's value turned to a string; "3" or "4" makes the payment controls visible
     * and the signatures get read, while "2" counts only together with isConfirm == 2.
     */
    String orderState = null;
    String dateOut = null;
    String source = null;
    JSONObject json_contact = null;
    JSONArray json_standard = null;
    JSONArray json_traveler = null;
    int planType = 0;
    /**
     * Replaced on every successful load by "is_confirm"; initializePage checks it only for the
     * value 2, and only while orderState is "2".
     */
    int isConfirm = 1;
    /**
     * This field, unionpay and server_pay_params are assigned only when the loaded state is "3" or
     * "4"; for other states they keep whatever an earlier load left, or null on the first load.
     */
    private String alipay_sign = null;
    private JSONObject unionpay = null;
    /**
     * 1 is WeChat, 2 is Alipay and 3 is UnionPay, matching the cases in payment(). The default 1
     * must agree with pay_weixin being checked in initParams, because that check happens before
     * the listener is attached and so never reaches onCheckedChanged.
     */
    int payType = 1;
    /**
     * Set only by the Next button and cleared in onSuccess just before payment(); the existing
     * comment in onSuccess covers when it stays set.
     */
    boolean payAfterLoad = false;
    private JSONObject server_pay_params = null;

    /**
     * Paired with onPause so Umeng gets one session and page interval for each visible period of
     * this screen.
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
     * Reads the intent extras while returning the layout id. A missing "plan_type" becomes 0,
     * which matches none of the label cases in loadOrderInfo and none of the planType == 1
     * branches in setOrderInfo.
     */
    @Override
    protected int getLayoutId() {
        Intent intent = getIntent();
        orderId = intent.getStringExtra("order_id");
        source = intent.getStringExtra("source");
        planType = intent.getIntExtra("plan_type", 0);
        return R.layout.activity_payment;
    }

    @Override
    protected void initParams() {
        // The WeChat API handle must exist before payment() or isWXAppInstalledAndSupported run,
        // since both call it without a null check.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        bar_title.setText(R.string.order_pay_bar_title);
        // Checked before setOnCheckedChangeListener below, so this initial choice does not trigger
        // onCheckedChanged and payType keeps its default of 1.
        pay_weixin.setChecked(true);
        bar_return.setOnClickListener(this);
        next.setOnClickListener(this);
        order_pay_type.setOnCheckedChangeListener(this);
        call_phone.setOnClickListener(this);
        loadOrderInfo();
    }

    /**
     * Hides the payment section and shows the spinner, then sends a GET for this order. On success
     * the response must carry error "0"; any other error value shows the server message. A network
     * failure or any exception while reading the fields stops the spinner and shows a generic
     * toast instead, and in those cases the page views are not refreshed.
     */
    protected void loadOrderInfo() {
        payment_contianer.setVisibility(View.GONE);
        loading.setText(getResources().getString(R.string.request_wait));
        loading.spin();
        loading.setVisibility(View.VISIBLE);
        RequestParams requestParams = new RequestParams();
        // The user token is sent as a Bearer value in the X-Authorization header on each load,
        // including the reload started by Next.
        requestParams.addHeader("X-Authorization", "Bearer " + userToken);
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,ConstantsUtil.SERVER_URL + "order/" + orderId + "/pay",
                requestParams,
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            JSONObject jsonResult = JSONObject.parseObject(responseInfo.result.toString());
                            if (TextUtils.equals(jsonResult.getString("error"), "0")) {
                                // Plan types 1 to 3 relabel the date, standard and contact titles.
                                // Type 4 relabels only the first two, and any other value leaves
                                // the layout's own text.
                                switch (planType) {
                                    case 1:
                                        date_out_tile.setText("出行日期：");
                                        standard_title.setText("产品标准");
                                        contacts_title.setText("联系人信息");
                                        break;
                                    case 2:
                                        date_out_tile.setText("入住日期：");
                                        standard_title.setText("房型");
                                        contacts_title.setText("入住人信息");
                                        break;
                                    case 3:
                                        date_out_tile.setText("游玩日期：");
                                        standard_title.setText("票种");
                                        contacts_title.setText("取票人信息");
                                        break;
                                    case 4:
                                        date_out_tile.setText("出行日期：");
                                        standard_title.setText("产品标准");
                                        break;
                                }
                                JSONObject resultData = jsonResult.getJSONObject("data");
                                json_contact = resultData.getJSONObject("contact");
                                json_standard = resultData.getJSONArray("standard");
                                json_traveler = resultData.getJSONArray("traveler");
                                String temp_order_remark = resultData.getString("remark");
                                // The remark row appears only when the remark is not blank, so an
                                // empty or whitespace remark hides the whole container.
                                if (JStringKit.isNotBlank(temp_order_remark)) {
                                    order_remark.setText(temp_order_remark);
                                    order_remark_container.setVisibility(View.VISIBLE);
                                } else {
                                    order_remark_container.setVisibility(View.GONE);
                                }
                                contact_name.setText(resultData.getJSONObject("contact").getString("name"));
                                contact_tel.setText(resultData.getJSONObject("contact").getString("phone"));
                                id_card.setText(resultData.getJSONObject("contact").getString("code"));
                                // The station time is added as a prefix only when the station
                                // place also exists. For example, time "08:00" and place "Gate A"
                                // give "08:00 | Gate A", while a blank place hides the row even if
                                // a time is present.
                                String temp_muster_time = "";
                                // If the response has no "extra" object, this call throws, and the
                                // catch below turns that into the generic error toast.
                                if (JStringKit.isNotBlank(resultData.getJSONObject("extra").getString("station_time"))) {
                                    temp_muster_time = resultData.getJSONObject("extra").getString("station_time") + " | ";
                                }
                                if (JStringKit.isBlank(resultData.getJSONObject("extra").getString("station_place"))) {
                                    pick_up_location_container.setVisibility(View.GONE);
                                } else {
                                    pick_up_location.setText(temp_muster_time + resultData.getJSONObject("extra").getString("station_place"));
                                    pick_up_location_container.setVisibility(View.VISIBLE);
                                }
                                // fastjson's getIntValue gives 0 when the key is absent, which
                                // initializePage treats like any value other than 2.
                                isConfirm = resultData.getIntValue("is_confirm");
                                orderState = resultData.get("order_state").toString();
                                // The three payment payloads are read only for the payable states,
                                // so a reload into another state does not overwrite them.
                                if (JStringKit.equals(orderState, "3") || JStringKit.equals(orderState, "4")) {
                                    server_pay_params = resultData.getJSONObject("wxpay");
                                    alipay_sign = resultData.getString("alipay");
                                    unionpay = resultData.getJSONObject("unionpay");
                                }
                                orderNo = resultData.get("order_no").toString();
                                orderTitle = resultData.get("title").toString();
                                // reduce_price must parse as an integer or the load fails into the
                                // catch. With total 300 and reduce 20, orderMoney becomes "300
                                // （节省20元）". That whole string is what setOrderData shows after the
                                // currency sign and what the Alipay branch passes to Aipay.
                                if (Integer.valueOf(resultData.getString("reduce_price")) > 0) {
                                    orderMoney = resultData.get("total_price").toString() + " （节省" + resultData.getString("reduce_price") + "元）";
                                } else {
                                    orderMoney = resultData.get("total_price").toString();
                                }
                                dateOut = resultData.get("date_out").toString();
                                initializePage();
                                // The flag is cleared before payment() so later reloads don't
                                // start another payment. After an error response or a network
                                // failure it stays set. Only states 3 and 4 are paid, with the
                                // signatures just read.
                                if (payAfterLoad) {
                                    payAfterLoad = false;
                                    if (JStringKit.equals(orderState, "3") || JStringKit.equals(orderState, "4")) {
                                        payment();
                                    }
                                }
                            } else {
                                ToastMaker.showLongToast(jsonResult.getString("message"));
                                loading.stopSpinning();
                                loading.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            ToastMaker.showLongToast("请求遇到错误，请稍后重试");
                            loading.stopSpinning();
                            loading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        ToastMaker.showLongToast("发送请求失败，请检查网络连接");
                        loading.stopSpinning();
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fills the order details first, then stops the spinner and picks which section to reveal from
     * orderState.
     */
    protected void initializePage() {
        setOrderInfo();
        setOrderData();
        loading.stopSpinning();
        loading.setVisibility(View.GONE);
        if (JStringKit.equals(orderState, "3") || JStringKit.equals(orderState, "4")) {
            payment_contianer.setVisibility(View.VISIBLE);
        } else if (JStringKit.equals(orderState, "2") && isConfirm == 2) {
            pay_type_info.setVisibility(View.GONE);
            order_pay_type.setVisibility(View.GONE);
            order_money_contianer.setVisibility(View.GONE);
            pay_message.setVisibility(View.GONE);
            shouqianwen.setVisibility(View.VISIBLE);
            payment_contianer.setVisibility(View.VISIBLE);
        } else {
            empty_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the standard rows from json_standard and, for plan type 1, the traveler rows from
     * json_traveler. Both containers are emptied first, so the reload done by Next does not
     * duplicate rows.
     */
    public void setOrderInfo() {
        try {
            if (json_standard != null && json_standard.size() > 0) {
                // Cleared only when the new list is non-empty; an empty list hides
                // standard_contianer and leaves any old rows inside it.
                standard_item_contianer.removeAllViews();
                for (int i = 0; i < json_standard.size(); i++) {
                    // Each row shows "price * number", e.g. price 199 and number 2 give "199 * 2".
                    // The two insurance lines use the same form with t_safe or p_safe in place of
                    // the price.
                    RelativeLayout standard_item = (RelativeLayout)getLayoutInflater().inflate(R.layout.order_standard_item, null);
                    ((TextView)standard_item.findViewById(R.id.stand_title)).setText(((JSONObject)json_standard.get(i)).getString("name"));
                    ((TextView)standard_item.findViewById(R.id.price_and_quantity)).setText(((JSONObject)json_standard.get(i)).getString("price") + " * " + ((JSONObject)json_standard.get(i)).getString("number"));
                    // Insurance lines show only for plan type 1 with a positive amount; t_safe
                    // must parse as an integer, otherwise the exception ends the whole rebuild.
                    if (planType == 1 && Integer.valueOf(((JSONObject)json_standard.get(i)).getString("t_safe")) > 0) {
                        ((TextView)standard_item.findViewById(R.id.t_safe_quantity)).setText(((JSONObject)json_standard.get(i)).getString("t_safe") + " * " + ((JSONObject)json_standard.get(i)).getString("number"));
                        standard_item.findViewById(R.id.t_safe_quantity_title).setVisibility(View.VISIBLE);
                        standard_item.findViewById(R.id.t_safe_quantity).setVisibility(View.VISIBLE);
                    } else {
                        standard_item.findViewById(R.id.t_safe_quantity_title).setVisibility(View.GONE);
                        standard_item.findViewById(R.id.t_safe_quantity).setVisibility(View.GONE);
                    }
                    if (planType == 1 && Integer.valueOf(((JSONObject)json_standard.get(i)).getString("p_safe")) > 0) {
                        ((TextView)standard_item.findViewById(R.id.safe_quantity)).setText(((JSONObject)json_standard.get(i)).getString("p_safe") + " * " + ((JSONObject)json_standard.get(i)).getString("number"));
                        standard_item.findViewById(R.id.safe_quantity_title).setVisibility(View.VISIBLE);
                        standard_item.findViewById(R.id.safe_quantity).setVisibility(View.VISIBLE);
                    } else {
                        standard_item.findViewById(R.id.safe_quantity_title).setVisibility(View.GONE);
                        standard_item.findViewById(R.id.safe_quantity).setVisibility(View.GONE);
                    }
                    standard_item_contianer.addView(standard_item);
                }
                standard_contianer.setVisibility(View.VISIBLE);
            } else {
                standard_contianer.setVisibility(View.GONE);
            }
            // Travelers are listed only for plan type 1; for other types the traveler section
            // keeps the visibility it has in the layout.
            if (planType == 1) {
                if (json_traveler != null && json_traveler.size() > 0) {
                    traveler_contianer.removeAllViews();
                    for (int i = 0; i < json_traveler.size(); i++) {
                        // Labels are numbered from 1, so the third traveler reads "游客3：", and the
                        // type code goes through CommonTools.getTravelerType after integer
                        // parsing.
                        RelativeLayout traveler_item = (RelativeLayout)getLayoutInflater().inflate(R.layout.order_traveler, null);
                        ((TextView)traveler_item.findViewById(R.id.traveler_mark_title)).setText("游客" + (i + 1) + "：");
                        ((TextView)traveler_item.findViewById(R.id.traveler_mark)).setText(CommonTools.getTravelerType(Integer.valueOf(((JSONObject)json_traveler.get(i)).getString("type"))));
                        ((TextView)traveler_item.findViewById(R.id.traveler_name)).setText(((JSONObject)json_traveler.get(i)).getString("name"));
                        // A blank phone number shows the fixed placeholder text instead of an
                        // empty field.
                        if (JStringKit.isBlank(((JSONObject)json_traveler.get(i)).getString("phone"))) {
                            ((TextView)traveler_item.findViewById(R.id.traveler_phone)).setText("无");
                        } else {
                            ((TextView)traveler_item.findViewById(R.id.traveler_phone)).setText(((JSONObject)json_traveler.get(i)).getString("phone"));
                        }
                        if (JStringKit.notBlank(((JSONObject)json_traveler.get(i)).getString("code"))) {
                            ((TextView)traveler_item.findViewById(R.id.traveler_card)).setText(((JSONObject)json_traveler.get(i)).getString("code"));
                            // Code types "1" to "6" each set their own document label; any other
                            // value keeps the layout's default title but still shows the number.
                            switch (((JSONObject)json_traveler.get(i)).getString("code_type")) {
                                case "1":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("身份证：");
                                    break;
                                case "2":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("港澳通行证：");
                                    break;
                                case "3":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("护照：");
                                    break;
                                case "4":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("台胞证：");
                                    break;
                                case "5":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("回乡证：");
                                    break;
                                case "6":
                                    ((TextView)traveler_item.findViewById(R.id.traveler_card_title)).setText("其他：");
                                    break;
                            }
                            traveler_item.findViewById(R.id.traveler_card_title).setVisibility(View.VISIBLE);
                            traveler_item.findViewById(R.id.traveler_card).setVisibility(View.VISIBLE);
                        } else {
                            traveler_item.findViewById(R.id.traveler_card_title).setVisibility(View.GONE);
                            traveler_item.findViewById(R.id.traveler_card).setVisibility(View.GONE);
                        }
                        // The divider is hidden only on the last row, so no line trails the list.
                        if ((i + 1) == json_traveler.size()) {
                            traveler_item.findViewById(R.id.traveler_line).setVisibility(View.GONE);
                        }
                        traveler_contianer.addView(traveler_item);
                    }
                    traveler.setVisibility(View.VISIBLE);
                } else {
                    traveler.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the scalar order fields into their views. Because orderMoney may carry the savings
     * suffix, both the price and the total line show it.
     */
    public void setOrderData() {
        ((TextView)findViewById(R.id.order_no)).setText(orderNo);
        ((TextView)findViewById(R.id.order_title)).setText(orderTitle);
        ((TextView)findViewById(R.id.order_price)).setText("￥" + orderMoney);
        ((TextView)findViewById(R.id.order_money)).setText("订单总额：￥" + orderMoney);
        ((TextView)findViewById(R.id.date_out)).setText(dateOut);
    }

    @Override
    public void onClick(View v) {
        // Next, the phone link and the back button are handled here; all other clicks are ignored.
        switch (v.getId()) {
            // Next does not pay directly. It sets payAfterLoad and reloads the order, and onSuccess
            // starts payment() only after a response with error "0", so the newly returned state
            // and signatures are used.
            case R.id.next:
                payAfterLoad = true;
                loadOrderInfo();

                break;
            case R.id.call_phone:
                // Opens a call to a fixed number; if startActivity throws, the exception is only
                // logged and the page stays as it is.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "02000000000"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Without a user token, the app stores index fragment 1 in the "mutual" preferences
            // and opens IndexActivity. With a token, it opens OrderListActivity unless the screen
            // was launched with source "order_info". In every case this activity then finishes
            // with the backward transition (-1).
            case R.id.bar_return:
                if (JStringKit.isBlank(userToken)) {
                    SharedPreferences setting = context.getSharedPreferences("mutual" , Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putInt("default_index_fragment", 1);
                    editor.apply();
                    Intent intent_to_index = new Intent(this, IndexActivity.class);
                    startActivity(intent_to_index);
                } else {
                    if (!JStringKit.equals(source, "order_info")) {
                        Intent intent_to_order_list = new Intent(this, OrderListActivity.class);
                        startActivity(intent_to_order_list);
                    }
                }
                finish();
                CommonTools.pageJumpEffect(this, -1);
                break;
        }
    }

    /**
     * Starts the payment method given by payType, using the fields from the latest successful
     * load. WeChat and UnionPay run on the calling thread, while Alipay runs on a new thread.
     */
    public void payment() {
        switch (payType) {
            case 1: //微信支付
                // The app id is registered again on each WeChat payment, before the install and
                // version checks.
                iwxapi.registerApp("YOUR_WECHAT_APP_ID");//app_id
                if (isWXAppInstalledAndSupported()) {
                    // An older WeChat API level than this constant gets an upgrade toast instead
                    // of a payment request.
                    if (iwxapi.getWXAppSupportAPI() >= 0x22000001) {
                        payWeiXin();
                    } else {
                        ToastMaker.showShortToast("微信版本过低，请升级或选用其他支付方式");
                    }
                } else {
                    ToastMaker.showShortToast("请先安装微信或选用其他支付方式");
                }
                break;
            case 2: //支付宝支付
                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. Its
                // raw result string goes to mHandler, which handles it on the main thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        new Aipay(orderNo, orderTitle, orderBody, orderMoney);
                        final PayTask alipay = new PayTask(PaymentActivity.this);

                        // Without a signature from the last load, no payment starts and no message
                        // reaches mHandler.
                        if (JStringKit.notBlank(alipay_sign)) {
                            //调用支付接口，获取支付结果
                            String result = alipay.pay(alipay_sign);
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        } else {
                            ToastMaker.showShortToast("没有获取到有效的签名信息");
                        }

                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
                break;
            case 3:
                // A positive error or an empty tn shows the server's message and stops. Otherwise
                // the UnionPay control starts with that tn, and its outcome comes back through
                // onActivityResult.
                if ((unionpay.getInteger("error") > 0) || (JStringKit.isEmpty(unionpay.getString("tn")))) {
                    ToastMaker.showShortToast(unionpay.getString("message"));
                    break;
                }
                UPPayAssistEx.startPay(this, null, null, unionpay.getString("tn"), "00");
                break;
        }
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * thread building the activity and handles the Alipay result there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the raw Alipay string, and its status is passed on
                    // unchanged as the "result_status" extra.
                    PayResult payResult = new PayResult((String)msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 结果为6001时留在当前页面，其余结果跳转到支付结果页
                    if (!TextUtils.equals(resultStatus, "6001")) {
                        Intent intent = new Intent(PaymentActivity.this, PayResultActivity.class);
                        intent.putExtra("result_status", resultStatus);
                        startActivity(intent);
                        CommonTools.pageJumpEffect(PaymentActivity.this, 1);
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(PaymentActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    // 接收银联支付控件返回的支付结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // Assumes the returned intent has extras holding "pay_result"; the comparisons below
            // ignore letter case.
            String payResult = data.getExtras().getString("pay_result");
            if (payResult.equalsIgnoreCase("success")) {
                Intent intent = new Intent(PaymentActivity.this, PayResultActivity.class);
                intent.putExtra("result_status", "9000");
                startActivity(intent);
                CommonTools.pageJumpEffect(this, 1);

            } else if (payResult.equalsIgnoreCase("fail")) {
                Intent intent = new Intent(PaymentActivity.this, PayResultActivity.class);
                intent.putExtra("result_status", "0");
                startActivity(intent);
                CommonTools.pageJumpEffect(this, 1);
            }
        }
    }

    /**
     * Null until initParams runs; every WeChat call in this class goes through this one handle.
     */
    private IWXAPI iwxapi;

    /**
     * Payment needs both checks: WeChat installed and reporting API support. The stricter version
     * check follows in payment().
     */
    private boolean isWXAppInstalledAndSupported() {
        return iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI();
    }

    /**
     * Builds a WeChat PayReq from the "wxpay" object of the last load and hands it to WeChat with
     * sendReq. A positive server error shows the server message, and an empty object shows a
     * signature-error toast.
     */
    private void payWeiXin() {
        try {
            // A missing "error" key makes this unboxing throw, and the catch below shows the
            // exception message in a toast.
            int server_pay_state = server_pay_params.getInteger("error");
            if (server_pay_state > 0) {
                ToastMaker.showShortToast(server_pay_params.getString("message"));
            } else if (server_pay_params.size() > 0) {
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                req.partnerId = server_pay_params.getString("partnerid");
                req.prepayId = server_pay_params.getString("prepayid");
                req.nonceStr = server_pay_params.getString("noncestr");
                req.timeStamp = server_pay_params.getString("timestamp");
                req.packageValue = server_pay_params.getString("package");
                req.sign = server_pay_params.getString("sign");
                iwxapi.sendReq(req);//跳转至微信
            } else {
                ToastMaker.showShortToast("签名信息有误");
            }
        } catch (Exception e) {
            Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Anything that is neither the Alipay nor the UnionPay button maps to 1, so the WeChat button
     * and any unknown id both pick WeChat.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == pay_zhifubao.getId()) {
            payType = 2;
        } else if (checkedId == pay_yinlian.getId()) {
            payType = 3;
        } else {
            payType = 1;
        }
    }

    /**
     * The system back key only finishes with the backward transition; unlike bar_return, it does
     * not open the index or order list screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonTools.pageJumpEffect(this, -1);
    }
}
