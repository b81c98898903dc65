/*
 * Walks the screen flow through MainActivity by tapping views by their text or content
 * description. The flow runs from the start screen's mode and age check, through the per-area
 * capture screens, to the review cards and example report. It also covers how state survives
 * recreation and a rebuild from a saved Bundle, and what Back does on the start screen. The three
 * modes lead to 2, 4 or 5 areas, and the step counter, instructions and the enabled state of each
 * button are checked as the scan moves between them.
 */
package com.galrodor.bodyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
    @Test public void startScreenChecksTheAgeAndOpensTheFirstArea() {
        assertTrue(shows("Start a visual check"));
        assertTrue(shows("Hands only") && shows("Hands and feet") && shows("All areas"));
        // Empty, 0 and 121 are rejected with an error and leave the start screen in place; 120
        // here and 5 later are accepted, so both ends of 1 to 120 are valid.
        for (String age : new String[] {"", "0", "121"}) {
            start("Hands only", age);
            assertEquals("Enter an age from 1 to 120.", ((EditText) view("Age in years")).getError());
            assertTrue(shows("Start a visual check"));
        }
        start("Hands only", "120");
        assertTrue(shows("Photo 1 of 2") && shows("Left hand"));
        tap("Back");
        start("All areas", "40");
        assertTrue(shows("Photo 1 of 5") && shows("Eyes"));
        assertTrue(shows("Use natural light and frame just the eye area. Avoid flash close to your eyes."));
    }

    @Test public void captureScreensStepThroughTheAreas() {
        start("Hands and feet", "30");
        assertTrue(shows("Show the fingernails on your left hand. Hold it steady in even light."));
        // Next stays disabled until the current area has a photo; the example photo counts as one.
        assertFalse(view("Next: right hand").isEnabled());
        tap("Use an example photo");
        assertTrue(shows("Example photo selected"));
        tap("Next: right hand");
        assertTrue(shows("Show the fingernails on your right hand. Hold it steady in even light."));
        tap("Skip this area");
        assertTrue(shows("Show the toenails on your left foot. Hold the camera steady in even light."));
        tap("Back");
        assertTrue(shows("Right hand"));
        tap("Back");
        // Returning to an area that has a photo relabels the skip button, since skipping it now
        // removes the photo.
        assertTrue(shows("Example photo selected") && shows("Skip and remove this photo"));
        tap("Back");
        assertTrue(shows("Start a visual check"));
        // Starting again in the same mode keeps the left hand's example photo, which is why Next
        // can be tapped at once.
        start("Hands and feet", "30");
        tap("Next: right hand");
        tap("Skip this area");
        tap("Skip this area");
        // On the last area Review photos stays disabled while that area has no photo. Skipping it
        // still reaches review, which counts only the kept left-hand photo: 1 of 4.
        assertFalse(view("Review photos").isEnabled());
        tap("Skip this area");
        assertTrue(shows("Review your photos") && shows("1 of 4 areas included."));
    }

    @Test public void reviewCardsEditAnAreaAndOfferTheExampleReport() {
        start("Hands only", "30");
        tap("Skip this area");
        tap("Skip this area");
        // With every area skipped, review explains the need for a photo and neither analysis nor
        // the example report is offered.
        assertTrue(shows("Add at least one photo to continue."));
        assertFalse(view("Analyze photos").isEnabled());
        assertFalse(shows("View example report"));
        // Review cards are found by content description; tapping a skipped card opens that area's
        // capture screen in edit mode.
        tap("Right hand. Skipped. Tap to add a photo.");
        assertTrue(shows("Show the fingernails on your right hand. Hold it steady in even light."));
        tap("Use an example photo");
        tap("Save and return");
        assertTrue(shows("1 of 2 areas included."));
        assertTrue(shows("Right hand. Example photo. Tap to change."));
        // Example photos alone do not enable analysis, but they do offer the canned example
        // report.
        assertFalse(view("Analyze photos").isEnabled());
        tap("View example report");
        assertTrue(shows("Combined report") && shows("Example report"));
        assertTrue(shows("The example shows fine ridges."));
        tap("Back to photos");
        assertTrue(shows("Review your photos"));
        tap("View example report");
        tap("Start a new scan");
        assertTrue(shows("Start a visual check"));
        // A new scan clears the age, so Start scan fails validation until an age is entered again,
        // and the first area shows the placeholder instead of the earlier photo.
        assertEquals("", ((EditText) view("Age in years")).getText().toString());
        tap("Start scan");
        assertEquals("Enter an age from 1 to 120.", ((EditText) view("Age in years")).getError());
        ((EditText) view("Age in years")).setText("5");
        tap("Start scan");
        assertTrue(shows("Photo 1 of 2") && shows("Your photo goes here"));
    }

    @Test public void rotationKeepsPhotosAndScreen() {
        start("Hands only", "30");
        tap("Use an example photo");
        // After recreation both the selected example photo and the current step are still shown.
        controller.recreate();
        assertTrue(shows("Example photo selected") && shows("Photo 1 of 2"));
    }

    @Test public void processDeathRestoresTheScanFromTheBundle() {
        start("Hands and feet", "64");
        tap("Use an example photo");
        tap("Next: right hand");
        tap("Use an example photo");
        tap("Next: left foot");
        tap("Skip this area");
        tap("Skip this area");
        // Opening the left-hand card from review leaves the activity on an edit screen for area 1
        // of 4 when the state is saved.
        tap("Left hand. Example photo. Tap to change.");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        ActivityController<MainActivity> restored =
                Robolectric.buildActivity(MainActivity.class).setup(state);
        View root = restored.get().getWindow().getDecorView();
        assertNotNull(find(root, "Photo 1 of 4"));
        // The rebuilt activity is back on that edit screen, but the area shows the placeholder
        // instead of the example photo.
        assertNotNull(find(root, "Your photo goes here"));
        find(root, "Save and return").performClick();
        assertNotNull(find(root, "Review your photos"));
        // Five Backs go from review through the four areas back to the start screen, where the
        // saved age 64 is restored.
        for (int i = 0; i < 5; i++) find(root, "Back").performClick();
        assertEquals("64", ((EditText) find(root, "Age in years")).getText().toString());

        // The original activity is still on the edit screen; Back returns it to review so the
        // example report can be opened.
        tap("Back");
        tap("View example report");
        controller.saveInstanceState(state = new Bundle());
        restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        root = restored.get().getWindow().getDecorView();
        assertNotNull(find(root, "Review your photos"));
        // The example report is not kept in the saved state; the rebuilt activity opens on review
        // instead.
        assertNull(find(root, "Combined report"));
    }

    @Test public void backOnTheStartScreenFinishes() {
        // On the start screen Back has no earlier screen to go to, so the activity finishes.
        controller.get().onBackPressed();
        assertTrue(activity().isFinishing());
    }
}
