package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for tess-two's TessBaseAPI, whose native engine only loads on Android: the same calls,
 * recognised by the tesseract program of this machine (Debian's tesseract-ocr) with the language
 * data under the given data path, as the real engine reads it.
 */
public class TessBaseAPI {

    private String dataPath;
    private String language;
    private Bitmap image;

    /** dataPath is the folder that holds tessdata/. */
    public boolean init(String dataPath, String language) {
        // A combined language like eng+spa is looked up here as one file and fails, while the real
        // init checks each part's file.
        File data = new File(dataPath, "tessdata/" + language + ".traineddata");
        if (!data.exists()) {
            throw new IllegalArgumentException("Data file not found at " + data);
        }
        this.dataPath = dataPath;
        this.language = language;
        return true;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getUTF8Text() {
        if (image == null) return null;
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getPath(), "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            return process.waitFor() == 0 ? text.toString(StandardCharsets.UTF_8.name()) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (png != null) png.delete();
        }
    }
}
