package com.lorsalix.coopnovels.view.fragment;

import com.lorsalix.coopnovels.util2.AppUtils;

// Sets the fragment's ready flag when run.
class ReadyFlagAction extends AppUtils.Action {
   final FragmentMain fragment;

   ReadyFlagAction(FragmentMain fragment) {
      this.fragment = fragment;
   }

   /**
    * Only raises the flag; nothing in this action clears it.
    */
   @Override
   public void run() {
      fragment.ready = true;
   }
}
