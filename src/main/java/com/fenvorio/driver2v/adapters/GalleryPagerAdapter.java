/*
 * Pages through image paths, building a fresh GalleryItemFragment for each page with its path, its
 * index and the current listener. Because getItemPosition returns POSITION_NONE, every page is
 * rebuilt after reloadData instead of being kept.
 */
package com.fenvorio.driver2v.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvorio.driver2v.fragments.GalleryItemFragment;

import java.util.ArrayList;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> arrInfo;
    private GalleryItemFragment.GalleryItemEventListener listener;

    /**
     * Only pages created after this call get the new listener; pages already built keep the old
     * one.
     */
    public void setListener(GalleryItemFragment.GalleryItemEventListener listener) {
        this.listener = listener;
    }

    public GalleryPagerAdapter(FragmentManager fm, ArrayList<String> arrInfo) {
        super(fm);
        this.arrInfo = arrInfo;
    }

    public void reloadData(ArrayList<String> arrInfo) {
        this.arrInfo = arrInfo;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        GalleryItemFragment f = new GalleryItemFragment();
        f.imgPath = arrInfo.get(position);
        f.position = position;
        f.setListener(listener);
        return f;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return arrInfo != null ? arrInfo.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone so notifyDataSetChanged recreates them all.
        return POSITION_NONE;
    }
}
