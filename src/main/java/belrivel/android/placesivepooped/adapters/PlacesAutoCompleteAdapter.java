/*
 * Backs an autocomplete field with geocoder results. The framework runs performFiltering on a
 * worker thread for the typed text, which asks for up to five addresses and joins each one's lines
 * with commas. publishResults then swaps the shown list on the main thread. getCount and getItem
 * read only resultList and ignore ArrayAdapter's own items.
 */
package belrivel.android.placesivepooped.adapters;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggests addresses for the typed text: the address lines that Android's Geocoder finds for it.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaced as a whole by publishResults and never changed in place, so the main thread always
     * reads a complete list.
     */
    private List<String> resultList = new ArrayList<String>();
    private Geocoder geocoder;

    public PlacesAutoCompleteAdapter(Context context, int layout, int textViewId) {
        super(context, layout, textViewId);
        geocoder = new Geocoder(context);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, as when the field is cleared, returns empty results with a
                // count of 0.
                if (constraint != null) {
                    List<String> suggestions = new ArrayList<String>();
                    try {
                        for (Address address : geocoder.getFromLocationName(constraint.toString(), 5)) {
                            StringBuilder line = new StringBuilder();
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                // getMaxAddressLineIndex is the last valid index, hence the
                                // inclusive loop; e.g. lines "1 Main St" and "Springfield" become
                                // "1 Main St, Springfield", and an address without lines gives an
                                // empty suggestion.
                                line.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
                            }
                            suggestions.add(line.toString());
                        }
                    } catch (IOException e) {
                        // no suggestions without the geocoder
                    }
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On zero results resultList keeps its previous entries and the adapter is only
                // marked invalid.
                if (results != null && results.count > 0) {
                    resultList = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
