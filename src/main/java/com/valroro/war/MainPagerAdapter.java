/*
 * Pages a fixed list of views given by the caller, adding each page to the pager when asked and
 * removing it when dropped. For a page indicator it gives an icon per page, with a selected icon
 * for the page the pager reports as shown.
 */
package com.valroro.war;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private final List<View> pages;
    private final List<Integer> icons = new ArrayList<Integer>();
    private final List<Integer> selIcons = new ArrayList<Integer>();
    private int shown = 0;

    public MainPagerAdapter(Context context, List<View> pages) {
        this.pages = pages;
    }

    public void addIcon(int resId) {
        icons.add(resId);
    }

    public void addSelIcon(int resId) {
        selIcons.add(resId);
    }

    @Override
    public int getIconResId(int index) {
        // The selected icon is used only if one was added for that index; icons needs one entry
        // per page, or the lookup throws.
        return index == shown && index < selIcons.size() ? selIcons.get(index) : icons.get(index);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager reports its current page here, and getIconResId compares against it.
        shown = position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, since instantiateItem returns the view itself.
        return view == object;
    }
}
