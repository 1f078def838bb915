/*
 * Collects a name, date, rating and location from the form, builds a new ParseMarker, saves it to
 * Parse, and then either finishes or opens the camera to attach a photo. The location comes from
 * GlobalApplication's current location when the switch is on. Otherwise it comes from
 * markerAddress, which parseAddress fills when a suggestion is picked in the autocomplete field.
 * After a capture, onActivityResult reads the temp file path held in GlobalApplication, uploads
 * the bytes as a ParseFile and saves the marker again with the image. Every successful path
 * returns RESULT_OK with data set to the marker's objectId when sharing was checked, or to "none"
 * otherwise.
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

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import belrivel.android.placesivepooped.EditTextDatePicker;
import belrivel.android.placesivepooped.GlobalApplication;
import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.adapters.PlacesAutoCompleteAdapter;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 *         The BombsAwayActivity is responsible for taking the latitude/longitude
 *         of a user's current location or entered address and saving it,
 *         together with basic information, as a new marker.
 * 
 */
public class BombsAwayActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private EditText bombsAwayName;
	private EditText bombsAwayDate;
	private RatingBar bombsAwayRating;
	private CheckBox bombsAwayImageCheckBox;
	private CheckBox facebookCheckBox;
	private Switch currentLocationSwitch;
	private AutoCompleteTextView bombsAwayAutoComplete;

	/**
	 * Set by createLocation and reused by saveFile, so the photo is attached to the same marker
	 * object that was just saved.
	 */
	private ParseMarker newMarker;
	/**
	 * Holds the last geocoded suggestion that had both latitude and longitude. It stays null until
	 * one is picked, and a later failed lookup leaves the earlier value in place.
	 */
	private Address markerAddress;
	/**
	 * Replaced each time a save starts, and closeProgressDialog dismisses only the instance this
	 * field holds at that moment.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Mirrors the Facebook checkbox and decides whether the result data carries the marker's
	 * objectId or the string "none".
	 */
	private boolean doShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bombs_away);

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		currentLocationSwitch = (Switch) findViewById(R.id.currentLocationSwitch);
		currentLocationSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						// A typed address is used only while the current location is off, so the
						// field is enabled exactly when the switch is unchecked.
						bombsAwayAutoComplete.setEnabled(!isChecked);
					}
				});
		bombsAwayAutoComplete = (AutoCompleteTextView) findViewById(R.id.bombsAwayAutoComplete);
		bombsAwayAutoComplete.setAdapter(new PlacesAutoCompleteAdapter(this,
				R.layout.autocomplete_list, R.id.autocomplete_list_item));
		bombsAwayAutoComplete.setOnItemClickListener(this);
		bombsAwayName = (EditText) findViewById(R.id.bombsAwayName);
		bombsAwayDate = (EditText) findViewById(R.id.bombsAwayDate);
		bombsAwayRating = (RatingBar) findViewById(R.id.bombsAwayRating);
		bombsAwayImageCheckBox = (CheckBox) findViewById(R.id.bombsAwayImageCheckbox);
		facebookCheckBox = (CheckBox) findViewById(R.id.facebookCheckbox);
		facebookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				doShare = isChecked;
			}
		});

		// Sharing needs a Facebook-linked user, so otherwise the checkbox is greyed out and
		// doShare stays false.
		if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()))
			facebookCheckBox.setEnabled(false);

		setCurrentDate();

		// Runs after bombsAwayAutoComplete is assigned, because the switch listener dereferences
		// it. setChecked fires the listener only if the state actually changes.
		currentLocationSwitch.setChecked(true);

		new EditTextDatePicker(this, R.id.bombsAwayDate);
	}

	private void setCurrentDate() {
		Calendar rightNow = Calendar.getInstance();
		// The marker's date is stored as this text, so an untouched form saves today's date in
		// yyyy-MM-dd form.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		bombsAwayDate.setText(df.format(rightNow.getTime()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bombs_away_actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = false;
		switch (item.getItemId()) {
		case R.id.action_accept_bombsAway:
			// The dialog is not cancelable, so the form stays blocked until createLocation or one
			// of its callbacks calls closeProgressDialog.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Saving Location");
			progressDialog.setCancelable(false);
			progressDialog.show();
			createLocation();
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}

	/**
	 * Takes the data from the entered fields, creates a new {@link ParseMarker}
	 * object, saves {@link ParseMarker} onto database, and determines the next
	 * step (take a picture or finish with a result)
	 * 
	 */
	public void createLocation() {
		newMarker = new ParseMarker();
		newMarker.setName(bombsAwayName.getText().toString());
		newMarker.setDate(bombsAwayDate.getText().toString());
		newMarker.setRating(bombsAwayRating.getRating());
		newMarker.setUser(ParseUser.getCurrentUser());

		// With the switch on, the last fix held by GlobalApplication is used. Without a fix the
		// activity finishes without setting a result or saving.
		if (currentLocationSwitch.isChecked()) {
			Location tempLocation = GlobalApplication.getCurrentLocation();
			if (tempLocation != null)
				newMarker.setLocation(new ParseGeoPoint(tempLocation
						.getLatitude(), tempLocation.getLongitude()));
			else {
				Toast.makeText(this, "Error getting current location",
						Toast.LENGTH_SHORT).show();
				closeProgressDialog();
				finish();
				return;
			}
		} else if (!currentLocationSwitch.isChecked()
				|| bombsAwayAutoComplete.isEnabled() == false) {
			// This branch is reached only with the switch off, so its condition always holds here.
			// A null markerAddress means no usable suggestion was picked, and the activity
			// finishes without saving.
			if (markerAddress != null) {
				newMarker.setLocation(new ParseGeoPoint(markerAddress
						.getLatitude(), markerAddress.getLongitude()));
			} else {
				Toast.makeText(this, "Error getting location",
						Toast.LENGTH_SHORT).show();
				closeProgressDialog();
				finish();
				return;
			}
		}

		// The save is asynchronous. On success the callback either launches the camera, which
		// postpones the result until the photo is stored, or finishes at once. On failure the
		// dialog closes but the activity stays open so the user can retry.
		newMarker.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					closeProgressDialog();
					if (bombsAwayImageCheckBox.isChecked()) {
						dispatchTakePictureIntent();
					} else {
						if (doShare) {
							Intent intent = new Intent();
							// The objectId is sent as the data Uri so the caller can find the
							// saved marker to share it.
							intent.setData(Uri.parse(newMarker.getObjectId()));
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
					Toast.makeText(BombsAwayActivity.this,
							"Error: " + e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Disabling the field keeps the chosen text fixed while it is geocoded.
		bombsAwayAutoComplete.setEnabled(false);
		parseAddress(bombsAwayAutoComplete.getText().toString());
	}

	/**
	 * Takes in an address and converts it into a latitude/longitude value
	 * 
	 * @param location
	 *            entered address from the {@link AutoCompleteTextView}
	 */
	public void parseAddress(String location) {
		// The lookup runs synchronously on the calling thread and asks for at most one match.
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
			// An empty result list throws here and is reported, leaving address null so
			// markerAddress keeps its previous value.
			address = addressList.get(0);
		} catch (IndexOutOfBoundsException e) {
			Toast.makeText(this, "Error finding Address. Please Try Again",
					Toast.LENGTH_LONG).show();
		}
		if (address != null) {
			if (address.hasLatitude() && address.hasLongitude())
				markerAddress = address;
		}
	}

	/**
	 * Initiates an implicit intent to run the device's camera activity in order
	 * to take a picture
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity returns null when no app can take the capture intent; nothing is
		// launched then, and the marker stays saved without an image.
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
				takePictureIntent.putExtra("mCurrentPhotoPath", photoFile.getAbsolutePath());
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(takePictureIntent, 1);
			}
		}
	}

	/**
	 * Creates the temporary file to hold the data from the camera activity and
	 * stores its path in {@link GlobalApplication}
	 */
	private File createImageFile() throws IOException {
		// createTempFile adds a unique suffix after the prefix, so the name is JPEG_, then the
		// timestamp, an underscore, that suffix and .jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName,
				".jpg",
				storageDir);
		// The path is kept in GlobalApplication so onActivityResult can find the photo after the
		// camera returns.
		GlobalApplication.setmCurrentPhotoPath(image.getAbsolutePath());
		return image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled capture leaves the activity open, with the marker already saved without an
		// image.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (GlobalApplication.getmCurrentPhotoPath() != null) {
				saveFile(GlobalApplication.getmCurrentPhotoPath());
				// Cleared so a later result cannot upload the same file again.
				GlobalApplication.setmCurrentPhotoPath(null);
			}
		} 
	}

	/**
	 * Method is responsible for saving the file and associated data to the
	 * database
	 * 
	 * @param imagePath
	 *            path of the image file to save
	 */
	private void saveFile(String imagePath) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Saving Image");
		progressDialog.setCancelable(false);
		progressDialog.show();
		byte[] file = null;
		
		// Reads in the file, if the file exists
		try {
			// If reading fails, file stays null and the upload is skipped.
			file =  FileUtils.readFileToByteArray(new File(imagePath));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (file != null) {
			// The file must be saved before it can be set on the marker, so the marker save is
			// nested inside the file's callback.
			final ParseFile parseFile = new ParseFile("image.jpg", file);
			parseFile.saveInBackground(new SaveCallback() {
				@Override
				// Sets the associated file and saves it to the current marker
				public void done(ParseException e) {
					closeProgressDialog();
					if (e != null) {
						Toast.makeText(BombsAwayActivity.this,
								"Error: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();
					} else if (newMarker != null) {
						newMarker.setImage(parseFile);
						newMarker.saveInBackground(new SaveCallback() {
							@Override
							// Saves the ParseMarker and determines
							// if the user wants to share their marker
							// on Facebook
							public void done(ParseException e) {
								if (e != null) {
									Toast.makeText(BombsAwayActivity.this,
											"Error: " + e.getMessage(),
											Toast.LENGTH_LONG).show();
								} else if (doShare == true) {
									Intent intent = new Intent();
									intent.setData(Uri.parse(newMarker.getObjectId()));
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
		// The null check covers calls made before any dialog was shown. An
		// IllegalArgumentException from dismiss, raised when the dialog's window is already
		// detached, is ignored.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException IAE) {
		}

	}

}
