/*
 * Makes a blurred, downscaled copy of a bitmap and can apply one as a view's background. The async
 * path crops the bottom of the source image to the view's height on a background thread. It blurs
 * that strip with a RenderScript intrinsic at a quarter of the size. Then, on the main thread, it
 * sets the result as the view's background and runs the end callback.
 */
package com.telvelix.vvm.FpVoicemailSystem.Effects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.25f;
    private static final float BLUR_RADIUS = 1.5f;

	/**
	 * Scales to a quarter in each dimension before blurring, so a 400x200 image yields a 100x50
	 * result. When stretched back to the view, the 1.5-pixel radius spreads over about four times
	 * as many source pixels. Every RenderScript object is destroyed before returning.
	 */
	public static Bitmap blur(Context ctx, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // Copy of the scaled input that serves as the output target, giving an allocation of
        // matching size and format.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The allocations bind both bitmaps to RenderScript. copyTo then writes the blurred pixels
        // back into outputBitmap.
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        for(int i=0; i<1;i++) {
            theIntrinsic.forEach(tmpOut);
        }
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    @SuppressLint("NewApi")
	public static void blur(final Context context, final Bitmap image, final View targetView, final Runnable onEnd) {
        // The intrinsic blur needs API 17. Below that nothing happens, and onEnd is not run.
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                // Crops the bottom strip of the image matching targetView's height, or the whole
                // image if the view is taller. A view not laid out yet gives no blur.
                int height = Math.min(image.getHeight(), targetView.getHeight());
                if (height <= 0) {
                    return null;
                }
                Bitmap inputImageCroped = Bitmap.createBitmap(image, 0, image.getHeight() - height, image.getWidth() ,height);
                return blur(context, inputImageCroped);
            }

            @Override
            protected void onPostExecute(Bitmap blurImage) {
                super.onPostExecute(blurImage);
                // onEnd runs only after a blurred image has been set. A null result from a view
                // with no height skips it.
                if (blurImage == null) {
                    return;
                }
                 if (Build.VERSION.SDK_INT < 16){
                    targetView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), blurImage));
                }else{
                    targetView.setBackground(new BitmapDrawable(context.getResources(), blurImage));
                }

                if (onEnd != null) {
                    onEnd.run();
                }
            }
        };
        asyncTask.execute();
    }
}
