/*
 * Tests the two ways of adding a photo. The camera path writes to the capture file served by
 * CameraPhotoProvider, and the gallery path uses the photo picker or falls back to the document
 * picker. Each test plays the external app's part: it takes the intent the activity started,
 * writes the image data itself and delivers the result. It then waits for the photo-decoder thread
 * before checking the preview bitmap, the enabled state of the navigation buttons and the error
 * texts. The image and file helpers supply solid-color JPEG or PNG bytes and file URIs, and
 * preview reads back the decoded bitmap of an area.
 */
package com.galrodor.bodyhealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();
    /**
     * The cache file behind the capture URI; the tests check it is gone once a camera result has
     * been handled, whether accepted or cancelled.
     */
    private final File cache = new File(application.getCacheDir(), "capture.jpg");

    /**
     * Fills the whole bitmap with one color, so any decoded pixel can be compared with it. JPEG is
     * lossy, which is why camera checks allow a tolerance of 8, while PNG checks compare exactly.
     */
    static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, 95, bytes);
        return bytes.toByteArray();
    }

    private Uri file(String name, byte[] data) throws Exception {
        File file = new File(application.getFilesDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
        return Uri.fromFile(file);
    }

    private Bitmap preview(String area) {
        // Finds the preview by its content description, such as "Left hand photo preview", and
        // unwraps the BitmapDrawable the decoder set.
        return ((BitmapDrawable) ((ImageView) view(area + " photo preview")).getDrawable()).getBitmap();
    }

    /**
     * Only capture.jpg exists under the camera authority. Reading it, typing it and querying it
     * all work, while any other name gives FileNotFoundException, a null type or a null cursor.
     * Insert, update and delete are refused even for the capture file.
     */
    @Test public void providerServesOnlyTheCaptureFile() throws Exception {
        Uri photo = Uri.parse("content://com.galrodor.bodyhealth.camera/capture.jpg");
        byte[] data = {1, 2, 3, 4, 5};
        try (OutputStream output = resolver.openOutputStream(photo, "w")) { output.write(data); }
        try (InputStream input = resolver.openInputStream(photo)) {
            assertArrayEquals(data, input.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("capture.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size column reports the 5 bytes just written, so it follows the file's current
            // length.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri other = Uri.parse("content://com.galrodor.bodyhealth.camera/other.jpg");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        assertNull(resolver.getType(other));
        assertNull(resolver.query(other, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(photo, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(photo, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(photo, null, null));
    }

    @Test public void takePhotoDecodesWhatTheCameraWrote() throws Exception {
        start("Hands only", "30");
        tap("Take photo");
        Intent intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(CameraPhotoProvider.PHOTO, output);
        // Masking with grants ignores any other flags and requires both read and write permission,
        // since the camera app must write the file.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, intent.getFlags() & grants);
        try (OutputStream camera = resolver.openOutputStream(output, "w")) {
            // The test acts as the camera by writing a 320x240 JPEG through the same URI handed
            // out in EXTRA_OUTPUT.
            camera.write(image(320, 240, Color.rgb(30, 120, 200), Bitmap.CompressFormat.JPEG));
        }
        // The result carries no data intent, so the photo must be read from the capture file
        // rather than from the result.
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, null);
        awaitThread("photo-decoder");
        Bitmap bitmap = preview("Left hand");
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        int pixel = bitmap.getPixel(160, 120);
        // The center pixel (160, 120) must stay within 8 of the written blue and red after JPEG
        // compression.
        assertTrue(Math.abs(Color.blue(pixel) - 200) < 8 && Math.abs(Color.red(pixel) - 30) < 8);
        assertTrue(view("Next: right hand").isEnabled());
        assertFalse(cache.exists());
    }

    @Test public void cancelledOrMissingCameraAddsNoPhoto() throws Exception {
        start("Hands only", "30");
        tap("Take photo");
        Intent intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // A photo is written before cancelling, to show that a cancelled result discards even a
        // file the camera already wrote.
        try (OutputStream camera = resolver.openOutputStream(CameraPhotoProvider.PHOTO, "w")) {
            camera.write(image(200, 200, Color.GRAY, Bitmap.CompressFormat.JPEG));
        }
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(shows("Your photo goes here"));
        assertFalse(view("Next: right hand").isEnabled());
        assertFalse(cache.exists());

        // From here Robolectric only starts activities that resolve, and no camera is registered,
        // so the capture launch fails. The screen shows a message instead, and both buttons stay
        // usable.
        shadowOf(application).checkActivities(true);
        tap("Take photo");
        assertTrue(shows("No camera app is available. Choose a photo from the gallery instead."));
        assertTrue(view("Take photo").isEnabled() && view("Choose from gallery").isEnabled());
    }

    @Test public void galleryPhotoGoesToTheAreaThatLaunchedThePicker() throws Exception {
        start("Hands only", "30");
        // Skipping moves to the right hand, so the picker is launched from there and the result
        // must land on the right hand, not the left.
        tap("Skip this area");
        tap("Choose from gallery");
        Intent intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // The first choice is the system photo picker action, filtered to images.
        assertEquals("android.provider.action.PICK_IMAGES", intent.getAction());
        assertEquals("image/*", intent.getType());
        Uri png = file("nail.png", image(400, 300, Color.rgb(220, 200, 40), Bitmap.CompressFormat.PNG));
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(png));
        awaitThread("photo-decoder");
        // PNG keeps the color exactly, so the preview pixel must equal the source color.
        assertEquals(Color.rgb(220, 200, 40), preview("Right hand").getPixel(10, 10));
        // The right hand is the last area in hands-only mode, and once it has a photo the review
        // button is enabled.
        assertTrue(view("Review photos").isEnabled());
    }

    @Test public void galleryFallsBackToTheDocumentPickerAndReportsFailures() throws Exception {
        start("Hands only", "30");
        // With resolution checking on and only a document picker registered, the photo picker
        // action cannot resolve, so ACTION_OPEN_DOCUMENT is used.
        shadowOf(application).checkActivities(true);
        Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "Picker";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(documents, picker);
        tap("Choose from gallery");
        Intent intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());

        // A successful result without data reports the missing photo at once, without waiting for
        // a decoder thread.
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(shows("No photo was returned. Choose another image."));

        tap("Choose from gallery");
        intent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // A text file gets past the picker, but decoding fails on the decoder thread, so the error
        // appears and the placeholder stays.
        Uri text = file("notes.txt", "not an image".getBytes());
        shadowOf(activity()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(text));
        awaitThread("photo-decoder");
        assertTrue(shows("Could not open this image. Try a clear JPEG or PNG."));
        assertTrue(shows("Your photo goes here"));

        // With the document picker also gone, no picker resolves and the gallery button only shows
        // a message.
        shadowOf(application.getPackageManager()).removeResolveInfosForIntent(documents, "com.example.files");
        tap("Choose from gallery");
        assertTrue(shows("No image picker is available on this device."));
    }
}
