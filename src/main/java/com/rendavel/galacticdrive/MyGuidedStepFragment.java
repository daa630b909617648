/*
 * Shows a leanback guided step offering two actions, with ids 1 and 2, and finishes the hosting
 * activity when either one is clicked. onCreateActions appends both after the superclass has
 * filled the list, and onGuidedActionClicked matches on the same ids, so the ids in both methods
 * must stay in step.
 */
package com.rendavel.galacticdrive;

import android.os.Bundle;
import android.util.Log;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

public class MyGuidedStepFragment extends GuidedStepFragment {

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // The builder takes the activity as its context, so this runs only while the fragment is
        // attached.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title("Option 1")
                .description("This is the first option")
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(2)
                .title("Option 2")
                .description("This is the second option")
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        Log.d("GuidedStepFragment", "Action clicked: " + action.getTitle());

        // Handle the action click
        if (action.getId() == 1) {
            Log.d("GuidedStepFragment", "Option 1 selected");
            // Both options end the hosting activity; a click on any other action id is only logged
            // above.
            getActivity().finish();
        } else if (action.getId() == 2) {
            Log.d("GuidedStepFragment", "Option 2 selected");
            getActivity().finish();
        }
    }
}
