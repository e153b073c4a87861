/*
 * Feeds a ViewPager from a caller-supplied list of ready-made views, adding and removing those
 * same view objects as the pager asks.
 */
package com.cyvonex.app_school.picturebookrecord.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonex.app_school.picturebookrecord.view.PictureBookRecordView;
import com.cyvonex.config.Logger;

import java.util.List;

public class RecordPageAdapter extends PagerAdapter {
    private List<View> pages;

    public RecordPageAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        // Removes the view at position in the list, not the passed object; the two match only
        // while the list is unchanged.
        container.removeView(pages.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        Logger.debug("RecordPageAdapter", "instantiateItem   position: " + position);
        if (pages.get(position) instanceof PictureBookRecordView) {
            Logger.debug("RecordPageAdapter", "instantiateItem  width: " + pages.get(position).getWidth());
        }
        return pages.get(position);
    }

}
