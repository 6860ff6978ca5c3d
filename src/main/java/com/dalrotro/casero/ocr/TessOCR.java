package com.dalrotro.casero.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text recognition with Tesseract. The language data lives in tessdata/ under the app's files
 * directory, copied there from the app's assets on first use.
 */
public class TessOCR {

    private final TessBaseAPI api = new TessBaseAPI();

    public TessOCR(Context context, String language) {
        File dataFile = new File(context.getFilesDir(), "tessdata/" + language + ".traineddata");
        // Copied only when missing, so later starts reuse the file.
        if (!dataFile.exists()) {
            copyAsset(context, "tessdata/" + language + ".traineddata", dataFile);
        }
        // init takes the directory that contains tessdata/, not tessdata/ itself.
        api.init(context.getFilesDir().getAbsolutePath(), language);
    }

    private static void copyAsset(Context context, String asset, File target) {
        target.getParentFile().mkdirs();
        // The copy goes into a .part file and is renamed afterwards. A broken copy never leaves a
        // truncated file that exists() would accept.
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("TessOCR", "could not copy " + asset, e);
            return;
        }
        partial.renameTo(target);
    }

    /** The text recognised in the image, trimmed; "" when there is none. */
    public synchronized String getOCRResult(Bitmap bitmap) {
        api.setImage(bitmap);
        String text = api.getUTF8Text();
        return text == null ? "" : text.trim();
    }
}
