// Stand-in for Google Maps' GoogleMap: markers become rows of its MapView; a row tap is an info window tap.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final MapView view;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        TextView row = new TextView(view.getContext());
        row.setText(marker.getTitle() + "\n" + marker.getSnippet());
        row.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(row);
        return marker;
    }

    public void clear() {
        view.removeAllViews();
    }

    // The camera is shown as the map view's content description.
    public void moveCamera(CameraUpdate update) {
        view.setContentDescription(update.toString());
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
