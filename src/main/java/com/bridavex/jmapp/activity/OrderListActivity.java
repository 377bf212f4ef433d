/*
 * Shows an order list filtered by order type and order state, with a title that opens a type
 * picker and a row of state tabs. The public fields orderType and orderStateType hold the filter.
 * They are changed by initParams, the tab clicks, the type dialog and onActivityResult, and each
 * of these then calls setFilterConditions. That method sets the title, then setOrderStateType
 * restyles the tabs, then setFragment puts a fresh OrderListFragment in the container. Type 4 is a
 * separate mode with its own title, no tabs and no type picker.
 */
package com.bridavex.jmapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.fragment.OrderListFragment;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.DisplayUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.lidroid.xutils.view.annotation.ViewInject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.bar_return)
    TextView bar_return;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_title_team)
    TextView bar_title_team;
    @ViewInject(R.id.order_list_all)
    TextView order_list_all;
    @ViewInject(R.id.order_list_no)
    TextView order_list_no;
    @ViewInject(R.id.order_list_success)
    TextView order_list_success;
    @ViewInject(R.id.order_list_cancel)
    TextView order_list_cancel;
    @ViewInject(R.id.order_state_contianer)
    LinearLayout order_state_contianer;

    private FragmentTransaction fragmentTransaction;
    Intent intent;
    /**
     * Values 0 to 3 index orderTypeList, and 4 selects the separate mode. Any other value from the
     * order_type extra makes setFilterConditions index past the end of orderTypeList.
     */
    public int orderType = 0;
    public int orderStateType = 0;
    /**
     * The same array fills the dialog in dialogShow, so the index of the tapped row becomes
     * orderType directly.
     */
    public String[] orderTypeList={"全部订单","酒店订单","门票订单","跟团游订单"};

    @Override
    protected int getLayoutId() {
        orderType=getIntent().getIntExtra("order_type",0);
        return R.layout.activity_order_list;
    }

    @Override
    protected void initParams() {
        // Only this place sets the tab row's visibility. The dialog can only pick 0 to 3, and the
        // title gets no listener in type 4, so the row never needs to change afterwards.
        if(orderType==4) {
            order_state_contianer.setVisibility(View.GONE);
        }else{
            order_state_contianer.setVisibility(View.VISIBLE);
        }
        initializePage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click goes through the same guard as a real tap, so it reloads only when
        // orderStateType is not already 0.
        if (savedInstanceState == null) {
            onClick(order_list_all);
        }
        if (JStringKit.isBlank(userToken)) {
            intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 602);
            CommonTools.pageJumpEffect(this, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The token is read again whatever the request code. If it is still blank, the user is
        // sent to IndexActivity with default_index_fragment set to 3 and this page closes, as the
        // return button does. After a login only the list is loaded again, with the new token.
        userToken = LocalApplication.getInstance().getUserToken();
        if (JStringKit.isBlank(userToken)) {
            SharedPreferences setting = context.getSharedPreferences("mutual", MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("default_index_fragment", 3);
            editor.apply();

            intent = new Intent(this, IndexActivity.class);
            startActivity(intent);
            CommonTools.pageJumpEffect(this, -1);
            finish();
        }else{
            setFilterConditions();
        }
    }


    protected void initializePage() {

        // Opens MobileActivity on the order page; this runs once, from initParams.
        intent = new Intent(this, MobileActivity.class);
        intent.putExtra("title", "订单列表");
        intent.putExtra("url", "/user/order");
        intent.putExtra("complete_url", false);
        startActivity(intent);

        bar_return.setOnClickListener(this);
        if(orderType!=4) {
            bar_title.setOnClickListener(this);
        }

        order_list_all.setOnClickListener(this);
        order_list_no.setOnClickListener(this);
        order_list_success.setOnClickListener(this);
        order_list_cancel.setOnClickListener(this);


        setFilterConditions();
    }

    /**
     * Every change of type or state comes through here, and it always ends in setFragment, so each
     * call builds a new list. Example: orderType 2 puts orderTypeList[2] on bar_title, shows
     * bar_title and hides bar_title_team.
     */
    protected void setFilterConditions() {
        if (orderType == 4) {
            bar_title_team.setText("出团通知");
            bar_title.setVisibility(View.GONE);
            bar_title_team.setVisibility(View.VISIBLE);
        } else {
            bar_title.setText(orderTypeList[orderType]);
            bar_title.setVisibility(View.VISIBLE);
            bar_title_team.setVisibility(View.GONE);
        }
        setOrderStateType();
    }

    /**
     * Each child of order_state_contianer must be a TextView, or the cast throws, and child i must
     * be the tab for state i. Example: orderStateType 1 gives child 1 the focus color and focused
     * line, and children 0, 2 and 3 the plain style.
     */
    protected void setOrderStateType() {

        for (int i = 0; i < order_state_contianer.getChildCount(); i++) {
            TextView item = (TextView) order_state_contianer.getChildAt(i);
            if (i == orderStateType) {
                item.setTextColor(getResources().getColor(R.color.colorCursor));
                item.setBackgroundResource(R.drawable.shape_bottom_line_focus);

            } else {
                item.setTextColor(getResources().getColor(R.color.colorTitleReturn));
                item.setBackgroundResource(R.drawable.shape_bottom_line);
            }
            // Padding is set after the background because a background drawable can bring its own
            // padding; this keeps 10dp above and below each tab.
            item.setPadding(0, DisplayUtil.dip2px(context, 10), 0, DisplayUtil.dip2px(context, 10));
        }
        setFragment();
    }

    @Override
    public void onClick(View v) {
        // Each tab case reloads only when a different tab was tapped, so tapping the current tab
        // does nothing.
        switch (v.getId()) {
            case R.id.bar_return:
                SharedPreferences setting = context.getSharedPreferences("mutual", MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("default_index_fragment", 3);
                editor.apply();

                Intent intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
                CommonTools.pageJumpEffect(this, -1);
                finish();
                break;
            case R.id.bar_title:
                dialogShow();
                break;
            case R.id.order_list_all:
                if (orderStateType != 0) {
                    orderStateType = 0;
                    setFilterConditions();
                }
                break;
            case R.id.order_list_no:
                if (orderStateType != 1) {
                    orderStateType = 1;
                    setFilterConditions();
                }
                break;
            case R.id.order_list_success:
                if (orderStateType != 2) {
                    orderStateType = 2;
                    setFilterConditions();
                }
                break;
            case R.id.order_list_cancel:
                if (orderStateType != 3) {
                    orderStateType = 3;
                    setFilterConditions();
                }
                break;

        }
    }

    /**
     * Each call replaces the container's fragment with a new OrderListFragment that gets no
     * arguments. commitAllowingStateLoss lets the commit run after the activity state is saved, as
     * from onActivityResult, at the cost of the change being lost on a restore.
     */
    public void setFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.order_fragment_contianer, OrderListFragment.instantiate(OrderListActivity.this, OrderListFragment.class.getName(), null));
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The tapped row sets orderType to its index, 0 to 3. orderStateType is kept, so the same tab
     * stays selected under the new type.
     */
    public void dialogShow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(orderTypeList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                orderType=which;
                setFilterConditions();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonTools.pageJumpEffect(this, -1);
    }

}
