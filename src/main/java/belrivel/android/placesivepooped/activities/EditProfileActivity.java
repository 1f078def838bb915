/*
 * Lets the signed-in user edit only their own name and picture; opening it with any other id in
 * the "userId" extra ends it with a toast. The name field and current picture are filled from the
 * ParseUser. A picked image is read into memory, put on the user as a new file and previewed, but
 * nothing reaches the server until Save, which stores name and picture in one request and returns
 * RESULT_OK to the caller.
 */
package belrivel.android.placesivepooped.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import belrivel.android.placesivepooped.R;

/**
 * Edits the signed-in user's name and profile picture (chosen with the system's picker).
 */
public class EditProfileActivity extends ActionBarActivity {

    /**
     * Request code that onActivityResult matches to tell the picker's answer from other results.
     */
    private static final int PICK_PICTURE = 1;

    private ParseUser user;
    private EditText nameEditText;
    private ImageView profileImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        user = ParseUser.getCurrentUser();
        // Compares object ids, so a missing extra, which is null, also fails the check and closes
        // the screen.
        if (user == null || !user.getObjectId().equals(getIntent().getStringExtra("userId"))) {
            Toast.makeText(this, "You can only edit your own profile", Toast.LENGTH_SHORT).show();
            finish();
            // Returning stops the rest of setup, so no field or button is wired for a user who may
            // not edit this profile.
            return;
        }

        nameEditText = (EditText) findViewById(R.id.editProfileName);
        profileImageView = (ImageView) findViewById(R.id.editProfileImageView);
        nameEditText.setText(user.getString("name"));
        if (user.getParseFile("profilePicture") != null) {
            Picasso.with(this).load(user.getParseFile("profilePicture").getUrl()).into(profileImageView);
        }

        findViewById(R.id.editProfilePictureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image type lets any app that offers images answer;
                // the chosen content URI comes back in onActivityResult.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PICTURE);
            }
        });

        findViewById(R.id.editProfileSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.put("name", nameEditText.getText().toString());
                // Saves the name together with any picture put on the user earlier; on success the
                // caller sees RESULT_OK and can reload, and on failure the screen stays open with
                // the message so the user can try again.
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(EditProfileActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code or null data; both are ignored and the
        // previous picture stays.
        if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // Reads the whole image into memory; the same bytes feed both the upload file and
                // the preview.
                byte[] bytes = IOUtils.toByteArray(in);
                in.close();
                // saved with the user when the profile is saved
                user.put("profilePicture", new ParseFile("profile.jpg", bytes));
                // The preview is decoded at full size straight from the picked bytes, with no
                // scaling.
                profileImageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch (IOException e) {
                Toast.makeText(this, "Error reading the picture", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
