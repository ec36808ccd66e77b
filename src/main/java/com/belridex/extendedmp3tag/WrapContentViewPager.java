/*
 * A ViewPager whose height is set exactly to the height the CustomPagerAdapter reports for the
 * current page. Both constructors register a listener that calls requestLayout on each page
 * selection, so the pager is measured again, and onMeasure replaces the height spec whenever an
 * adapter is set.
 */
package com.belridex.extendedmp3tag;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class WrapContentViewPager extends ViewPager
{
    public WrapContentViewPager(Context context) {
        super(context);
        initPageChangeListener();
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPageChangeListener();
    }

    private void initPageChangeListener() {
        this.addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Assumes the adapter is a CustomPagerAdapter, since any other adapter type throws
        // ClassCastException here; with no adapter, the parent's height spec is used unchanged.
        CustomPagerAdapter adapter = (CustomPagerAdapter) getAdapter();
        if (adapter != null) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(adapter.getItemHeight(getCurrentItem()), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
