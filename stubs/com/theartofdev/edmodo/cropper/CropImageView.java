/*
 * Keeps the decoded bitmap and a crop window in bitmap pixels. Touches are mapped back through the
 * inverted image matrix, drawing maps the window forward, and getCroppedImage clamps the window to
 * the bitmap with at least one pixel per side.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the cropper's view (not served by a registry): shows an image with a crop window,
 * 10% in from each edge at first; dragging draws a new window. getCroppedImage cuts it out.
 */
public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF window = new RectF();
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private CropShape cropShape = CropShape.RECTANGLE;
    private float downX, downY;
    private boolean touching;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.WHITE);
        frame.setStrokeWidth(3);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    /**
     * Decodes on the calling thread, unlike the library, which loads in the background and reports
     * the outcome to a listener; here a failed load just leaves no image.
     */
    public void setImageUriAsync(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        setImageBitmap(bitmap);
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            window.set(w / 10, h / 10, w * 9 / 10, h * 9 / 10);
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        int left = Math.max(0, Math.round(window.left)), top = Math.max(0, Math.round(window.top));
        int right = Math.min(bitmap.getWidth(), Math.round(window.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(window.bottom));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float[] p = {event.getX(), event.getY()};
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(p);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = p[0];
            downY = p[1];
        } else if (Math.abs(p[0] - downX) > 4 && Math.abs(p[1] - downY) > 4) {
            window.set(Math.min(downX, p[0]), Math.min(downY, p[1]), Math.max(downX, p[0]), Math.max(downY, p[1]));
        }
        touching = event.getAction() != MotionEvent.ACTION_UP;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF r = new RectF();
        getImageMatrix().mapRect(r, window);
        if (cropShape == CropShape.OVAL) canvas.drawOval(r, frame); else canvas.drawRect(r, frame);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
                canvas.drawLine(x, r.top, x, r.bottom, frame);
                canvas.drawLine(r.left, y, r.right, y, frame);
            }
        }
    }
}
