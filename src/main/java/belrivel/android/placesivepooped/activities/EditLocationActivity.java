/*
 * Loads an existing ParseMarker by the objectId passed in the launching intent, shows its name,
 * date and rating, and on accept writes the edited values back to Parse. fillFields runs
 * asynchronously, so markerToEdit stays null until the query returns; accepting before then only
 * closes the progress dialog. The location is replaced by the current fix when the switch is on,
 * by the geocoded suggestion when one was picked, and is otherwise left unchanged. As when
 * creating a marker, an optional photo is captured, uploaded as a ParseFile and saved onto the
 * marker. The result data is the objectId when sharing was checked, or "none".
 */
package belrivel.android.placesivepooped.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import belrivel.android.placesivepooped.EditTextDatePicker;
import belrivel.android.placesivepooped.GlobalApplication;
import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.adapters.PlacesAutoCompleteAdapter;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 *         The EditLocationActivity is responsible for loading an existing
 *         marker, letting the user change its information and location, and
 *         saving it back to the database.
 * 
 */
public class EditLocationActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private EditText editLocationName;
	private EditText editLocationDate;
	private RatingBar editLocationRating;
	private CheckBox editLocationImageCheckbox;
	private Switch editCurrentLocationSwitch;
	private AutoCompleteTextView editLocationAutoComplete;

	/**
	 * Null until the query in fillFields succeeds; editLocation and saveFile both check it before
	 * writing.
	 */
	private ParseMarker markerToEdit;
	/**
	 * Filled by parseAddress after a suggestion is picked, and read only while the autocomplete
	 * field is disabled.
	 */
	private Address markerAddress;
	private ProgressDialog progressDialog;

	private boolean doShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_location);

		// initializes the toolbar
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		// initializes widgets
		editCurrentLocationSwitch = (Switch) findViewById(R.id.editCurrentLocationSwitch);
		editCurrentLocationSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					// disables the autocomplete text while the current
					// location is used
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						editLocationAutoComplete.setEnabled(!isChecked);
					}
				});
		
		editLocationAutoComplete = (AutoCompleteTextView) findViewById(R.id.editLocationAutoComplete);
		editLocationAutoComplete.setAdapter(new PlacesAutoCompleteAdapter(this,
				R.layout.autocomplete_list, R.id.autocomplete_list_item));
		editLocationAutoComplete.setOnItemClickListener(this);
		
		editLocationName = (EditText) findViewById(R.id.editLocationName);
		editLocationDate = (EditText) findViewById(R.id.editLocationDate);
		editLocationRating = (RatingBar) findViewById(R.id.editLocationRating);
		editLocationImageCheckbox = (CheckBox) findViewById(R.id.editLocationImageCheckbox);
		
		// Kept local because only its listener and the link check below use it.
		CheckBox editLocationFacebookCheckbox = (CheckBox) findViewById(R.id.editLocationFacebookCheckbox);
		editLocationFacebookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			// sets doShare to true or false depending on checkbox state
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				doShare = isChecked;
			}
		});

		Bundle extras = getIntent().getExtras();
		// Without extras nothing is loaded, so markerToEdit stays null and accepting only closes
		// the dialog.
		if (extras != null)
			fillFields(extras.getString("objectId"));

		if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()))
			editLocationFacebookCheckbox.setEnabled(false);

		// Starts unchecked so an edit keeps the stored location unless the user opts in.
		// setChecked fires the listener only when the state changes.
		editCurrentLocationSwitch.setChecked(false);

		new EditTextDatePicker(this, R.id.editLocationDate);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_location_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = false;
		switch (item.getItemId()) {
		case R.id.action_accept_edit_location:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Saving Location");
			progressDialog.setCancelable(false);
			progressDialog.show();
			editLocation();
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}

	// Queries the Parse Database for a given objectId, and fills in 
	// the current attributes 
	private void fillFields(String objectId) {
		// Matches on objectId, so at most one marker can match, and getFirstInBackground returns
		// it.
		ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
		query.whereEqualTo("objectId", objectId);
		query.getFirstInBackground(new GetCallback<ParseMarker>() {
			@Override
			public void done(ParseMarker object, ParseException e) {
				// When no object comes back, the fields keep their layout defaults and
				// markerToEdit stays null.
				if (object == null) {
					Toast.makeText(EditLocationActivity.this,
							"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				markerToEdit = object;
				editLocationName.setText(object.getName());
				editLocationDate.setText(object.getDate());
				// Only name, date and rating are shown; the stored location is not displayed.
				editLocationRating.setRating(object.getRating());
			}
		});

	}

	/**
	 * Copies the form into the loaded marker and saves it; each path closes the dialog shown by
	 * onOptionsItemSelected.
	 */
	private void editLocation() {
		if (markerToEdit != null) {
			markerToEdit.setName(editLocationName.getText().toString());
			markerToEdit.setDate(editLocationDate.getText().toString());
			markerToEdit.setRating(editLocationRating.getRating());

			if (editCurrentLocationSwitch.isChecked()) {
				Location tempLocation = GlobalApplication.getCurrentLocation();
				if (tempLocation != null)
					markerToEdit.setLocation(new ParseGeoPoint(tempLocation
							.getLatitude(), tempLocation.getLongitude()));
				else {
					Toast.makeText(this, "Cannot find current location",
							Toast.LENGTH_SHORT).show();
					closeProgressDialog();
					finish();
					return;
				}
			} else if (editCurrentLocationSwitch.isChecked()
					|| editLocationAutoComplete.isEnabled() == false) {
				// With the switch off, the condition reduces to the autocomplete field being
				// disabled, which only onItemClick does. If no suggestion was picked this block is
				// skipped and the marker keeps its old location. If a pick failed to geocode, the
				// activity finishes without saving.
				if (markerAddress != null) {
					markerToEdit.setLocation(new ParseGeoPoint(markerAddress
							.getLatitude(), markerAddress.getLongitude()));
				} else {
					Toast.makeText(this, "Cannot find location",
							Toast.LENGTH_SHORT).show();
					closeProgressDialog();
					finish();
					return;
				}
			}

			// After saving, the image checkbox decides whether the result waits for the camera
			// flow.
			markerToEdit.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e == null) {
						closeProgressDialog();
						if (editLocationImageCheckbox.isChecked()) {
							dispatchTakePictureIntent();
						} else {
							if (doShare) {
								Intent intent = new Intent();
								// The edited marker's objectId lets the caller share it.
								intent.setData(Uri.parse(markerToEdit.getObjectId()));
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								Intent intent = new Intent();
								intent.setData(Uri.parse("none"));
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}
					} else {
						closeProgressDialog();
						Toast.makeText(EditLocationActivity.this,
								"Error: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
			});

		} else {
			// Reached when the query has not returned or found nothing; the activity stays open.
			closeProgressDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		editLocationAutoComplete.setEnabled(false);
		// The selected suggestion is geocoded right away so markerAddress is ready before the user
		// accepts.
		parseAddress(editLocationAutoComplete.getText().toString());
	}

	// Forward geocoder that converts an address to a latitude/longitude
	// location
	public void parseAddress(String location) {
		Geocoder geocoder = new Geocoder(this);
		List<Address> addressList = null;
		Address address = null;
		try {
			addressList = geocoder.getFromLocationName(location, 1);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(this, "Error finding address", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			// getFromLocationName was asked for one result, so index 0 is the only candidate. An
			// empty list is reported, and markerAddress is left as it was.
			address = addressList.get(0);
		} catch (IndexOutOfBoundsException e) {
			Toast.makeText(this, "Error finding Address. Please Try Again",
					Toast.LENGTH_LONG).show();
		}
		if (address != null) {
			// Addresses without coordinates are ignored because editLocation needs both values to
			// build a ParseGeoPoint.
			if (address.hasLatitude() && address.hasLongitude())
				markerAddress = address;
		}
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				Toast.makeText(this, "Error: " + ex.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				// Request code 420 must match the one checked in onActivityResult. The file path
				// travels through GlobalApplication, not through the intent.
				startActivityForResult(takePictureIntent, 420);
			}
		}
	}

	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File
				.createTempFile(imageFileName, ".jpg", storageDir);
		// The capture result arrives in a later callback, so the path is stored in
		// GlobalApplication rather than in a local.
		GlobalApplication.setmCurrentPhotoPath(image.getAbsolutePath());
		return image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful captures for this request code are uploaded. A cancel leaves the marker
		// saved without a new image.
		if (requestCode == 420 && resultCode == Activity.RESULT_OK) {
			if (GlobalApplication.getmCurrentPhotoPath() != null) {
				saveFile(GlobalApplication.getmCurrentPhotoPath());
				// Cleared so the same file is not uploaded twice.
				GlobalApplication.setmCurrentPhotoPath(null);
			}
		} 
	}
	
	private void saveFile(String imagePath) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Saving Image");
		progressDialog.setCancelable(false);
		progressDialog.show();
		byte[] file = null;
		try {
			file =  FileUtils.readFileToByteArray(new File(imagePath));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (file != null) {
			// Every upload is named image.jpg. The ParseFile must finish saving before it can be
			// attached to the marker.
			final ParseFile parseFile = new ParseFile("image.jpg", file);
			parseFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// Closes the upload dialog before either branch, so the nested marker save
					// runs with no dialog showing.
					closeProgressDialog();
					if (e != null) {
						Toast.makeText(EditLocationActivity.this,
								"Error: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();
					} else if (markerToEdit != null) {
						markerToEdit.setImage(parseFile);
						markerToEdit.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								closeProgressDialog();
								if (e != null) {
									Toast.makeText(EditLocationActivity.this,
											"Error: " + e.getMessage(),
											Toast.LENGTH_LONG).show();
								} else if (doShare == true) {
									Intent intent = new Intent();
									intent.setData(Uri.parse(markerToEdit.getObjectId()));
									setResult(Activity.RESULT_OK, intent);
									finish();
								} else {
									Intent intent = new Intent();
									intent.setData(Uri.parse("none"));
									setResult(Activity.RESULT_OK, intent);
									finish();
								}

							}
						});
					}
				}
			});
		}
	}

	private void closeProgressDialog() {
		// Dismissing only while the dialog is showing lets the save paths call this more than
		// once. An IllegalArgumentException from dismiss on a detached window is ignored.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException IAE) {}

	}

}
