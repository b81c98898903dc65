/*
 * Drives the on-device photo analysis two ways: through the screens, from picking gallery photos
 * to the combined report, and by calling LocalAnalysis.analyze on a single photo. The photo helper
 * builds striped bitmaps whose base color and stripe contrast choose each outcome. The outcomes
 * are the too-small, lighting, wrong-area and unclear verdicts, or a usable result with a color
 * observation. review and assertResult check one region's JSON result for its quality, note and
 * observations.
 */
package com.galrodor.bodyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Horizontal stripes of color and of color lightened by contrast on every channel. */
    static Bitmap photo(int size, int color, int contrast) {
        int[] pixels = new int[size * size];
        int light = Color.rgb(Color.red(color) + contrast, Color.green(color) + contrast,
                Color.blue(color) + contrast);
        // i / size is the row, so whole rows alternate: with size 200, pixel 250 is in row 1 and
        // takes the light color.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (i / size) % 2 == 0 ? color : light;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Saves as PNG, which is lossless, so the analysis sees the exact stripe colors. It then
     * answers the picker the gallery button launched with a file URI. The test waits for the
     * decoder thread so the preview and Next button are ready before the next tap.
     */
    private void pick(Bitmap bitmap, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        tap("Choose from gallery");
        Intent intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        awaitThread("photo-decoder");
    }

    /**
     * Two photos are included and both feet are skipped, so the report counts 2 photos and lists
     * each skipped foot as not analyzed.
     */
    @Test public void analyzePhotosShowsTheCombinedReport() throws Exception {
        start("Hands and feet", "52");
        pick(photo(200, Color.rgb(200, 180, 60), 40), "left.png");
        tap("Next: right hand");
        pick(photo(200, Color.rgb(100, 100, 100), 60), "right.png");
        tap("Next: left foot");
        tap("Skip this area");
        tap("Skip this area");
        tap("Analyze photos");
        // The progress text must be checked before waiting, because the analysis thread's posted
        // result replaces it.
        assertTrue(shows("Analyzing on this device…"));
        awaitThread("local-photo-analysis");
        assertTrue(shows("Combined report"));
        assertTrue(shows("Age 52 · 2 photos included"));
        assertTrue(shows("• Part of the visible area appears yellow toned."));
        // The neutral gray photo of the right hand yields this no-change sentence rather than a
        // bullet.
        assertTrue(shows("The model did not identify a clear visible change in this photo."));
        assertTrue(shows("Left foot") && shows("Right foot") && shows("Not analyzed"));
        tap("Start a new scan");
        assertTrue(shows("Start a visual check"));
    }

    /**
     * Calls the analyzer directly, without the screens; the region key must come back unchanged as
     * the single result's region.
     */
    private JSONObject review(String region, Bitmap bitmap) throws Exception {
        Map<String, Bitmap> photos = new LinkedHashMap<>();
        photos.put(region, bitmap);
        JSONArray results = LocalAnalysis.analyze(context, photos);
        assertEquals(1, results.length());
        assertEquals(region, results.getJSONObject(0).getString("region"));
        return results.getJSONObject(0);
    }

    private void assertResult(String quality, String note, String observation, JSONObject result) {
        // optString gives "" for a missing key, so an expected note of "" means the result carries
        // no note.
        assertEquals(quality, result.optString("quality"));
        assertEquals(note, result.optString("note"));
        JSONArray observations = result.optJSONArray("observations");
        // A null observation means the observations array must be empty; otherwise it must hold
        // exactly that one sentence.
        assertEquals(observation == null ? 0 : 1, observations.length());
        if (observation != null) assertEquals(observation, observations.optString(0));
    }

    @Test public void photosThatCannotBeReviewedAreUnclearOrWrongArea() throws Exception {
        // A 100-pixel photo is rejected as too small, while the 200-pixel photos in the other
        // cases are accepted.
        assertResult("unclear", "This photo is too small to review. Take a closer photo.", null,
                review("eyes", photo(100, Color.rgb(100, 100, 100), 60)));
        String lighting = "Lighting hides detail. Retake the photo in even light without glare.";
        // Near-black (2 plus 10) and near-white (246 plus 9) stripes both get the lighting note.
        assertResult("unclear", lighting, null, review("left_hand", photo(200, Color.rgb(2, 2, 2), 10)));
        assertResult("unclear", lighting, null, review("left_foot", photo(200, Color.rgb(246, 246, 246), 9)));
        // With contrast 0 the photo is a flat color and is judged the wrong area; contrast 24 is
        // judged unclear, while 40 and 60 pass as usable in the other tests.
        assertResult("wrong_area",
                "The model could not clearly see the requested area. Frame it close up and check the focus.",
                null, review("right_hand", photo(200, Color.rgb(120, 90, 80), 0)));
        assertResult("unclear", "The visible detail is unclear. Try a sharp photo in even light.", null,
                review("right_foot", photo(200, Color.rgb(120, 90, 80), 24)));
    }

    @Test public void labelsBecomeObservations() throws Exception {
        assertResult("usable", "", "Part of the visible area appears red.",
                review("eyes", photo(200, Color.rgb(200, 60, 60), 40)));
        assertResult("usable", "", "Part of the visible area appears yellow toned.",
                review("left_foot", photo(200, Color.rgb(200, 180, 60), 40)));
        assertResult("usable", "", null, review("eyes", photo(200, Color.rgb(100, 100, 100), 60)));
        // An empty photo map is not an empty result: analyze throws Failure with this user-facing
        // message.
        LocalAnalysis.Failure failure = assertThrows(LocalAnalysis.Failure.class,
                () -> LocalAnalysis.analyze(context, new LinkedHashMap<>()));
        assertEquals("The offline model could not review these photos. Try again with one photo.",
                failure.getMessage());
    }
}
