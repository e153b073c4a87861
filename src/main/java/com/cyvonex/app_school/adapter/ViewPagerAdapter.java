/*
 * Pages through a fixed list of ready-made views, adding each one to the ViewPager when asked and
 * removing it when the pager destroys it; the view itself serves as the page key.
 */
package com.cyvonex.app_school.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ClassName:ViewPagerAdapter
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * A null list yields zero pages.
     */
    private ArrayList<View> views;

    public ViewPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    /**
     * Inserts the view at child index 0 and returns it as its own key, which lets isViewFromObject
     * compare by identity.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }
}
