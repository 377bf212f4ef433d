/*
 * Arranges children in wrapped rows. onMeasure measures each child, then runs flow without placing
 * to find the width and height the rows reach, and onLayout runs the same flow with placing on, so
 * measured and placed rows match. A row wraps when the next child's margin box would pass the
 * limit, which is the width minus the right padding. Each row is as tall as its tallest child.
 */
package com.bridavex.jmapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when a child does not fit;
 * children's margins are honoured.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // With no width bound the limit is never reached, so all children stay on one row.
        int limit = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int[] size = flow(limit, false);
        setMeasuredDimension(resolveSize(size[0] + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // r - l is the width the parent finally gave, which can differ from the width requested in
        // onMeasure.
        flow(r - l - getPaddingRight(), true);
    }

    /**
     * Walks the visible children in rows that end before limit, laying them out when place is
     * set; returns the right-most and bottom-most edges reached.
     */
    private int[] flow(int limit, boolean place) {
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, maxRight = x;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > left-padding test keeps a child wider than the limit on its own row instead
            // of opening an empty one. Example: with limit 300, no padding and children 120 wide,
            // the third would end at 360, so it starts row two at x 0.
            if (x + w > limit && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (place) {
                int left = x + lp.leftMargin, top = y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
            maxRight = Math.max(maxRight, x);
        }
        // The bottom is the last row's top plus its height; onMeasure adds the right and bottom
        // padding.
        return new int[]{maxRight, y + rowHeight};
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Ensures every child carries MarginLayoutParams, which flow casts to.
        return p instanceof MarginLayoutParams;
    }
}
