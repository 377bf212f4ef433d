package com.bridavex.jmapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;

/**
 * Base of the app's fragments: inflates getLayoutId(), injects the views, sets context to the
 * host activity and calls initParams().
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ViewUtils.inject(this, view);
        context = getActivity();
        initParams();
        return view;
    }

    protected abstract int getLayoutId();

    protected abstract void initParams();
}
