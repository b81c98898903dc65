/*
 * Runs a guided visual check: the user enters an age and picks a set of body areas, adds a photo
 * per area by camera, gallery or an example placeholder, reviews them, then runs an on-device
 * analysis and reads per-area findings. All progress lives in one mutable Scan object, which is
 * kept across configuration changes and partly saved to the instance-state bundle. Every screen is
 * rebuilt from scratch by render(), which dispatches on scan.screen. Photo decoding and analysis
 * run on worker threads that post back with runOnUiThread and redraw through scan.refresh, which
 * is set only while the activity is resumed.
 */
package com.galrodor.bodyhealth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int BACKGROUND = 0xfff4f8f6, TEXT = 0xff153b35;
    private static final int MUTED = 0xff496961, GREEN = 0xff126651;
    private static final int BORDER = 0xffd5e4dd, WHITE = 0xffffffff, TINT = 0xffe4f0ea;
    /**
     * Request codes and screen ids share one int space. START, REVIEW and REPORT never equal an
     * area index from 0 to 4, so scan.screen can hold either a capture area or one of these
     * screens. START (-1) also marks "no pending area" in pendingArea.
     */
    private static final int CAMERA = 10, GALLERY = 11, PHOTO_PICKER = 12, START = -1, REVIEW = 5, REPORT = 6;
    private static final String[] AREAS = {"Eyes", "Left hand", "Right hand", "Left foot", "Right foot"};
    /**
     * Index-aligned with AREAS. These keys name the bitmaps passed to the analysis and are matched
     * against the "region" field of report items.
     */
    private static final String[] REGION_KEYS = {"eyes", "left_hand", "right_hand", "left_foot", "right_foot"};
    private static final String[] SCAN_CHOICES = {
            "Hands only", "Hands and feet", "All areas"};
    private static final String[] SCAN_DETAILS = {
            "Left and right fingernails",
            "Left and right fingernails and toenails",
            "Eyes, left and right fingernails and toenails"};
    /**
     * Each row lists AREAS indices in capture order for the SCAN_CHOICES entry at the same index,
     * and scan.mode selects the row. For example, mode 1 ("Hands and feet") gives {1, 2, 3, 4}:
     * left hand, right hand, left foot, right foot.
     */
    private static final int[][] SCAN_AREAS = {{1, 2}, {1, 2, 3, 4}, {0, 1, 2, 3, 4}};
    private static final String EYE_TIP =
            "Use natural light and frame just the eye area. Avoid flash close to your eyes.";
    /**
     * The %s is filled with "left" or "right" in renderCapture.
     */
    private static final String HAND_TIP =
            "Show the fingernails on your %s hand. Hold it steady in even light.";
    private static final String FOOT_TIP =
            "Show the toenails on your %s foot. Hold the camera steady in even light.";

    private Scan scan;
    private LinearLayout content;
    private EditText ageField;

    /**
     * A null bitmap marks an example photo chosen with "Use an example photo". A null Photo in
     * scan.photos means the area was skipped or not yet filled.
     */
    private static final class Photo {
        final Bitmap bitmap;
        Photo(Bitmap bitmap) { this.bitmap = bitmap; }
        boolean isExample() { return bitmap == null; }
    }

    /**
     * Holds the whole state of one pass. Worker threads write here rather than into the activity,
     * because this object outlives an activity recreated by onRetainNonConfigurationInstance.
     */
    private static final class Scan {
        final Photo[] photos = new Photo[AREAS.length];
        /**
         * screen is START, REVIEW, REPORT or an area index. pendingArea is the area waiting for a
         * picker or camera result, or START when nothing is waiting.
         */
        int mode, age, screen = START, pendingArea = START;
        /**
         * loading is set while a photo decodes and analyzing while the model runs. editing is set
         * when a capture screen was opened from review, so advancing returns straight to review.
         */
        boolean loading, editing, analyzing;
        JSONArray report;
        String error;
        /**
         * Points at the live activity's render() only between onResume and onPause, and is null
         * otherwise.
         */
        Runnable refresh;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Object retained = getLastNonConfigurationInstance();
        // A retained Scan exists only after a configuration change within the same process. After
        // the process is recreated it is null, and the bundle restores the fields below.
        scan = retained instanceof Scan ? (Scan) retained : new Scan();
        if (retained == null && saved != null) {
            scan.age = saved.getInt("age");
            scan.mode = saved.getInt("mode");
            scan.pendingArea = saved.getInt("pendingArea", START);
            scan.screen = saved.getInt("screen", START);
            scan.editing = saved.getBoolean("editing");
            // The report itself is not saved in the bundle, so a restored
            // report screen falls back to the review screen.
            if (scan.screen == REPORT) scan.screen = REVIEW;
        } else if (saved != null) {
            // A retained Scan still takes the age typed but not yet confirmed with Start.
            scan.age = saved.getInt("age");
        }
        // Removes a leftover camera file only when no result is awaited and no decode is running,
        // so a file the camera is writing or the decoder is reading is left alone.
        if (scan.pendingArea == START && !scan.loading) clearCameraCache();
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        scan.refresh = this::render;
        // Re-rendering picks up results that worker threads stored while the activity was paused.
        // START is skipped so the age field, whose typed text is not yet in scan.age, is not
        // rebuilt from the old value.
        if (scan.screen != START) render();
    }

    @Override protected void onPause() {
        // Clearing this stops worker callbacks from redrawing a paused or destroyed activity.
        // Their results stay in Scan and are drawn by onResume.
        scan.refresh = null;
        super.onPause();
    }

    @Override public Object onRetainNonConfigurationInstance() { return scan; }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // On the start screen this saves the age as typed, even before Start is pressed.
        // Non-numeric or empty text is saved as 0.
        state.putInt("age", currentAge());
        state.putInt("mode", scan.mode);
        state.putInt("pendingArea", scan.pendingArea);
        state.putInt("screen", scan.screen);
        state.putBoolean("editing", scan.editing);
    }

    private int dp(float value) {
        // Converts dp to pixels. For example, 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void render() {
        // Every call discards the old view tree. Nulling ageField makes currentAge fall back to
        // scan.age on screens that have no field.
        ageField = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);
        scroll.setFillViewport(true);
        LinearLayout center = new LinearLayout(this);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(center, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(22), dp(20), dp(24));
        // Caps the column width. A 400 dp phone uses 400 dp, while an 800 dp tablet uses a
        // centered 520 dp column.
        int width = Math.min(getResources().getConfiguration().screenWidthDp, 520);
        center.addView(content, new LinearLayout.LayoutParams(dp(width), ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        text("Body Health", 17, GREEN, true, 8);
        text("OFFLINE ANALYSIS · PHOTOS STAY ON THIS DEVICE", 11, MUTED, true, 24);
        if (scan.screen == START) renderStart();
        else if (scan.screen == REVIEW) renderReview();
        else if (scan.screen == REPORT) renderReport();
        else renderCapture(scan.screen);
    }

    private void renderStart() {
        text("Start a visual check", 30, TEXT, true, 10);
        text("Choose what to check. You can skip any photo.", 16, MUTED, false, 19);
        text("How old are you?", 15, TEXT, true, 8);
        ageField = new EditText(this);
        ageField.setSingleLine(true);
        ageField.setInputType(InputType.TYPE_CLASS_NUMBER);
        ageField.setHint("Enter age");
        ageField.setContentDescription("Age in years");
        ageField.setTextColor(TEXT);
        ageField.setHintTextColor(MUTED);
        ageField.setTextSize(17);
        ageField.setPadding(dp(14), 0, dp(14), 0);
        ageField.setBackground(surface(WHITE, BORDER));
        if (scan.age > 0) ageField.setText(String.valueOf(scan.age));
        add(ageField, dp(56), 20);
        text("What would you like to check?", 15, TEXT, true, 6);
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < SCAN_CHOICES.length; i++) {
            RadioButton option = new RadioButton(this);
            // Ids are 100 plus the choice index, and the listener below subtracts 100 to recover
            // scan.mode.
            option.setId(100 + i);
            option.setText(SCAN_CHOICES[i]);
            option.setContentDescription(SCAN_CHOICES[i] + ". " + SCAN_DETAILS[i]);
            option.setTextColor(TEXT);
            option.setTextSize(16);
            option.setMinHeight(dp(49));
            group.addView(option);
        }
        group.check(100 + scan.mode);
        group.setOnCheckedChangeListener((radioGroup, id) -> scan.mode = id - 100);
        add(group, ViewGroup.LayoutParams.WRAP_CONTENT, 14);
        action("Start scan", true, () -> {
            int enteredAge = currentAge();
            // currentAge returns 0 for empty, non-numeric or int-overflowing text, so all of those
            // fail this range check.
            if (enteredAge < 1 || enteredAge > 120) {
                ageField.setError("Enter an age from 1 to 120.");
                return;
            }
            scan.age = enteredAge;
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(ageField.getWindowToken(), 0);
            // Drops photos for areas outside the chosen mode. Switching from "All areas" to "Hands
            // only" discards the eye and foot photos but keeps the hand photos.
            for (int i = 0; i < AREAS.length; i++) if (positionOf(i) < 0) scan.photos[i] = null;
            scan.report = null;
            // Opens the first area of the mode, for example 1 (left hand) for "Hands only".
            goTo(selectedAreas()[0]);
        });
        text("For educational observations only. Photos cannot establish a diagnosis or overall health.",
                13, MUTED, false, 0);
    }

    private int currentAge() {
        if (ageField == null) return scan.age;
        try { return Integer.parseInt(ageField.getText().toString()); }
        catch (NumberFormatException ex) { return 0; }
    }

    private void renderCapture(int area) {
        action("Back", false, this::goBack);
        int position = positionOf(area);
        int[] activeAreas = selectedAreas();
        text("Photo " + (position + 1) + " of " + activeAreas.length, 13, GREEN, true, 8);
        text(AREAS[area], 30, TEXT, true, 10);
        // Odd indices (1 and 3) are left-side areas and even indices are right-side areas. The
        // eyes, at index 0, never use the side.
        String side = area % 2 == 1 ? "left" : "right";
        // Area 0 gets the eye tip, areas 1 and 2 the hand tip, and areas 3 and 4 the foot tip.
        String tip = area == 0 ? EYE_TIP
                : area < 3 ? String.format(Locale.ROOT, HAND_TIP, side)
                : String.format(Locale.ROOT, FOOT_TIP, side);
        text(tip, 15, MUTED, false, 16);
        Photo photo = scan.photos[area];
        if (photo == null || photo.isExample()) {
            TextView box = label(photo == null ? "Your photo goes here" : "Example photo selected",
                    15, GREEN, true);
            box.setGravity(Gravity.CENTER);
            box.setBackground(surface(TINT, BORDER));
            add(box, dp(122), 12);
        } else {
            ImageView image = photoView(photo.bitmap);
            image.setContentDescription(AREAS[area] + " photo preview");
            add(image, dp(200), 12);
        }
        // Disables the photo buttons while a decode runs or a result is awaited, so a second
        // request cannot overwrite pendingArea.
        boolean busy = scan.loading || scan.pendingArea != START;
        action("Take photo", false, () -> takePhoto(area)).setEnabled(!busy);
        action("Choose from gallery", false, () -> choosePhoto(area)).setEnabled(!busy);
        action("Use an example photo", false, () -> {
            scan.photos[area] = new Photo(null);
            scan.error = null;
            render();
        }).setEnabled(!busy);
        if (scan.error != null) text(scan.error, 14, 0xff9b2424, false, 8);
        if (scan.loading) text("Opening photo…", 14, MUTED, false, 8);
        // Shows "Save and return" when editing from review, "Review photos" at the last position,
        // and otherwise the next area's name. It stays disabled until the area has a photo or an
        // example.
        action(scan.editing ? "Save and return"
                        : position == activeAreas.length - 1 ? "Review photos"
                        : "Next: " + AREAS[activeAreas[position + 1]].toLowerCase(Locale.ROOT),
                true, this::advance).setEnabled(photo != null && !busy);
        // Skipping also deletes any photo already set for this area.
        action(photo == null ? "Skip this area" : "Skip and remove this photo", false,
                () -> { scan.photos[area] = null; advance(); }).setEnabled(!busy);
    }

    private void renderReview() {
        int[] activeAreas = selectedAreas();
        action("Back", false, this::goBack).setEnabled(!scan.analyzing);
        text("Review your photos", 30, TEXT, true, 10);
        text(photoCount() == 0 ? "Add at least one photo to continue."
                : photoCount() + " of " + activeAreas.length + " areas included.", 16, MUTED, false, 16);
        // Counts only real photos, while photoCount also counts examples. Analysis needs at least
        // one real photo, and the example report is offered only when some example exists
        // (photoCount > includedPhotos).
        int includedPhotos = 0;
        for (int area : activeAreas) {
            Photo photo = scan.photos[area];
            if (photo != null && !photo.isExample()) includedPhotos++;
            String status = photo == null ? "Skipped. Tap to add a photo."
                    : photo.isExample() ? "Example photo. Tap to change." : "Photo added. Tap to change.";
            // A null click while analyzing makes the cards inert. Otherwise editing is set so the
            // capture screen returns here.
            card(AREAS[area], status, photo, scan.analyzing ? null : () -> { scan.editing = true; goTo(area); });
        }
        if (scan.error != null) text(scan.error, 14, 0xff9b2424, false, 10);
        action(scan.analyzing ? "Analyzing on this device…" : "Analyze photos", true,
                this::startOnDeviceAnalysis).setEnabled(!scan.analyzing && includedPhotos > 0);
        if (photoCount() > includedPhotos && !scan.analyzing) {
            // A null report selects the example rendering in renderReport.
            action("View example report", false, () -> { scan.report = null; goTo(REPORT); });
        }
        text(scan.analyzing ? "Keep Body Health open. The first scan prepares the built-in model."
                : "The built-in model works offline. Example photos are excluded from live analysis.",
                13, MUTED, false, 0);
    }

    private void renderReport() {
        action("Back to photos", false, () -> goTo(REVIEW));
        text("Combined report", 30, TEXT, true, 10);
        // With no live report, only areas holding an example photo get a sample card.
        if (scan.report == null) {
            card("Example report", "Sample findings only. Your photos were not analyzed.", null, null);
            for (int area : selectedAreas()) {
                Photo photo = scan.photos[area];
                if (photo != null && photo.isExample()) {
                    String example = area == 0 ? "The example shows slight redness."
                            : area < 3 ? "The example shows fine ridges."
                            : "The example is blurry. Try another photo in bright, even light.";
                    card(AREAS[area], example, null, null);
                }
            }
        } else renderLocalFindings();
        card("Next steps", "Speak with a clinician about persistent or worsening changes. Photos cannot confirm overall health.", null, null);
        action("Start a new scan", true, () -> {
            // Clears photos, age and report but keeps the chosen mode for the next pass.
            for (int i = 0; i < scan.photos.length; i++) scan.photos[i] = null;
            scan.age = 0; scan.report = null; goTo(START);
        });
    }

    private void renderLocalFindings() {
        // Counts report items, which may differ from the number of selected areas.
        int included = scan.report.length();
        text("Age " + scan.age + " · "
                + (included == 1 ? "1 photo included" : included + " photos included"), 15, MUTED, false, 14);
        card("On-device AI observations",
                "Lighting, focus and nail polish can change what is visible. A photo alone cannot explain a change.",
                null, null);
        for (int area : selectedAreas()) {
            JSONObject item = resultFor(area);
            // Skipped areas, example photos and regions missing from the result all show "Not
            // analyzed".
            if (item == null) { card(AREAS[area], "Not analyzed", null, null); continue; }
            String quality = item.optString("quality");
            String note = item.optString("note");
            // For "usable" quality, the observation list replaces the note as bullet lines, with a
            // fallback sentence when the list is empty. For any other quality the note is shown as
            // is, which is "" when the key is absent.
            if ("usable".equals(quality)) {
                JSONArray observations = item.optJSONArray("observations");
                StringBuilder detail = new StringBuilder();
                if (observations != null) {
                    for (int j = 0; j < observations.length(); j++) {
                        if (detail.length() > 0) detail.append('\n');
                        detail.append("• ").append(observations.optString(j));
                    }
                }
                note = detail.length() > 0 ? detail.toString()
                        : "The model did not identify a clear visible change in this photo.";
            }
            card(AREAS[area], note, null, null);
        }
    }

    private JSONObject resultFor(int area) {
        // Linear search by region key, where the first matching item wins.
        for (int i = 0; i < scan.report.length(); i++) {
            JSONObject item = scan.report.optJSONObject(i);
            if (item != null && REGION_KEYS[area].equals(item.optString("region"))) return item;
        }
        return null;
    }

    private void startOnDeviceAnalysis() {
        if (scan.analyzing) return;
        // LinkedHashMap keeps the mode's capture order, and only real photos are added.
        Map<String, Bitmap> included = new LinkedHashMap<>();
        for (int area : selectedAreas()) {
            Photo photo = scan.photos[area];
            if (photo != null && !photo.isExample()) included.put(REGION_KEYS[area], photo.bitmap);
        }
        if (included.isEmpty()) return;
        analyzeLocally(included);
    }

    private void analyzeLocally(Map<String, Bitmap> images) {
        scan.analyzing = true; scan.error = null; scan.report = null;
        // The worker holds the application context, not the activity, which may be recreated while
        // the analysis runs.
        Context appContext = getApplicationContext();
        // Drawn before the thread starts, so the disabled button and the "Analyzing" text show at
        // once.
        render();
        new Thread(() -> {
            JSONArray result = null;
            String failure = null;
            try {
                result = LocalAnalysis.analyze(appContext, images);
            } catch (LocalAnalysis.Failure ex) {
                failure = ex.getMessage();
            }
            final JSONArray done = result;
            final String message = failure;
            runOnUiThread(() -> {
                scan.analyzing = false;
                scan.error = message;
                scan.report = done;
                // Success moves to the report. On failure the screen is unchanged and the message
                // is shown.
                if (done != null) scan.screen = REPORT;
                // When paused, refresh is null. The stored state is drawn later by onResume.
                if (scan.refresh != null) scan.refresh.run();
            });
        }, "local-photo-analysis").start();
    }

    private int[] selectedAreas() {
        return SCAN_AREAS[scan.mode];
    }

    private int positionOf(int area) {
        // Returns the index within the current mode's list, or -1 when the area is not in it.
        // Start uses -1 to drop photos outside the mode.
        int[] areas = selectedAreas();
        for (int i = 0; i < areas.length; i++) if (areas[i] == area) return i;
        return -1;
    }

    private int photoCount() {
        int count = 0;
        for (int area : selectedAreas()) if (scan.photos[area] != null) count++;
        return count;
    }

    /**
     * Every navigation clears the error, so a message shows only on the screen that set it.
     */
    private void goTo(int next) { scan.screen = next; scan.error = null; render(); }
    private void advance() {
        int position = positionOf(scan.screen);
        int[] activeAreas = selectedAreas();
        // For example, in "Hands and feet" the right hand (position 1) goes to area 3, the left
        // foot. The right foot (position 3) goes to REVIEW.
        int next = scan.editing || position == activeAreas.length - 1
                ? REVIEW : activeAreas[position + 1];
        scan.editing = false;
        goTo(next);
    }
    private void goBack() {
        // Back is ignored while a decode, analysis or picker result is pending, so those results
        // land on the screen that asked for them.
        if (scan.loading || scan.analyzing || scan.pendingArea != START) return;
        // Back from a capture opened through review, or from the report, returns to review.
        if (scan.editing || scan.screen == REPORT) { scan.editing = false; goTo(REVIEW); }
        else if (scan.screen == REVIEW) goTo(selectedAreas()[selectedAreas().length - 1]);
        else if (scan.screen > START) {
            int position = positionOf(scan.screen);
            int[] activeAreas = selectedAreas();
            // Back from the first capture area goes to START, and back on START itself closes the
            // activity.
            goTo(position == 0 ? START : activeAreas[position - 1]);
        } else finish();
    }

    @Override public void onBackPressed() {
        goBack();
    }

    private void takePhoto(int area) {
        // Removes any stale output so the camera writes into an empty file.
        clearCameraCache();
        Uri output = CameraPhotoProvider.PHOTO;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The ClipData carries the output URI so the read and write grant flags apply to the
        // camera app.
        intent.setClipData(ClipData.newRawUri("Camera output", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startPicker(intent, CAMERA, area,
                "No camera app is available. Choose a photo from the gallery instead.");
    }
    private void choosePhoto(int area) {
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the system photo picker is tried first. If it is missing, the
            // document picker below is used instead.
            Intent intent = new Intent("android.provider.action.PICK_IMAGES").setType("image/*");
            try {
                launchPicker(intent, PHOTO_PICKER, area);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Fall back to the document picker when the photo picker is unavailable.
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startPicker(intent, GALLERY, area, "No image picker is available on this device.");
    }

    private void launchPicker(Intent intent, int requestCode, int area) {
        // Recorded before launch so onActivityResult knows the target area. startPicker resets it
        // if the launch throws.
        scan.pendingArea = area;
        scan.error = null;
        startActivityForResult(intent, requestCode);
    }

    private void startPicker(Intent intent, int requestCode, int area, String message) {
        try {
            launchPicker(intent, requestCode, area);
        } catch (ActivityNotFoundException | SecurityException ex) {
            // Undoes the pendingArea set by launchPicker, so the buttons enable again and the
            // message shows.
            scan.pendingArea = START; scan.error = message; render();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CAMERA && request != GALLERY && request != PHOTO_PICKER) return;
        int area = scan.pendingArea;
        // Cleared before any early return, so a cancelled picker also re-enables the buttons.
        scan.pendingArea = START;
        if (request == CAMERA)
            revokeUriPermission(CameraPhotoProvider.PHOTO, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Cancelled results and area values outside 0..4 load nothing. A cancelled camera run
        // still has its partial file deleted.
        if (result != RESULT_OK || area < 0 || area >= AREAS.length) {
            if (request == CAMERA) clearCameraCache();
            render();
            return;
        }
        // The camera result is read from the fixed provider URI rather than the intent. Pickers
        // return the chosen URI in data.
        Uri source = request == CAMERA ? CameraPhotoProvider.PHOTO
                : data != null ? data.getData() : null;
        if (source == null) {
            scan.error = "No photo was returned. Choose another image.";
            render();
        } else {
            loadPhoto(source, area, request == CAMERA);
        }
    }

    private void loadPhoto(Uri source, int area, boolean deleteCameraCache) {
        scan.loading = true;
        // Rendering first disables the buttons and shows "Opening photo…" before decoding starts.
        render();
        Context appContext = getApplicationContext();
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(appContext.getContentResolver(), source),
                        (decoder, info, imageSource) -> {
                            // Scale down so the longest side is at most 1600 pixels.
                            int width = info.getSize().getWidth();
                            int height = info.getSize().getHeight();
                            // For example, 4000×3000 gives a scale of 0.4, so the bitmap is
                            // 1600×1200. An 800×600 image keeps a scale of 1 and is never
                            // enlarged.
                            float scale = Math.min(1f, 1600f / Math.max(width, height));
                            decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                                    Math.max(1, Math.round(height * scale)));
                            // Requests a software bitmap rather than a hardware one, whose pixels
                            // cannot be read directly.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        });
            } catch (IOException | RuntimeException ignored) {
                // A failed decode is reported to the user below.
            } finally {
                // The camera file is deleted whether decoding succeeds or fails.
                if (deleteCameraCache) CameraPhotoProvider.cacheFile(appContext).delete();
            }
            final Bitmap done = bitmap;
            runOnUiThread(() -> {
                scan.loading = false;
                // On success the area's photo is replaced. On failure the existing photo is kept
                // and an error is shown.
                if (done != null) scan.photos[area] = new Photo(done);
                else scan.error = "Could not open this image. Try a clear JPEG or PNG.";
                if (scan.refresh != null) scan.refresh.run();
            });
        }, "photo-decoder").start();
    }

    private void clearCameraCache() {
        File file = CameraPhotoProvider.cacheFile(this);
        if (file.exists()) file.delete();
    }

    private TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color); view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    private void text(String value, int size, int color, boolean bold, int below) {
        add(label(value, size, color, bold), ViewGroup.LayoutParams.WRAP_CONTENT, below);
    }
    private void add(View view, int height, int below) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.bottomMargin = dp(below); content.addView(view, params);
    }
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(14));
        // A stroke colour of 0 means no border, which the primary buttons use.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }
    private Button action(String value, boolean primary, Runnable click) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(15); button.setTextColor(primary ? WHITE : GREEN);
        button.setPadding(dp(12), dp(8), dp(12), dp(8)); button.setMinHeight(dp(48));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x33ffffff : 0x22126651),
                surface(primary ? GREEN : WHITE, primary ? 0 : BORDER), null));
        button.setOnClickListener(view -> click.run());
        // Alpha is applied on layout because callers call setEnabled after action returns.
        // Disabled buttons are dimmed to 46%.
        button.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                view.setAlpha(view.isEnabled() ? 1f : .46f));
        add(button, ViewGroup.LayoutParams.WRAP_CONTENT, 9); return button;
    }
    private ImageView photoView(Bitmap bitmap) {
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackground(surface(TINT, BORDER));
        image.setClipToOutline(true); return image;
    }
    /**
     * Shows a thumbnail only for real photos, and a chevron and ripple only when click is given. A
     * clickable row is read by accessibility as one node, using title and body.
     */
    private void card(String title, String body, Photo photo, Runnable click) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable base = surface(WHITE, BORDER); row.setBackground(base);
        if (photo != null && !photo.isExample()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(50), dp(50));
            params.rightMargin = dp(12); row.addView(photoView(photo.bitmap), params);
        }
        LinearLayout copy = new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL);
        copy.addView(label(title, 16, TEXT, true));
        TextView detail = label(body, 14, MUTED, false); detail.setPadding(0, dp(4), 0, 0);
        copy.addView(detail); row.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (click != null) {
            TextView chevron = label("›", 22, GREEN, true);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chevron, new ViewGroup.LayoutParams(dp(18), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setContentDescription(title + ". " + body);
            copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22126651), base, null));
            row.setFocusable(true); row.setOnClickListener(view -> click.run());
        }
        add(row, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
    }
}
