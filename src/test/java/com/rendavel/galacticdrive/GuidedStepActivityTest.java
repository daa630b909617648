/*
 * Starts GuidedStepActivity twice, once for each option. Each run checks that both option titles
 * and descriptions are on screen, clicks the chosen option's row, and expects the activity to
 * finish and the log to record that choice under the GuidedStepFragment tag.
 */
package com.rendavel.galacticdrive;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GuidedStepActivityTest {

    @Test
    public void showsBothOptionsAndEitherChoiceClosesTheScreen() {
        for (String option : new String[] {"Option 1", "Option 2"}) {
            GuidedStepActivity activity = Robolectric.setupActivity(GuidedStepActivity.class);
            View root = activity.getWindow().getDecorView();
            for (String text : new String[] {"Option 1", "This is the first option", "Option 2", "This is the second option"}) {
                assertTrue(text, shown(root, text).isShown());
            }
            View row = shown(root, option);
            // The matched text view may not handle clicks itself, so the loop climbs to the
            // nearest clickable ancestor, which is the action's row.
            while (!row.isClickable()) {
                row = (View) row.getParent();
            }
            row.performClick();
            assertTrue(activity.isFinishing());
            // Only a matching log line proves which option's handler ran, since either choice
            // finishes the screen.
            assertTrue(ShadowLog.getLogsForTag("GuidedStepFragment").stream()
                    .anyMatch(log -> log.msg.equals(option + " selected")));
        }
    }

    private static TextView shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The first text match is returned, so a title must not also appear inside another shown
        // text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty());
        return (TextView) found.get(0);
    }
}
