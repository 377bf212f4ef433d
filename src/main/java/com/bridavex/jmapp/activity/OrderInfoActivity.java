/*
 * Shows the details of one order, identified by the order_id extra, by fetching it from the server
 * and filling a fixed layout from the returned JSON. initParams either sends the user to login for
 * a result or starts loadOrerInfo; onActivityResult resumes the same load once a token exists. The
 * load callback records planType, is_owner and pay_state, which later choose section visibility
 * and labels and are passed on to payment. Cancelling goes through a confirmation dialog and a
 * second request, and the footer actions open payment or close the screen.
 */
package com.bridavex.jmapp.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.view.ProgressWheel;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class OrderInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared by every navigation path in this class: the start intent is read into it and it is
     * then reassigned for each screen launched.
     */
    Intent intent;

    /**
     * Read from the start intent in getLayoutId, then used in the detail, cancel and payment
     * requests.
     */
    String orderId;

    /**
     * Set from order_state as a string, so a missing field becomes the text "null" and matches
     * neither "3" nor "4".
     */
    public String pay_state;

    @ViewInject(R.id.bar_title)
    TextView bar_title;

    @ViewInject(R.id.bar_return)
    TextView bar_return;

    @ViewInject(R.id.order_title)
    TextView order_title;
    @ViewInject(R.id.order_no)
    TextView order_no;
    @ViewInject(R.id.single_date)
    TextView single_date;
    @ViewInject(R.id.single_type)
    TextView single_type;

    @ViewInject(R.id.date_out)
    TextView date_out;
    @ViewInject(R.id.muster_time)
    TextView muster_time;
    @ViewInject(R.id.pick_up_location_title)
    TextView pick_up_location_title;
    @ViewInject(R.id.pick_up_location)
    TextView pick_up_location;
    @ViewInject(R.id.tourist_guide_name)
    TextView tourist_guide_name;
    @ViewInject(R.id.contact_phone)
    TextView contact_phone;
    @ViewInject(R.id.look_over_stroke)
    Button look_over_stroke;
    @ViewInject(R.id.standard_contianer)
    LinearLayout standard_contianer;
    @ViewInject(R.id.traveler_contianer)
    LinearLayout traveler_contianer;

    /**
     * Product category from plan_type. It picks the section labels, whether insurance and traveler
     * rows show, and is sent to payment; it stays 0 until a load succeeds.
     */
    int planType;
    /**
     * When false, the standard, contact, traveler and payment sections stay hidden and only the
     * common order fields show.
     */
    public boolean is_owner;

    @ViewInject(R.id.remark)
    TextView remark;
    @ViewInject(R.id.contact_name)
    TextView contact_name;
    @ViewInject(R.id.contact_tel)
    TextView contact_tel;
    @ViewInject(R.id.id_card)
    TextView id_card;

    @ViewInject(R.id.standard_info_title)
    TextView standard_info_title;
    @ViewInject(R.id.contacts_title)
    TextView contacts_title;
    @ViewInject(R.id.date_out_tile)
    TextView date_out_tile;

    @ViewInject(R.id.cancel_order)
    TextView cancel_order;
    @ViewInject(R.id.to_pay)
    Button to_pay;

    @ViewInject(R.id.main_container)
    LinearLayout main_container;

    @ViewInject(R.id.standard)
    LinearLayout standard;
    @ViewInject(R.id.contact_contianer)
    LinearLayout contact_contianer;
    @ViewInject(R.id.traveler)
    LinearLayout traveler;
    @ViewInject(R.id.pay_info)
    LinearLayout pay_info;

    @ViewInject(R.id.group_info)
    RelativeLayout group_info;

    @ViewInject(R.id.order_money_contianer)
    LinearLayout order_money_contianer;

    @ViewInject(R.id.empty_data)
    TextView empty_data;
    @ViewInject(R.id.loading)
    ProgressWheel loading;

    public AlertDialog.Builder alertDialog;
    public ProgressDialog progressDialog;

    /**
     * Request code shared by toUserLogin and onActivityResult, so both must keep the same value,
     * 301.
     */
    int RESULT_MARK = 301;

    /**
     * Page name reported to Umeng analytics. onResume and onPause report the start and end of this
     * page under it, so the two calls stay paired.
     */
    private final String mPageName = "OrderInfo";
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(mPageName);
    }
    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(mPageName);
    }

    /**
     * Reads order_id here as a side effect of supplying the layout, so orderId is set before any
     * request that builds a URL from it.
     */
    @Override
    protected int getLayoutId() {
        intent = getIntent();
        orderId = intent.getStringExtra("order_id");
        return R.layout.activity_order_info;
    }

    /**
     * Wires the title bar and footer clicks, then either opens login or shows the spinner and
     * loads the order.
     */
    @Override
    protected void initParams() {

        bar_title.setText("订单详情");

        bar_return.setOnClickListener(this);
        to_pay.setOnClickListener(this);
        cancel_order.setOnClickListener(this);

        // With no token the detail request cannot be authorised, so login opens for a result and
        // the load waits for onActivityResult.
        if(JStringKit.isBlank(userToken)){
            //未登录，跳转登录
            toUserLogin();
        }
        else{
            loading.setText(getResources().getString(R.string.request_wait));
            loading.spin();
            loadOrerInfo();
        }

    }

    /**
     * Sends an authenticated GET for order/{orderId} and fills the screen in the callback. A
     * server error code, a parse failure or a network failure all end in a toast with the spinner
     * hidden.
     */
    protected void loadOrerInfo(){
        RequestParams params = new RequestParams();
        // The inherited userToken is sent as a Bearer token in the X-Authorization header.
        params.addHeader("X-Authorization","Bearer " + userToken);
        // Changes the cache expiry of the shared application client to 1000 before this request,
        // so it affects the client used by other screens as well.
        LocalApplication.getInstance().httpUtils.configCurrentHttpCacheExpiry(1000);
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL+"order/"+orderId, params, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                try{
                    // Everything from here is inside try, so a missing key or non-numeric field
                    // throws, shows the generic error toast and leaves main_container hidden.
                    JSONObject jsonResult = JSONObject.parseObject(responseInfo.result.toString());
                    // Success is the string "0" in error, compared as text, so a numeric 0 in the
                    // JSON also matches after getString.
                    if(TextUtils.equals(jsonResult.getString("error"), "0")){
                        final JSONObject resultData = jsonResult.getJSONObject("data");

                        // Integer.valueOf throws on a missing or non-numeric plan_type, which
                        // lands in the catch below.
                        planType = Integer.valueOf(resultData.getString("plan_type"));
                        is_owner = resultData.getBoolean("is_owner");
                        pay_state = String.valueOf(resultData.get("order_state"));

                        order_title.setText(resultData.getString("title"));
                        order_no.setText(resultData.getString("order_no"));
                        single_date.setText(resultData.getString("order_time"));
                        // order_source is turned into display text by CommonTools.getSingleType.
                        single_type.setText(CommonTools.getSingleType(Integer.valueOf(resultData.getString("order_source"))));

                        date_out.setText(resultData.getString("date_out"));

                        // Holds the station time plus a separator so the pick-up line can show
                        // both. With station_time "07:30" and station_place "East Gate" the line
                        // reads "07:30 | East Gate"; with a blank time it reads just "East Gate".
                        String temp_muster_time = "";
                        // Every extra lookup below assumes the extra object is present; without it
                        // getString is called on null and the catch handles it.
                        if(JStringKit.isBlank(resultData.getJSONObject("extra").getString("station_time"))){
                            muster_time.setText("暂无");
                        }
                        else{
                            temp_muster_time = resultData.getJSONObject("extra").getString("station_time")+" | ";
                            muster_time.setText(resultData.getJSONObject("extra").getString("station_time"));
                        }

                        // A blank station_place hides the whole pick-up row, so the placeholder
                        // text set here is never seen.
                        if(JStringKit.isBlank(resultData.getJSONObject("extra").getString("station_place"))){
                            pick_up_location.setText("暂无");
                            pick_up_location_title.setVisibility(View.GONE);
                            pick_up_location.setVisibility(View.GONE);
                        }
                        else{
                            pick_up_location.setText(temp_muster_time+resultData.getJSONObject("extra").getString("station_place"));
                            pick_up_location_title.setVisibility(View.VISIBLE);
                            pick_up_location.setVisibility(View.VISIBLE);
                        }

                        if(JStringKit.isBlank(resultData.getJSONObject("extra").getString("guide_name"))){
                            tourist_guide_name.setText("暂无");
                        }
                        else{
                            tourist_guide_name.setText(resultData.getJSONObject("extra").getString("guide_name"));
                        }

                        if(JStringKit.isBlank(resultData.getJSONObject("extra").getString("guide_phone"))){
                            contact_phone.setText("暂无");
                        }
                        else{
                            contact_phone.setText(resultData.getJSONObject("extra").getString("guide_phone"));
                        }

                        // These listeners are attached only after a successful load, so the
                        // buttons do nothing before then. The anonymous class captures resultData,
                        // which is why it is final.
                        findViewById(R.id.look_over_stroke).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                intent = new Intent(OrderInfoActivity.this, HtmlActivity.class);
                                intent.putExtra("bar_title", "查看行程");
                                intent.putExtra("data_type", "url");
                                // The plan field is passed as a URL for HtmlActivity to show, with
                                // data_type set to "url".
                                intent.putExtra("html_content", resultData.getString("plan"));
                                startActivity(intent);
                                CommonTools.pageJumpEffect(OrderInfoActivity.this,1);
                            }
                        });

                        // Mirrors the itinerary button, but opens the contract URL with its own
                        // title.
                        findViewById(R.id.look_over_contarct).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                intent = new Intent(OrderInfoActivity.this, HtmlActivity.class);
                                intent.putExtra("bar_title", "查看合同");
                                intent.putExtra("data_type", "url");
                                intent.putExtra("html_content", resultData.getString("contract"));
                                startActivity(intent);
                                CommonTools.pageJumpEffect(OrderInfoActivity.this,1);
                            }
                        });

                        // Only the owner sees the priced items, contact details, travelers and
                        // payment state.
                        if(is_owner){
                            JSONArray standard_json_arr = resultData.getJSONArray("standard");
                            // One row is added to standard_contianer per item, appended after
                            // whatever it already holds.
                            for(int i=0; i<standard_json_arr.size(); i++){
                                // Inflated with a null parent, so layout params in the row's root
                                // are not applied until addView.
                                RelativeLayout standard_item = (RelativeLayout) getLayoutInflater().inflate(R.layout.order_standard_item, null);
                                ((TextView)standard_item.findViewById(R.id.stand_title)).setText(((JSONObject)standard_json_arr.get(i)).getString("name"));
                                ((TextView)standard_item.findViewById(R.id.price_and_quantity)).setText(((JSONObject)standard_json_arr.get(i)).getString("price")+" * "+((JSONObject)standard_json_arr.get(i)).getString("number"));

                                // Travel insurance shows only for planType 1 and a positive
                                // t_safe. Other types never show it, whatever the value.
                                if(planType == 1 && Integer.valueOf(((JSONObject)standard_json_arr.get(i)).getString("t_safe"))>0){
                                    ((TextView)standard_item.findViewById(R.id.t_safe_quantity)).setText(((JSONObject)standard_json_arr.get(i)).getString("t_safe")+" * "+((JSONObject)standard_json_arr.get(i)).getString("number"));
                                    standard_item.findViewById(R.id.t_safe_quantity_title).setVisibility(View.VISIBLE);
                                    standard_item.findViewById(R.id.t_safe_quantity).setVisibility(View.VISIBLE);
                                }
                                else{
                                    standard_item.findViewById(R.id.t_safe_quantity_title).setVisibility(View.GONE);
                                    standard_item.findViewById(R.id.t_safe_quantity).setVisibility(View.GONE);
                                }

                                // Same rule as above for p_safe, with its own row.
                                if(planType == 1 && Integer.valueOf(((JSONObject)standard_json_arr.get(i)).getString("p_safe"))>0){
                                    ((TextView)standard_item.findViewById(R.id.safe_quantity)).setText(((JSONObject)standard_json_arr.get(i)).getString("p_safe")+" * "+((JSONObject)standard_json_arr.get(i)).getString("number"));
                                    standard_item.findViewById(R.id.safe_quantity_title).setVisibility(View.VISIBLE);
                                    standard_item.findViewById(R.id.safe_quantity).setVisibility(View.VISIBLE);
                                }
                                else{
                                    standard_item.findViewById(R.id.safe_quantity_title).setVisibility(View.GONE);
                                    standard_item.findViewById(R.id.safe_quantity).setVisibility(View.GONE);
                                }

                                standard_contianer.addView(standard_item);
                            }

                            // A blank remark shows a placeholder instead of an empty line.
                            if(JStringKit.isBlank(resultData.getString("remark"))){
                                remark.setText("无");
                            }
                            else{
                                remark.setText(resultData.getString("remark"));
                            }
                            // Assumes a contact object on every owner response; its code is shown
                            // in the id_card field.
                            contact_name.setText(resultData.getJSONObject("contact").getString("name"));
                            contact_tel.setText(resultData.getJSONObject("contact").getString("phone"));
                            id_card.setText(resultData.getJSONObject("contact").getString("code"));

                            // Picks section and date labels by product type: 2 uses room and
                            // check-in wording and 3 uses ticket and pick-up wording. Types 1, 4
                            // and any other value share the travel wording.
                            switch (planType){
                                case 1:
                                    standard_info_title.setText("产品标准");
                                    contacts_title.setText("联系人信息");
                                    date_out_tile.setText("出行日期：");
                                    break;
                                case 2:
                                    standard_info_title.setText("房型");
                                    contacts_title.setText("入住人信息");
                                    date_out_tile.setText("入住日期：");
                                    break;
                                case 3:
                                    standard_info_title.setText("票种");
                                    contacts_title.setText("取票人信息");
                                    date_out_tile.setText("游玩日期：");
                                    break;
                                case 4:
                                    standard_info_title.setText("产品标准");
                                    contacts_title.setText("联系人信息");
                                    date_out_tile.setText("出行日期：");
                                    break;
                                default:
                                    standard_info_title.setText("产品标准");
                                    contacts_title.setText("联系人信息");
                                    date_out_tile.setText("出行日期：");
                                    break;
                            }

                            //根据产品类型展示出行人
                            if(planType == 1 || planType == 4){
                                JSONArray traveler_json_arr = resultData.getJSONArray("traveler");
                                for(int i = 0; i<traveler_json_arr.size(); i++){
                                    // Each row is numbered from 1: the first traveler is labelled
                                    // 游客1.
                                    RelativeLayout traveler_item = (RelativeLayout) getLayoutInflater().inflate(R.layout.order_traveler, null);
                                    ((TextView)traveler_item.findViewById(R.id.traveler_mark_title)).setText("游客"+(i+1)+"：");
                                    ((TextView)traveler_item.findViewById(R.id.traveler_mark)).setText(CommonTools.getTravelerType(Integer.valueOf(((JSONObject)traveler_json_arr.get(i)).getString("type"))));
                                    ((TextView)traveler_item.findViewById(R.id.traveler_name)).setText(((JSONObject)traveler_json_arr.get(i)).getString("name"));

                                    // A blank phone shows the placeholder text rather than hiding
                                    // the row.
                                    if(JStringKit.isBlank(((JSONObject)traveler_json_arr.get(i)).getString("phone"))){
                                        ((TextView)traveler_item.findViewById(R.id.traveler_phone)).setText("无");
                                    }
                                    else{
                                        ((TextView)traveler_item.findViewById(R.id.traveler_phone)).setText(((JSONObject)traveler_json_arr.get(i)).getString("phone"));
                                    }

                                    // The document row shows only when a code is present; its
                                    // title comes from code_type.
                                    if(JStringKit.notBlank(((JSONObject)traveler_json_arr.get(i)).getString("code"))){
                                        ((TextView)traveler_item.findViewById(R.id.traveler_card)).setText(((JSONObject) traveler_json_arr.get(i)).getString("code"));
                                        // Codes "1" to "6" pick a document title. Any other
                                        // code_type keeps whatever title the row layout holds.
                                        switch (((JSONObject)traveler_json_arr.get(i)).getString("code_type")){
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
                                    }
                                    else{
                                        traveler_item.findViewById(R.id.traveler_card_title).setVisibility(View.GONE);
                                        traveler_item.findViewById(R.id.traveler_card).setVisibility(View.GONE);
                                    }

                                    // The last traveler's divider is hidden so no separator sits
                                    // below the list; with three travelers only index 2 loses it.
                                    if(i+1 == traveler_json_arr.size()){
                                        traveler_item.findViewById(R.id.traveler_line).setVisibility(View.GONE);
                                    }

                                    traveler_contianer.addView(traveler_item);
                                }
                                // The traveler section and group block are made visible only here;
                                // group_info is not hidden in the other branch.
                                traveler.setVisibility(View.VISIBLE);
                                group_info.setVisibility(View.VISIBLE);
                                look_over_stroke.setVisibility(View.VISIBLE);
                            }
                            else{
                                // Other product types hide the group fields and the itinerary
                                // button, since they have no muster point or guide.
                                findViewById(R.id.muster_time_title).setVisibility(View.GONE);
                                findViewById(R.id.muster_time).setVisibility(View.GONE);
                                findViewById(R.id.tourist_guide_name_title).setVisibility(View.GONE);
                                findViewById(R.id.tourist_guide_name).setVisibility(View.GONE);
                                findViewById(R.id.contact_phone_title).setVisibility(View.GONE);
                                findViewById(R.id.contact_phone).setVisibility(View.GONE);
                                look_over_stroke.setVisibility(View.GONE);
                                traveler.setVisibility(View.GONE);
                            }

                            // Savings are shown only when reduce_price is positive: total "980"
                            // with reduce "20" shows "980元 （节省20元）", and reduce "0" shows just
                            // "980元".
                            if(Integer.valueOf(resultData.getString("reduce_price")) > 0){
                                ((TextView)findViewById(R.id.pay_money)).setText(resultData.getString("total_price")+"元 （节省"+resultData.getString("reduce_price")+"元）");
                            }
                            else{
                                ((TextView)findViewById(R.id.pay_money)).setText(resultData.getString("total_price") + "元");
                            }
                            ((TextView)findViewById(R.id.pay_state)).setText(CommonTools.getPayState(Integer.valueOf(resultData.getString("order_state"))));

                            standard.setVisibility(View.VISIBLE);
                            contact_contianer.setVisibility(View.VISIBLE);
                            pay_info.setVisibility(View.VISIBLE);

                            // order_money_contianer shows only for pay_state "3" or "4". The
                            // comparison is on the string form of order_state.
                            if (JStringKit.equals(pay_state,"3") || JStringKit.equals(pay_state,"4")){
                                order_money_contianer.setVisibility(View.VISIBLE);
                            }
                            else{
                                order_money_contianer.setVisibility(View.GONE);
                            }
                        }
                        else{
                            standard.setVisibility(View.GONE);
                            contact_contianer.setVisibility(View.GONE);
                            traveler.setVisibility(View.GONE);
                            pay_info.setVisibility(View.GONE);
                            order_money_contianer.setVisibility(View.GONE);
                        }

                        // Revealed only after all parsing above succeeded; any earlier exception
                        // leaves it hidden with just the toast.
                        main_container.setVisibility(View.VISIBLE);
                    }
                    else{
                        // The server's own message is shown for a non-zero error code.
                        ToastMaker.showLongToast(jsonResult.getString("message"));
                        loading.stopSpinning();
                        loading.setVisibility(View.GONE);
                    }
                }
                catch (Exception e){
                    ToastMaker.showLongToast("遇到错误，请稍后重试");
                }
                finally {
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
     * Handles the cancel, pay and back controls registered in initParams.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_order:
                // Cancelling needs confirmation: the negative button only closes the dialog and
                // the positive one closes it and then sends the request.
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("系统提示");
                alertDialog.setMessage("你确认要取消该订单？");
                alertDialog.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                alertDialog.setPositiveButton("确认",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder();
                    }

                });
                alertDialog.create().show();
                break;
            case R.id.to_pay:
                // Payment gets the order id, a source tag and the product type; planType is still
                // 0 if the details never loaded.
                this.intent = new Intent(OrderInfoActivity.this, PaymentActivity.class);
                intent.putExtra("order_id",orderId);
                intent.putExtra("source","order_info");
                intent.putExtra("plan_type",planType);
                this.startActivity(intent);
                CommonTools.pageJumpEffect(this,1);
                break;
            case R.id.bar_return:
                // Closes the screen, then plays the back transition (direction -1).
                this.finish();
                CommonTools.pageJumpEffect(this,-1);
                break;
        }
    }

    /**
     * Shows a blocking progress dialog, then asks the server to cancel with an authenticated GET
     * on order/{orderId}/cancel.
     */
    public void cancelOrder(){
        // Uses the inherited context. The dialog is stored in a field so both callbacks can
        // dismiss it.
        progressDialog = ProgressDialog.show(context, "", "正在取消订单，请稍后...");

        RequestParams requestParams = new RequestParams();
        requestParams.addHeader("X-Authorization","Bearer "+userToken);

        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET, ConstantsUtil.SERVER_URL+"order/"+orderId+"/cancel", requestParams, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                // On success only the money block is hidden; the status label and other fields
                // keep the values from the last load.
                if(JStringKit.equals(JSONObject.parseObject(responseInfo.result.toString()).getString("error"), "0")){
                    order_money_contianer.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    ToastMaker.showShortToast("订单已成功取消");
                }
                else{
                    progressDialog.dismiss();
                    // The body is parsed a second time here to read the server's message for a
                    // non-zero error.
                    ToastMaker.showShortToast(JSONObject.parseObject(responseInfo.result.toString()).getString("message"));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastMaker.showShortToast("与服务器通讯失败，请稍后重试");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Only the login request code is handled, and resultCode is ignored: the decision rests on
     * whether a token now exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESULT_MARK){
            // Re-reads the token from the application, since login may have stored a new one while
            // this screen waited.
            userToken = LocalApplication.getInstance().getUserToken();
            // Still no token means the user backed out of login, so this screen closes instead of
            // loading without auth.
            if(JStringKit.isBlank(userToken)){
                finish();
            }
            else{
                // Same start as initParams: show the spinner, then load.
                loading.setText(getResources().getString(R.string.request_wait));
                loading.spin();
                loadOrerInfo();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back press finishes as usual; only the back transition is added.
        super.onBackPressed();
        CommonTools.pageJumpEffect(this,-1);
    }

    /**
     * Opens login for a result under RESULT_MARK, also passing it as the is_result extra, so
     * onActivityResult can load the order afterwards.
     */
    protected void toUserLogin(){
        intent = new Intent(context, LoginActivity.class);
        intent.putExtra("is_result",RESULT_MARK);
        startActivityForResult(intent, RESULT_MARK);
        CommonTools.pageJumpEffect(this,1);
    }
}
