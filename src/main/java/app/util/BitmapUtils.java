/*
 * Bitmap helpers for sampled decoding, JPEG encoding, and bordered or rounded rendering. Both
 * decoders first read the image bounds, pick a power-of-two sample size with
 * calculateInSampleSize, and then decode again at that size. The border helpers draw src onto a
 * fresh ARGB_8888 canvas and stroke a border over it. createRoundedDrawable also wraps the result
 * in a circular or corner-rounded drawable. The decoders log failures instead of throwing.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public abstract class BitmapUtils {
    /**
     * Doubles the sample size while both halved dimensions still reach the request. Example: a
     * 4000x3000 image asked for at 1000x750 halves to 2000x1500. The loop goes 1, 2, 4 and stops
     * when 375 falls under 750, giving 4 and a 1000x750 result. Images already within the request
     * keep 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * quality is passed straight to Bitmap.compress, which expects 0 to 100; the result is the
     * whole encoded JPEG.
     */
    public static byte[] compressToJpeg(Bitmap bitmap, int quality){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        return outputStream.toByteArray();
    }
    public static Bitmap decodeSampledBytes(byte[] inputData, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(inputData, 0, inputData.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // inMutable makes the returned bitmap editable, for example as a Canvas target.
            options.inMutable = true;
            return BitmapFactory.decodeByteArray(inputData, 0, inputData.length, options);
        } catch (Exception e) {
            AppLog.logException("BitmapHelper", "decodeSampledBitmapFromBytes", e);
            return null;
        }
    }

    public static Bitmap decodeSampledUri(Context context, Uri imageUri, int reqWidth,
                                                     int reqHeight) {
        Bitmap bitmap = null;
        // A null or blank Uri returns null without opening anything.
        if(imageUri != null && !AppUtils.isBlank(imageUri.toString())) {
            // Both streams are closed when the decode ends, whether or not it succeeds.
            try (InputStream input = context.getContentResolver().openInputStream(imageUri);
                 InputStream in = new BufferedInputStream(input)) {
                // The mark has no limit, so reset returns to the start however many bytes the
                // bounds pass has read, whatever available() reports.
                in.mark(Integer.MAX_VALUE);
                // Decode dimensions
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // The bounds pass consumed the stream; without reset, the second decode would
                // start mid-file and fail.
                in.reset();
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                // Landscape images are rotated by 90 degrees
                Matrix matrix = new Matrix();
                // If the second decode returns null, getWidth throws and the catch leaves bitmap
                // null. Square images also pass this test and are rotated.
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    matrix.setRotate(90);
                    // Rotating by 90 degrees swaps width and height; the filter flag smooths the
                    // resampled pixels.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                AppLog.logException("BitmapHelper", "decodeSampledBitmapFromUri", e);
            }
        }
        return bitmap;
    }
    /**
     * borderColor is a color resource id resolved through ContextCompat. Example: a 100x80 src
     * with borderWidth 10 yields a 120x100 bitmap, with src drawn at (10,10) and the stroke rect
     * inset by 10/2.3, about 4.35 pixels.
     */
    public static Bitmap createBorderedBitmap(Context context, Bitmap src, int cornerRadius, int borderWidth, int borderColor) {
        final int width = src.getWidth();
        final int height = src.getHeight();
        final Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(ContextCompat.getColor(context, borderColor));
        final Bitmap background = Bitmap.createBitmap(width+2*borderWidth, height+2*borderWidth, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(background);
        canvas.drawBitmap(src, borderWidth, borderWidth, null);
        RectF borderRect = new RectF(0+(float)(0+borderWidth/2.3),0+(float)(0+borderWidth/2.3),background.getWidth()-(float)(0+borderWidth/2.3),background.getHeight()-(float)(0+borderWidth/2.3));
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        return background;
    }
    public static RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap src,
                                                boolean setRound, int cornerRadius, int borderWidth, int borderColor) {
        final int width = src.getWidth();
        final int height = src.getHeight();
        final Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(background);
        canvas.drawBitmap(src, 0, 0, null);
        // A value of -1 in either borderWidth or borderColor skips the border, but the drawable is
        // still rounded below.
        if (borderWidth != -1 && borderColor != -1) {
            final Paint borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(borderColor);
            if(setRound){
                // Centre and radius use integer division of the canvas size. The radius is half
                // the width, less half the stroke, plus AppUtils.scaleForDensity(1, context).
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                        canvas.getWidth() / 2 - (borderWidth/2 -AppUtils.scaleForDensity(1, context)), borderPaint);
            }else {
                // Integer division sets the inset, so borderWidth 10 gives 3, not 3.33.
                RectF borderRect = new RectF(0+(float)(borderWidth/3),0+(float)(borderWidth/3),background.getWidth()-(float)(borderWidth/3),background.getHeight()-(float)(borderWidth/3));
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
        final RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(context.getResources(), background);
        // setCircular gives a circular shape; otherwise cornerRadius rounds the corners.
        if(setRound){
            roundedDrawable.setCircular(true);
        }else {
            roundedDrawable.setCornerRadius(cornerRadius);
        }
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }
}
