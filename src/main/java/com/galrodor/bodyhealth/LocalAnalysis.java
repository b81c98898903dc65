/*
 * Runs an on-device vision model over a set of labelled photos and builds a JSON report with one
 * entry per photo. analyze loads the native library, copies the two model files from the app
 * assets into no-backup storage on first use, opens one native engine, passes each photo through
 * analyzeImage and closes the engine afterwards. Each photo first passes local size and lighting
 * checks, then a grammar-limited yes/no question confirming the body area, then a grammar-limited
 * choice among fixed labels that is mapped to a sentence. Expected failures reach the caller as a
 * Failure carrying a user-facing message.
 */
package com.galrodor.bodyhealth;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalAnalysis {
    static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }

    /**
     * Longest side, in pixels, that a photo is scaled down to before its pixels go to the model.
     */
    private static final int MAX_EDGE = 512;
    /**
     * Exact byte lengths the copied model files must have; a file of any other length is copied
     * again from the assets.
     */
    private static final long MODEL_BYTES = 175054528L;
    private static final long PROJECTOR_BYTES = 103769856L;
    private static final String MODEL = "SmolVLM-256M-Instruct-Q8_0.gguf";
    private static final String PROJECTOR = "mmproj-SmolVLM-256M-Instruct-Q8_0.gguf";

    private static final String[] EYE_LABELS = {
            "unclear", "none", "redness", "yellow tone"
    };
    private static final String[] NAIL_LABELS = {
            "unclear", "none", "dark mark", "white patch",
            "yellow tone", "ridges", "uneven edge"
    };
    /**
     * Grammar passed to the native engine that limits the area check to yes or no in either case,
     * optionally after spaces.
     */
    private static final String YES_NO =
            "root ::= [ ]* (\"Yes\" | \"No\" | \"yes\" | \"no\")";

    /**
     * Synchronized so only one call at a time loads and drives a native engine. Map keys are
     * region names such as "eyes" or a name ending in "_hand", and results follow the map's
     * iteration order.
     */
    static synchronized JSONArray analyze(Context context, Map<String, Bitmap> photos)
            throws Failure {
        File modelDir = new File(context.getNoBackupFilesDir(), "smolvlm-v1");
        try {
            System.loadLibrary("bodyhealthvision");
        } catch (LinkageError e) {
            throw new Failure("Offline analysis needs a supported 64-bit Android device.");
        }
        try {
            if (!modelDir.exists() && !modelDir.mkdirs()) throw new IOException("Cannot create model folder");
            File model = prepareModel(context, modelDir, MODEL, MODEL_BYTES);
            File projector = prepareModel(context, modelDir, PROJECTOR, PROJECTOR_BYTES);
            long engine = openEngine(model.getPath(), projector.getPath(),
                    Runtime.getRuntime().availableProcessors());
            // A zero handle means the native side could not start. This Failure and the one after
            // the loop pass straight out, since only IOException, JSONException and
            // OutOfMemoryError are remapped below.
            if (engine == 0) throw new Failure(
                    "Could not start the offline model. Close other apps and try again.");
            try {
                JSONArray results = new JSONArray();
                // Becomes true once any photo gets a result other than unavailable; if every photo
                // is unavailable, or the map is empty, the whole call fails instead of returning
                // the report.
                boolean usable = false;
                for (Map.Entry<String, Bitmap> entry : photos.entrySet()) {
                    JSONObject result = analyzeImage(engine, entry.getKey(), entry.getValue());
                    usable |= !"unavailable".equals(result.optString("quality"));
                    results.put(result);
                }
                if (!usable) throw new Failure(
                        "The offline model could not review these photos. Try again with one photo.");
                return results;
            } finally {
                // Runs on success and on every exception thrown after the engine opened, so the
                // handle is released either way.
                closeEngine(engine);
            }
        } catch (IOException e) {
            throw new Failure(
                    "The offline model could not be prepared. Free about 300 MB of storage and try again.");
        } catch (JSONException e) {
            throw new Failure("Could not build the photo report. Try again.");
        } catch (OutOfMemoryError e) {
            throw new Failure("The phone ran out of memory. Close other apps and try fewer photos.");
        }
    }

    private static File prepareModel(Context context, File directory, String name, long bytes)
            throws IOException {
        File file = new File(directory, name);
        // A file already at the expected length is reused without copying, so the assets are
        // copied only on first use or after a failed copy.
        if (file.length() == bytes) return file;
        if (directory.getUsableSpace() < bytes) throw new IOException("Not enough space for offline model");
        // Copy into a temporary file first so a broken copy is never taken for a finished model.
        File partial = new File(directory, name + ".part");
        try (InputStream input = context.getAssets().open("model/" + name);
             FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[131072];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        } catch (Throwable e) {
            if (partial.exists()) partial.delete();
            throw e;
        }
        // Length is checked before the rename, so a short copy is deleted and never becomes the
        // final file; a failed rename also counts as incomplete.
        if (partial.length() != bytes || !partial.renameTo(file)) {
            if (partial.exists()) partial.delete();
            throw new IOException("Model copy incomplete");
        }
        return file;
    }

    private static JSONObject analyzeImage(long engine, String region, Bitmap photo)
            throws JSONException {
        // Photos whose shorter side is under 120 pixels are rejected before any scaling or model
        // call.
        if (Math.min(photo.getWidth(), photo.getHeight()) < 120) {
            return result(region, "unclear",
                    "This photo is too small to review. Take a closer photo.", null);
        }
        Bitmap scaled = fit(photo);
        try {
            int width = scaled.getWidth();
            int height = scaled.getHeight();
            int total = width * height;
            int[] pixels = new int[total];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
            // Packs pixels as consecutive R, G, B bytes with alpha dropped, the buffer layout
            // handed to reviewImage.
            byte[] rgb = new byte[total * 3];
            int dark = 0;
            int bright = 0;
            for (int index = 0; index < total; index++) {
                int color = pixels[index];
                int red = (color >>> 16) & 0xff;
                int green = (color >>> 8) & 0xff;
                int blue = color & 0xff;
                int output = index * 3;
                rgb[output] = (byte) red;
                rgb[output + 1] = (byte) green;
                rgb[output + 2] = (byte) blue;
                // Integer Rec. 709 luma.
                int luma = (red * 54 + green * 183 + blue * 19) >>> 8;
                if (luma < 25) dark++;
                if (luma > 245) bright++;
            }
            // Lighting fails when over 78% of pixels are near black or over 88% near white; for a
            // 512x384 image that means more than 153354 dark or more than 173015 bright pixels.
            if (dark > total * 0.78 || bright > total * 0.88) {
                return result(region, "unclear",
                        "Lighting hides detail. Retake the photo in even light without glare.", null);
            }
            boolean eye = "eyes".equals(region);
            // Regions other than "eyes" are treated as nails: a name ending in "_hand" means
            // fingernails and any other name toenails.
            String subject = eye ? "human eyes"
                    : region.endsWith("_hand") ? "human fingernails" : "human toenails";
            String check = reviewImage(engine, rgb, width, height,
                    "Is this a close-up photo that clearly shows " + subject + "? Answer yes or no.",
                    YES_NO);
            // A null reply from the native call means the model gave no answer, which is reported
            // as unavailable rather than as a wrong area.
            if (check == null) return unavailable(region);
            if (!"yes".equalsIgnoreCase(check.trim())) {
                return result(region, "wrong_area",
                        "The model could not clearly see the requested area. Frame it close up and check the focus.",
                        null);
            }
            String[] labels = eye ? EYE_LABELS : NAIL_LABELS;
            // The grammar limits this reply to exactly one of the listed labels.
            String answer = reviewImage(engine, rgb, width, height,
                    "Look at the " + subject + " only. Which description can you clearly see? Choose one: "
                            + String.join(", ", labels)
                            + ". Say none if no listed change is obvious. Say unclear if you cannot tell.",
                    grammar(labels));
            if (answer == null) return unavailable(region);
            answer = answer.trim().toLowerCase(Locale.ROOT);
            if ("unclear".equals(answer)) {
                return result(region, "unclear",
                        "The visible detail is unclear. Try a sharp photo in even light.", null);
            }
            // "none", and any label without a sentence in description, yields a usable result with
            // an empty observations list.
            return result(region, "usable", "", description(answer));
        } finally {
            // Only a bitmap newly created by fit is recycled; the caller's own bitmap is left
            // intact.
            if (scaled != photo) scaled.recycle();
        }
    }

    private static String grammar(String[] labels) {
        // For EYE_LABELS this builds root ::= [ ]* ("unclear" | "none" | "redness" | "yellow
        // tone").
        return "root ::= [ ]* (\"" + String.join("\" | \"", labels) + "\")";
    }

    private static String description(String label) {
        return switch (label) {
            case "redness" -> "Part of the visible area appears red.";
            case "yellow tone" -> "Part of the visible area appears yellow toned.";
            case "dark mark" -> "A dark mark may be visible on a nail.";
            case "white patch" -> "A pale patch may be visible on a nail.";
            case "ridges" -> "Ridges may be visible on a nail surface.";
            case "uneven edge" -> "A visible nail edge may be uneven.";
            default -> null;
        };
    }

    private static JSONObject unavailable(String region) throws JSONException {
        return result(region, "unavailable",
                "The offline model could not review this photo. Try again.", null);
    }

    /**
     * Every report entry carries the same four keys, and observations holds at most one sentence.
     */
    private static JSONObject result(String region, String quality, String note, String finding)
            throws JSONException {
        JSONArray observations = new JSONArray();
        if (finding != null) observations.put(finding);
        return new JSONObject()
                .put("region", region)
                .put("quality", quality)
                .put("note", note)
                .put("observations", observations);
    }

    private static Bitmap fit(Bitmap source) {
        int edge = Math.max(source.getWidth(), source.getHeight());
        if (edge <= MAX_EDGE) return source;
        // For example a 4000x3000 photo gets scale 0.128 and becomes 512x384; Math.max keeps a
        // very thin image at least one pixel wide or tall.
        float scale = MAX_EDGE / (float) edge;
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /**
     * analyze treats a returned 0 as a failed start and passes the device's processor count as the
     * thread count.
     */
    private static native long openEngine(String modelPath, String projectorPath, int threads);

    private static native String reviewImage(long engine, byte[] rgb, int width, int height,
                                             String question, String grammar);

    private static native void closeEngine(long engine);
}
