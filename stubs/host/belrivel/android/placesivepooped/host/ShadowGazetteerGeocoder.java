// Stand-in for the device's geocoder provider: answers Geocoder.getFromLocationName from stubs/data/gazetteer.txt.
package belrivel.android.placesivepooped.host;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGazetteerGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        // A null locationName throws NullPointerException here, where the platform Geocoder throws
        // IllegalArgumentException.
        String query = locationName.trim().toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ShadowGazetteerGeocoder.class.getResourceAsStream("/gazetteer.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && found.size() < maxResults) {
                String[] parts = line.split("\\|");
                if (matches(parts[0].toLowerCase(Locale.ROOT), query)) {
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, parts[0]);
                    address.setLatitude(Double.parseDouble(parts[1]));
                    address.setLongitude(Double.parseDouble(parts[2]));
                    found.add(address);
                }
            }
        }
        return found;
    }

    // True when every word of the typed text occurs in the place's line.
    private static boolean matches(String place, String query) {
        for (String word : query.split("[\\s,]+")) {
            if (!place.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
