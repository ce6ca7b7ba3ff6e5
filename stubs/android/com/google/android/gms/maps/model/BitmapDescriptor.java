// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker icon; keeps its Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Host-facing (no screen to look at): the icon's bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
