/*
 * Preference screen for account actions. onCreate loads the preferences, looks up four of them by
 * key, and wires click handlers for Facebook link or unlink, logout, a third-party license dialog
 * and a Google Play license dialog. The Facebook entry's title and summary mirror the current link
 * state through checkFacebook, which runs again after every link or unlink finishes. A
 * non-cancelable progress dialog covers each background call. onActivityResult hands results to
 * ParseFacebookUtils so linking can complete, and onAttach reports the section number from the
 * arguments to MainActivity.
 */
package belrivel.android.placesivepooped.containerfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.util.Arrays;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.activities.MainActivity;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Key under which newInstance stores the section number; onAttach reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private Preference linkFacebook;
    private Preference logoutButton;
    private Preference licensesButton;
    private Preference googleLicenseButton;
    /**
     * Read once in onCreate; all later link checks and calls use this value.
     */
    private ParseUser currentUser;
    /**
     * Holds the most recently shown progress dialog so the background callbacks can dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * onAttach reads the section number from the arguments, so create the fragment through this
     * method.
     */
    public static SettingsFragment newInstance(int sectionNumber) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before findPreference, and the four keys below must match entries in
        // pref_general.
        addPreferencesFromResource(R.xml.pref_general);

        linkFacebook = findPreference("linkFacebook");
        logoutButton = findPreference("logoutButton");
        licensesButton = findPreference("licensesButton");
        googleLicenseButton = findPreference("googleLicenseButton");

        // This is null when no user is logged in; checkFacebook and linkOrUnlinkFacebook then do
        // nothing.
        currentUser = ParseUser.getCurrentUser();

        // It runs after the lookups so that linkFacebook is already set when its title is chosen.
        checkFacebook();

        linkFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                linkOrUnlinkFacebook();
                // Returning true marks the click as handled.
                return true;
            }
        });

        logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The session is logged out before the host activity is closed.
                ParseUser.logOut();
                getActivity().finish();
                return true;
            }
        });

        licensesButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The notices are rebuilt on every click and shown in a license dialog.
                Notices notices = new Notices();

                notices.addNotice(new Notice("smart-location-lib", "https://github.com/mrmans0n/smart-location-lib", "Nacho Lopez", new MITLicense()));
                notices.addNotice(new Notice("CircleImageView", "https://github.com/hdodenhof/CircleImageView", "Henning Dodenhof", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("android-crop", "https://github.com/jdamcd/android-crop", "SoundCloud", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Android-ViewPagerIndicator", "https://github.com/JakeWharton/Android-ViewPagerIndicator/", "Jake Wharton", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("commons-io-2.4.jar", "http://commons.apache.org/io/", "Apache Commons", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Facebook SDK for Android", "http://developer.facebook.com", "Facebook", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("ParseLoginUI", "http://www.parse.com", "Facebook", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("FloatingActionButton", "https://github.com/Clans/FloatingActionButton", "Dmytro Tarianyk", new ApacheSoftwareLicense20()));


                new LicensesDialog.Builder(getActivity())
                        .setNotices(notices)
                        .build()
                        .show();

                return true;
            }
        });

        googleLicenseButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Google Play services supplies the license text, which is shown in a plain titled
                // dialog with no buttons.
                String licenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity());
                AlertDialog.Builder licenseDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Google Play Licenses")
                        .setMessage(licenseInfo);
                licenseDialog.show();

                return true;
            }
        });


    }

    /**
     * Sets the title and summary from isLinked: "Unlink" when linked, "Link" otherwise. It leaves
     * the preference unchanged when there is no user or the preference was not found.
     */
    private void checkFacebook() {
        if (currentUser != null) {
            if (ParseFacebookUtils.isLinked(currentUser)) {
                if(linkFacebook != null) {
                    linkFacebook.setTitle("Unlink from Facebook");
                    linkFacebook.setSummary("Click to unlink your account from Facebook");
                }
            }
            else {
                if(linkFacebook != null) {
                    linkFacebook.setTitle("Link to Facebook");
                    linkFacebook.setSummary("Click to link your account to Facebook");
                }
            }
        }
    }

    /**
     * Guards against no dialog having been created yet and against one that is already dismissed.
     */
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Does nothing for a null exception, so it can be called after any completed operation.
     */
    private void showParseError(ParseException e) {
        if (e != null)
            Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Branches on the link state at click time. Each branch shows a blocking progress dialog and
     * starts a background operation. Its callback closes the dialog and refreshes the preference
     * on success and failure alike, showing the error only on failure.
     */
    private void linkOrUnlinkFacebook() {
        if (currentUser != null) {
            if (ParseFacebookUtils.isLinked(currentUser)) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Unlinking Account");
                progressDialog.setCancelable(false);
                progressDialog.show();

                ParseFacebookUtils.unlinkInBackground(currentUser, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        closeProgressDialog();
                        if (e == null) {
                            checkFacebook();
                        } else {
                            checkFacebook();
                            showParseError(e);
                        }
                    }
                });
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Linking Account");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Passing this fragment lets the Facebook login result come back through
                // onActivityResult. Three read permissions are requested.
                ParseFacebookUtils.linkWithReadPermissionsInBackground(currentUser, this, Arrays.asList("public_profile", "user_friends", "email"), new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        closeProgressDialog();
                        if (e == null) {
                            checkFacebook();
                        } else {
                            checkFacebook();
                            showParseError(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Without this forwarding, the link started in linkOrUnlinkFacebook would not receive the
     * login result to complete.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must be a MainActivity; any other activity makes the cast throw.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }




}
