/*
 * Tracks which fragment the pager holds at each position on top of FragmentStatePagerAdapter.
 * instantiateItem records a fragment when the pager takes it and destroyItem clears the slot, so
 * getFragments reflects only live fragments. Subclasses supply getItem and getCount.
 */
package com.zenratra.keosklib.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The viewer's pager adapter: one fragment per double page, made by getItem and kept only while
 * the pager holds it. The fragments that exist can be read by position.
 */
public abstract class MagazinePagerAdapter extends FragmentStatePagerAdapter {

    /** the fragment at each pager position, null where the pager holds none */
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public MagazinePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * @return the fragments by pager position, null at positions without one
     */
    public ArrayList<Fragment> getFragments() {
        // Returns the live list, not a copy, so callers see later changes. Its size is one past
        // the highest position instantiated so far, not the page count.
        return mFragments;
    }

    /**
     * Gives the fragment of the position (the one that exists, else a new one from getItem).
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment that already exists or is restored where there is one, so the
        // list records the fragment the pager really uses.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Pads with nulls up to the position: a first call at position 3 on an empty list adds
        // four nulls, then index 3 is set.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Guards against a position that was never recorded. The slot is cleared, but the list
        // never shrinks.
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        super.destroyItem(container, position, object);
    }
}
