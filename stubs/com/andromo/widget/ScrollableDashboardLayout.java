/*
 * Stand-in for the app builder's dashboard tile container (com.andromo.widget.ScrollableDashboardLayout),
 * which no package registry serves. A small working ViewGroup: its children, the tiles, are laid out
 * as a grid of equal cells, and the grid scrolls vertically when it is taller than the view.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures each tile unconstrained, sizes cells to the largest tile, fits as many columns as the
 * width allows and widens cells to fill it. A vertical drag over 10 pixels is taken from the tiles
 * and scrolls, clamped between the top and the last row's bottom.
 */
public class ScrollableDashboardLayout extends ViewGroup {
    private int cellWidth;
    private int cellHeight;
    private int columns = 1;
    private float lastY;

    public ScrollableDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        cellWidth = 0;
        cellHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
        }
        columns = cellWidth > 0 && width > 0 ? Math.max(1, width / cellWidth) : 1;
        if (width > 0) {
            cellWidth = width / columns;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        int rows = (getChildCount() + columns - 1) / columns;
        setMeasuredDimension(resolveSize(cellWidth * columns, widthMeasureSpec),
                resolveSize(cellHeight * rows, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int x = (i % columns) * cellWidth;
            int y = (i / columns) * cellHeight;
            getChildAt(i).layout(x, y, x + cellWidth, y + cellHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int rows = (getChildCount() + columns - 1) / columns;
            int maxScroll = Math.max(0, rows * cellHeight - getHeight());
            int y = Math.round(getScrollY() + lastY - event.getY());
            scrollTo(0, Math.max(0, Math.min(maxScroll, y)));
        }
        lastY = event.getY();
        return true;
    }
}
