// Part of the Google Maps stand-in (com.google.android.gms.maps): the view SupportMapFragment
// shows. It draws the camera target as text and the markers as dots placed around the centre by
// a Web Mercator projection at the camera zoom; a tap goes to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

final class PlainMapView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlainMapView.this.map.onTap();
            }
        });
    }

    /** A point's x and y on the Web Mercator world square, as shares (0 to 1) of its side. */
    private static double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    private static double worldY(LatLng point) {
        // Latitudes clamp at ±85°, short of Web Mercator's ±85.0511°.
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(229, 227, 223));
        CameraPosition camera = map.getCameraPosition();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        double worldSize = 256 * density * Math.pow(2, camera.zoom);

        paint.setColor(Color.rgb(200, 30, 30));
        for (Marker marker : map.getMarkers()) {
            // There is no wrapping across the 180° meridian, unlike Google Maps: with the camera
            // at longitude 179, a marker at -179 is drawn 358/360 of a world width to the left,
            // not 2/360 to the right.
            float x = (float) (cx + (worldX(marker.getPosition()) - worldX(camera.target)) * worldSize);
            float y = (float) (cy + (worldY(marker.getPosition()) - worldY(camera.target)) * worldSize);
            canvas.drawCircle(x, y, 6 * density, paint);
        }

        paint.setColor(Color.DKGRAY);
        canvas.drawText(String.format(Locale.ENGLISH, "%.5f, %.5f  zoom %.1f",
                camera.target.latitude, camera.target.longitude, camera.zoom), 8 * density, getHeight() - 8 * density, paint);
    }
}
