/*
 * Shows one marker's photo full screen. The marker objectId comes in the launching intent's
 * "markerToLoad" extra, and the marker is fetched from Parse. Its image file is then downloaded in
 * the background, and the bytes go to a BitmapResizeTask together with the image view, the
 * progress dialog and the view's measured size.
 */
package belrivel.android.placesivepooped.imagehelpers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.ParseMarker;

public class ImageViewActivity extends ActionBarActivity {
    private ImageView fullImageView;
    private ProgressDialog progressDialog;
    /**
     * Set only once the image bytes arrive. The cancel listener reads it, so cancelling earlier
     * leaves no task to stop.
     */
    private BitmapResizeTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        final Toolbar materialDesignToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(materialDesignToolbar);

        fullImageView = (ImageView) findViewById(R.id.fullImageView);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Image");
        // Cancelling the dialog cancels the resize task with interruption and closes the activity,
        // but only when a task exists.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (task != null) {
                    task.cancel(true);
                    finish();
                }
            }
        });

        // getExtras() is used directly, so this activity must be started with the "markerToLoad"
        // extra.
        String objectId = getIntent().getExtras().getString("markerToLoad");
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        query.whereEqualTo("objectId", objectId);
        // Two background calls are nested: first the marker lookup, then the file download. Both
        // callbacks run after onCreate has returned.
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                if (e == null) {
                    ParseFile parseFile = parseMarker.getImage();
                    parseFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, ParseException e) {
                            if (fullImageView != null && e == null && progressDialog != null) {
                                // Width and height are read when the download finishes, so they
                                // reflect whatever layout has happened by then.
                                task = new BitmapResizeTask(fullImageView, progressDialog, fullImageView.getMeasuredWidth(), fullImageView.getMeasuredHeight());
                                task.execute(bytes);
                            }
                            else if (e != null) {
                                Toast.makeText(ImageViewActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                else {
                    Toast.makeText(ImageViewActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }
}
