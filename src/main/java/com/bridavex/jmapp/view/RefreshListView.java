/*
 * A ListView that inflates one fixed header layout and adds it as a header row during
 * construction. All three constructors share initialize(), so the header exists before any adapter
 * can be set.
 */
package com.bridavex.jmapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.bridavex.jmapp.R;

public class RefreshListView extends ListView {
    View header;

    public RefreshListView(Context context) {
        super(context);
        initialize(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void initialize(Context context){
        // With a null parent, the root layout parameters declared in the header XML are not
        // applied.
        header = LayoutInflater.from(context).inflate(R.layout.header_listview,null);
        addHeaderView(header);
    }
}
