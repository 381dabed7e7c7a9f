/*
 * Reuses the plain fragment pager and adds tab titles, read from the person_center_tab_titles
 * string array at the page's index.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.view.CoopApplication;

import java.util.List;

/**
 * The profile pages (publish, sections, collections), with the tab titles TabLayout shows.
 */
public class PersonCenterFragmentAdapter extends MainFragmentAdapter {

    public PersonCenterFragmentAdapter(List<Fragment> fragments, FragmentManager fm) {
        super(fragments, fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array needs at least as many entries as there are fragments, or a high position
        // throws ArrayIndexOutOfBoundsException.
        return CoopApplication.getInstance().getResources()
                .getStringArray(R.array.person_center_tab_titles)[position];
    }
}
