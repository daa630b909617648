/*
 * Shows one leanback guided-step screen filling the activity's content view; the fragment is added
 * only on a fresh start, because after recreation Android restores it itself.
 */
package com.rendavel.galacticdrive;

import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

public class GuidedStepActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new MyGuidedStepFragment(), android.R.id.content);
        }
    }
}
