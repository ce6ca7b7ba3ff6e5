package com.dornevia.jchavez17.smarttrack.Map.Listeners;

import com.dornevia.jchavez17.smarttrack.Interfaces.Map;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Routes marker taps so points-of-interest and history markers show no info window; every other
 * marker is opened through the map host.
 */
public class MarkerInfo implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowCloseListener {
    private Map origin;
    public MarkerInfo(Map origin)
    {
        this.origin = origin;
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Comprobar que el marcador que se clickeo no sea uno de los de PDI
        if (origin.getPointsOfInterestMarkersList() != null)
        {
            if (origin.getPointsOfInterestMarkersList().contains(marker))
            {
                // Si el marcador es de un PDI no mostrar ninguna informacion
                origin.infoWindowHide();
            }
            else {

                if (origin.getHistoryMarkersList() != null)
                {
                    if (origin.getHistoryMarkersList().contains(marker))
                    {
                        origin.infoWindowHide();
                    }
                    else
                    {
                        origin.openMarker(marker);
                    }
                }
                else
                {
                    origin.openMarker(marker);
                }
            }

        }
        else if (origin.getHistoryMarkersList() != null && origin.getHistoryMarkersList().contains(marker)) {
            origin.infoWindowHide();
        }
        else {
            // With no points-of-interest list, the info window is shown here explicitly as well.
            origin.openMarker(marker);
            marker.showInfoWindow();
        }
        // Returning true consumes the click, so the map's default centering and info-window
        // behaviour never runs.
        return true;
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        origin.infoWindowHide();
    }
}
