// Stand-in for the support-v4 PreferenceFragment library: a support Fragment showing a preference XML as a list.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A hidden (@hide) but public constructor of the platform class.
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // bind() sets the screen's root adapter (which follows title and summary changes) and its row click handler.
        preferenceScreen.bind(list);
        return list;
    }
}
