/*
 * Shows the customer service page. initParams hides the title bar's back button, sets the title
 * and wires the call button to onClick, which starts a direct phone call. onResume and onPause
 * report the page to analytics under the name Service.
 */
package com.bridavex.jmapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bridavex.jmapp.R;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 客服中心
 */
public class ServiceFragment extends BaseFragment implements View.OnClickListener
{
    @ViewInject(R.id.bar_return)
    TextView bar_return;

    @ViewInject(R.id.bar_title)
    TextView bar_title;

    @ViewInject(R.id.call_phone)
    TextView call_phone;

    private final String mPageName = "Service";
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        MobclickAgent.onPageStart(mPageName);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_service;
    }

    @Override
    protected void initParams()
    {
        bar_return.setVisibility( View.GONE );
        bar_title.setText("客服中心");
        call_phone.setOnClickListener( this );
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.call_phone:
                // ACTION_CALL dials at once instead of opening the dialer, and it needs the
                // CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02000000000"));
                try
                {
                    // Any exception from starting the call, such as a missing permission or no
                    // activity to handle it, is only printed, so the tap then does nothing
                    // visible.
                    getActivity().startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
