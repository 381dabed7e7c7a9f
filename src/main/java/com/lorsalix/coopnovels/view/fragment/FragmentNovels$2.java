package com.lorsalix.coopnovels.view.fragment;

import com.lorsalix.coopnovels.util2.AppUtils;

/**
 * Action that lets the fragment auto-load again.
 */
class FragmentNovels$2 extends AppUtils.Action {
    final FragmentNovels fragment;

    FragmentNovels$2(FragmentNovels fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run2() {
        this.fragment.canAutoLoad = true;
    }
}
