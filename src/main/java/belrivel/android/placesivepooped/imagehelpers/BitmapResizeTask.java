/*
 * Reads the image's dimensions in a first pass without decoding pixels. It then doubles the sample
 * size while halving the image once more would still cover the target, and decodes at that size in
 * a second pass. The bitmap is set on the view on the main thread, and the dialog is dismissed if
 * it is still showing.
 */
package belrivel.android.placesivepooped.imagehelpers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes image bytes scaled down to the size of the view (whole when its size is not known
 * yet), shows the bitmap in the view and closes the progress dialog.
 */
public class BitmapResizeTask extends AsyncTask<byte[], Void, Bitmap> {
    private final ImageView imageView;
    private final ProgressDialog progressDialog;
    private final int width;
    private final int height;

    public BitmapResizeTask(ImageView imageView, ProgressDialog progressDialog, int width, int height) {
        this.imageView = imageView;
        this.progressDialog = progressDialog;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(byte[]... data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data[0], 0, data[0].length, options);
        options.inSampleSize = 1;
        // e.g. 4000x3000 into 1000x700: a size of 2 gives 2000x1500, 4 gives 1000x750, and 8 would
        // give 500 wide, below 1000, so 4 is used. A zero or negative width or height skips the
        // loop and decodes at full size.
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // A cancelled task skips the costly full decode; a cancelled AsyncTask does not run
        // onPostExecute.
        return isCancelled() ? null : BitmapFactory.decodeByteArray(data[0], 0, data[0].length, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
