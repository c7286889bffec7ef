// Stand-in for the Google Maps GoogleMap: keeps the camera and markers of a stand-in MapView, places them by Web Mercator and calls back on taps.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * The type has no effect; the map is only a plain background.
     */
    public void setMapType(int type) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Only stores the flag: no location dot is drawn and no permission is checked, whereas Google
     * Maps throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Tilt and bearing are stored but never used in placing markers, so the view neither tilts
        // nor rotates.
        camera = update.position;
        view.requestLayout();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null && options.getIcon().bitmap != null) icon.setImageBitmap(options.getIcon().bitmap);
        else if (options.getIcon() != null) icon.setImageResource(options.getIcon().resourceId);
        else {
            // The default marker is a plain red circle, not the standard Google Maps pin.
            GradientDrawable pin = new GradientDrawable();
            pin.setShape(GradientDrawable.OVAL);
            pin.setColor(Color.RED);
            int size = (int) (16 * view.getResources().getDisplayMetrics().density);
            pin.setSize(size, size);
            icon.setImageDrawable(pin);
        }
        // A tap on a marker only opens its info window; the camera does not move to the marker as
        // in Google Maps.
        icon.setOnClickListener(v -> showInfoWindow(marker));
        markers.put(marker, icon);
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        for (ImageView icon : markers.values()) view.removeView(icon);
        markers.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Fires on the next main-loop turn, as there are no tiles to load.
        if (callback != null) view.post(callback::onMapLoaded);
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        View contents = window == null && infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
        if (window == null && contents == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            contents = text;
        }
        if (window == null && contents != null) {
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        if (window == null) return;
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoWindow = window;
        infoWindowMarker = marker;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    void tap(float x, float y) {
        hideInfoWindow();
        if (mapClickListener == null) return;
        double scale = scale();
        double[] center = world(camera.target);
        double wx = center[0] + x - view.getWidth() / 2.0;
        double wy = center[1] + y - view.getHeight() / 2.0;
        mapClickListener.onMapClick(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale)))), wx / scale * 360 - 180));
    }

    /** Lays each marker out with its bottom centre on its position, and the info window above its marker. */
    void place() {
        double[] center = world(camera.target);
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            double[] point = world(entry.getKey().getPosition());
            int x = (int) (point[0] - center[0] + view.getWidth() / 2.0);
            int y = (int) (point[1] - center[1] + view.getHeight() / 2.0);
            ImageView icon = entry.getValue();
            int width = icon.getMeasuredWidth();
            icon.layout(x - width / 2, y - icon.getMeasuredHeight(), x - width / 2 + width, y);
            if (entry.getKey() == infoWindowMarker) {
                int w = infoWindow.getMeasuredWidth();
                int bottom = y - icon.getMeasuredHeight();
                infoWindow.layout(x - w / 2, bottom - infoWindow.getMeasuredHeight(), x - w / 2 + w, bottom);
            }
        }
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    private double[] world(LatLng position) {
        double scale = scale();
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
        return new double[]{(position.longitude + 180) / 360 * scale, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale};
    }
}
