/*
 * Applies the intent's options to a crop view and loads the given image, or first asks for one and
 * cancels if none comes back. The button saves the cut-out as a JPEG in the cache and returns its
 * file URI.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the cropper's activity (not served by a registry): without a source image it lets
 * the user pick one first; "Recortar" saves the crop as a JPEG in the cache and returns its URI.
 */
public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 200;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropImageView = new CropImageView(this);
        Object guidelines = intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES);
        if (guidelines != null) cropImageView.setGuidelines((CropImageView.Guidelines) guidelines);
        Object shape = intent.getSerializableExtra(CropImage.EXTRA_SHAPE);
        if (shape != null) cropImageView.setCropShape((CropImageView.CropShape) shape);
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) setTitle(title);

        Button crop = new Button(this);
        crop.setText("Recortar");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCrop();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(crop);
        setContentView(layout);

        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        if (source != null) {
            cropImageView.setImageUriAsync(source);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            cropImageView.setImageUriAsync(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void returnCrop() {
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) return;
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write ends with RESULT_CANCELED, not with the library's separate error
            // result code.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }
}
