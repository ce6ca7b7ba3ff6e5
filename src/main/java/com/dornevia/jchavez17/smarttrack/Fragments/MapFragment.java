/*
 * Shows the user's tracked units on a Google map and keeps them current, with geofences, points of
 * interest, a unit detail panel, history routes and report downloads. onResume asks for the map,
 * schedules the UpdateDevices runnable after 5000 ms, opens a websocket and calls getMapData,
 * whose groups request is chained so that the device list is fetched and filtered only after the
 * groups are stored. Websocket messages add IMEIs to imeisToUpdate; getImeisToUpdate,
 * getUpdatedDevices and getUpdateDevicesHandler expose that list, the refresh request and the
 * handler for the runnable, and the refresh replaces each unit's marker. gmap and mClusterManager
 * exist only after onMapReady, and most drawing code depends on them. closeConnections, run from
 * onPause, onDestroyView and onDetach, clears socketShouldStayOpen, closes the socket and removes
 * pending runnables.
 */
package com.dornevia.jchavez17.smarttrack.Fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dornevia.jchavez17.smarttrack.ConnectionElement;
import com.dornevia.jchavez17.smarttrack.DeviceElement;
import com.dornevia.jchavez17.smarttrack.DownloadHistoryReportTask;
import com.dornevia.jchavez17.smarttrack.GroupElement;
import com.dornevia.jchavez17.smarttrack.Interfaces.Map;
import com.dornevia.jchavez17.smarttrack.Interfaces.UpdateDevicesOnMap;
import com.dornevia.jchavez17.smarttrack.LocationElement;
import com.dornevia.jchavez17.smarttrack.Map.Async.UpdateDevices;
import com.dornevia.jchavez17.smarttrack.Map.Listeners.MarkerInfo;
import com.dornevia.jchavez17.smarttrack.MapActivity;
import com.dornevia.jchavez17.smarttrack.MyClusterItem;
import com.dornevia.jchavez17.smarttrack.MyClusterRenderer;
import com.dornevia.jchavez17.smarttrack.R;
import com.dornevia.jchavez17.smarttrack.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragemente para la vista del mapa.
 */
public class MapFragment extends InheritanceFragmen implements UpdateDevicesOnMap, Map, OnMapReadyCallback {

    //Códigos de respuesta para permisos de Android
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
    Lista de permisos necesarios para leer/escribir archivos.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Download task built when a report URL arrived without both storage permissions; it is kept
     * here until onRequestPermissionsResult passes it the grant results and then clears it.
     */
    private DownloadHistoryReportTask pendingDownload;


    /**
     * Unit whose details fill the info panel. fillMapInfoView and the zoom callback set it and
     * infoWindowHide clears it. setDeviceMarker reopens the marker of an arriving device with the
     * same id, and the report buttons read its IMEI.
     */
    public DeviceElement selectedDevice;
    ArrayList<Circle> circleList;
    ArrayList<LocationElement> circularZonesList;
    /**
     * Mirror of the items handed to mClusterManager, one per drawn unit. It is searched by title
     * in deletePreviousMarker, by IMEI in selectMarker and by device id in zoomToPosition, and
     * getMapData recreates it empty.
     */
    public ArrayList<MyClusterItem> clusterItems;
    /**
     * Carries the delayed reconnect runnables. It is created in onResume, and closeConnections
     * removes everything queued on it.
     */
    Handler connectWebsocketHandler;
    /**
     * Points of the last history report, in report order; the first and last get the start and end
     * icons. It stays null until a report arrives, and deleteHistoryRoutes empties it.
     */
    ArrayList<ConnectionElement> historyConnectionElementsList;
    ArrayList<LocationElement> pointsOfInterestList;
    ArrayList<Polygon> polygonsList;
    /**
     * One vertex list per polygonal geofence, kept in the same order as the riskZones list built
     * next to it in the geofence handler.
     */
    ArrayList<ArrayList<LocationElement>> polygonalZonesList;
    ArrayList<ArrayList<LocationElement>> routesList;
    /**
     * True from onResume until closeConnections; onClose and onError schedule a reconnect only
     * while it is set.
     */
    boolean socketShouldStayOpen;
    /**
     * Created on the main thread in onResume, so runnables posted to it run there; the first run
     * of updateDevicesRunnable is scheduled 5000 ms after resume.
     */
    Handler updateDevicesHandler;
    /**
     * Replaced by a new client on every connectWebSocket call, including each reconnect.
     */
    WebSocketClient mWebSocketClient;

    /**
     * The location request goes through ActivityCompat on the activity, so its answer is delivered
     * to the activity, not to this fragment's onRequestPermissionsResult, which only handles
     * REQUEST_EXTERNAL_STORAGE.
     */
    private final static int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;
    /**
     * Created in onMapReady and null before then; it owns the unit cluster items and draws them
     * through MyClusterRenderer.
     */
    private ClusterManager<MyClusterItem> mClusterManager;
    /**
     * Null until onMapReady delivers the map; initMapFragment uses the null check so the map is
     * requested only while none is held.
     */
    private GoogleMap gmap = null;
    private ArrayList<DeviceElement> devicesList;
    /**
     * Markers of the current history route, rebuilt on each setHistoryMarkers call.
     */
    private ArrayList<Marker> historyMarkersList;
    private LinearLayout historyInfoView;
    /**
     * Point-of-interest markers; deletePreviousMarker also scans this list and removes any marker
     * whose title equals an arriving unit's name.
     */
    private ArrayList<Marker> markersList;
    private RelativeLayout mapInfoView;
    /**
     * Held from onCreateView until the device list handler restores the selection from it once and
     * then sets it to null.
     */
    private Bundle savedInstanceState;
    private View self;
    private ImageView streetViewButton;
    private TextView nameTextView;
    private TextView cityTextView;
    private TextView streetTextView;
    private TextView speedTextView;
    private TextView odometerTextView;
    private TextView temperatureTextView;
    private TextView flagTextView;
    private TextView updateTimeTextView;
    private TextView referenceTextView;
    private TextView referenceDistanceTextView;
    private TextView batteryTextView;
    private TextView batteryLabelTextView;
    private ImageView orientationImageView;
    private ImageView temperatureImageView;
    private ImageView engineStatusImageView;
    private UpdateDevices updateDevicesRunnable;
    private ArrayList<GroupElement> groupsList;
    private ArrayList<Marker> pointsOfInterestMarkersList = null;
    /**
     * IMEIs announced by the websocket, added without duplicates and only on the main thread.
     * onCreateView replaces the list with an empty one.
     */
    ArrayList<String> imeisToUpdate = new ArrayList<>();

    private ProgressDialog mProgressDialog;


    /**
     * Builds the view and the UpdateDevices runnable and seeds groups and devices from the
     * session; the map is not available yet, as it is requested later in onResume.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        self = inflater.inflate(R.layout.fragment_map,container,false);
        updateDevicesRunnable = new UpdateDevices(this);
        groupsList = session.getGroupList();
        devicesList = session.getDeviceList();
        imeisToUpdate = new ArrayList<>();
        return self;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { //Guarda el estado de la vista de información y la unidad seleccionada
        super.onSaveInstanceState(outState);
        if(mapInfoView!=null) {
            // Whether the info view is shown, so the selection is restored only then.
            outState.putBoolean("show_info_view", mapInfoView.getVisibility() == View.VISIBLE);
        }
        // Stored beside show_info_view; loadSavedInstanceState reads the IMEI only when that flag
        // is true.
        if(selectedDevice!=null){
            outState.putString("selected_device",selectedDevice.getImei());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // initMapFragment asks for the map asynchronously, so gmap and mClusterManager can still
        // be null on the first resume; hence the guards on the clear calls. On later resumes those
        // calls wipe the old overlays and cluster items before getMapData and setHistoryMarkers
        // draw them again.
        super.onResume();
        initMapFragment();
        socketShouldStayOpen = true;
        try {
            updateDevicesHandler = new Handler();
            // Only the first run of the update runnable is scheduled here.
            updateDevicesHandler.postDelayed(updateDevicesRunnable,5000); //Actualización de unidades
            connectWebsocketHandler = new Handler();
        }catch (Exception e){
            Log.e("updateDeviceHandler",e.getMessage());
            e.printStackTrace();
        }
        if(gmap != null) {
            gmap.clear();
        }
        if(mClusterManager != null) {
            mClusterManager.clearItems();
        }

        getMapData();
        // Redraws any history still held in historyConnectionElementsList, since gmap.clear
        // removed its markers and polyline.
        setHistoryMarkers();
        connectWebSocket();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching stops the socket and both handlers; closeConnections may run again here after
        // onPause and onDestroyView.
        closeConnections();
    }

    private void loadSavedInstanceState(){
        // The saved selection is restored only if the panel was visible; selectMarker then zooms
        // to the unit and opens its marker.
        if(savedInstanceState.getBoolean("show_info_view", false)){
            selectMarker(savedInstanceState.getString("selected_device",""));
        }
    }

    /**
     * The flag is cleared before the socket is closed, so the onClose that close() causes
     * schedules no reconnect. All steps share one try block, so an exception in an earlier step
     * skips the steps after it.
     */
    private void closeConnections(){
        try {
            socketShouldStayOpen = false;
            mWebSocketClient.close();
            updateDevicesHandler.removeCallbacks(updateDevicesRunnable);
            connectWebsocketHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            Log.e("Close app",e.getMessage());
        }
    }

    @Override
    public void onPause() {
        // closeConnections is called from onPause, onDestroyView and onDetach, so it runs more
        // than once per teardown. Repeated calls are tolerated because every failure is caught.
        closeConnections();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        closeConnections();
        super.onDestroyView();
    }

    /** Se encarga de llamar a los servicios API REST y establecer los datos a mostrar en el mapa */
    public void getMapData(){
        pointsOfInterestMarkersList = new ArrayList<>();
        groupsList = session.getGroupList();
        markersList = new ArrayList<>();
        clusterItems = new ArrayList<>();

        getGroups();

        if(session.showMarkers()) {
            getPointsOfInterest();
        }

        getPolygonalGeofences();
        getCircularGeofences();
    }

    /** Manejador de proceso exitoso. Parsea la respuesta de la API REST y agrega al objeto de grupo.
     *
     * @return Objeto listener GroupSuccessHandler
     */
    private Response.Listener<JSONObject> getGroupSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any response, including one with errors, is logged and then parsed; parse
                // failures are caught inside manageGroupDataJSONResponse.
                Log.d("devices D:",response.toString());
                 manageGroupDataJSONResponse(response);
            }
        };
    }

    /** Solicita peticion GET de grupos.
     */
    private void getGroups() {
        // The groups list comes from railsURL, while the unit lists come from goURL.
        String requestURL = railsURL + "groups" ;
        getRequest(requestURL,null,this.getGroupSuccessHandler(),false);
    }

    /** Parsea la respuesta de la API RESt y lo almacena en el objeto GroupElement.
     * @param response respuesta JSON.
     */
    private void manageGroupDataJSONResponse(JSONObject response) {
        try {
            // The list is replaced before parsing. If parsing throws partway, the field keeps the
            // partial list, but the session is not updated and getDevices is not called.
            groupsList = new ArrayList<>();
            printErrors(response);
            JSONArray groupsArray = response.getJSONArray("groups");
            for(int i = 0; i<groupsArray.length(); i++) {
                GroupElement group = new GroupElement(groupsArray.getJSONObject(i));
                // Each group gets its own DeviceElement for every entry in "units", built from id,
                // imei, name, engine_status and speed; isPermitted later checks arriving devices
                // against these group members.
                group.setGroupId(groupsArray.getJSONObject(i).getInt("id"));
                group.setDevicesInGroup(new ArrayList<DeviceElement>());
                JSONArray devicesJSONArray = groupsArray.getJSONObject(i).getJSONArray("units");
                for(int j = 0; j<devicesJSONArray.length(); j++) {
                    JSONObject deviceJSONObject = devicesJSONArray.getJSONObject(j);
                    DeviceElement device = new DeviceElement();
                    device.setRid(deviceJSONObject.getInt("id"));
                    device.setImei(deviceJSONObject.getString("imei"));
                    device.setName(deviceJSONObject.getString("name"));
                    device.setEngineStatus(deviceJSONObject.getInt("engine_status"));
                    device.setSpeed(deviceJSONObject.getDouble("speed"));
                    group.getDevicesInGroup().add(device);
                }
                groupsList.add(group);
            }
            session.setGroupList(groupsList);
            // Requested only after the session holds the new groups, so the device handler's
            // isPermitted filter sees them.
            getDevices();
        }catch(Exception e) {
            Log.e("manageGroup",e.toString());
        }
    }

    /** Inicializa el mapa google maps.
     */
    private void initMapFragment(){
        // Skipped once the map is held, so later resumes do not request it again.
        if(gmap == null) {
            SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.storefront_map);
            mapFrag.getMapAsync(this);
            View mapView = mapFrag.getView();
            // When the map view contains a view with id 1, its parent's child with id 2 is treated
            // as the button to move; otherwise the layout is left as it is.
            if(mapView != null &&
                    mapView.findViewById(Integer.parseInt("1")) != null) {
                // Get the button view
                View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                // and place it at the bottom
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)locationButton.getLayoutParams();
                // Passing 0 removes the top alignment so the bottom alignment takes effect. The
                // button is then kept 30 px from the right and bottom edges.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, 30, 30);
            }
        }
    }

    /** Obtiene unidades actualizadas.
     * @param imeis arreglo de datos JSON
     */
    public void getUpdatedDevices(JSONArray imeis){
        // The refresh URL is built from goURL, the user code and "/list", and the body has the
        // form {"imeis": [...]}, holding the array passed in.
        String requestURL = goURL + "devices/" + session.getUserCode() + "/list";
        try {
            JSONObject params = new JSONObject();
            params.put("imeis",imeis);
            postRequest(requestURL,params,getUpdateDevicesSuccessHandler(),false);

        }catch (Exception e){
            Log.e("UpdateDevices",e.getMessage());
        }
    }

    /** Regresa la lista de IMEis a actualizar.
     */
    public ArrayList<String> getImeisToUpdate() {
        return this.imeisToUpdate;
    }

    public Handler getUpdateDevicesHandler() {
        return updateDevicesHandler;
    }

    /** Manejador de proceso exitoso.
     */
    private Response.Listener<JSONObject> getUpdateDevicesSuccessHandler() {
        // Exceptions from parsing are logged here so a bad refresh response is not thrown out of
        // the listener.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    manageDeviceDataJSONResponse(response);
                }catch (Exception e){
                    Log.e("Devices Error",e.toString());
                }
            }
        };
    }

    /** Verifica si la lista de unidades de la activity está activa.
     * @return booleano que indica si la lista se pudo actualizar
     */
    private boolean isDevicesListActive() {
        // Probes the activity by calling updateDeviceGroupList with null. Any exception, such as a
        // missing activity, one that is not a MapActivity, or a failure inside the call, gives
        // false. The result is computed once per refresh response.
        try {
            ((MapActivity) getActivity()).updateDeviceGroupList(null);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /** Llama a la activity principal con la nueva posicion actualizada de la unidad.
     * @param device objeto DeviceElement a actualizar.
     */
    private void updateDeviceInGroup(DeviceElement device) {
        ((MapActivity) getActivity()).updateDeviceGroupList(device);
    }

    /** Maneja la respuesta del servicio REST actualizando las unidades al concluir exitosa la respuesta.
     * @param response objeto JSON Object.
     * @throws JSONException
     */
    private void manageDeviceDataJSONResponse(JSONObject response) throws JSONException {
        // For each returned device, the old marker and cluster item are removed, then a new item
        // is added at the new position. The activity's group list is updated only if the probe
        // succeeded, and a response without "devices" changes nothing.
        printErrors(response);
        if(response.has("devices")) {
            JSONArray devicesJSONArray = response.getJSONArray("devices");
            boolean updateGroups = isDevicesListActive();

            for (int i = 0; i< devicesJSONArray.length(); i++) {
                DeviceElement receivedDevice = new DeviceElement(devicesJSONArray.getJSONObject(i));
                deletePreviousMarker(receivedDevice);
                setDeviceMarker(receivedDevice);
                if(updateGroups) {
                    updateDeviceInGroup(receivedDevice);
                }

            }
        }
    }

    /** Elimina la ubicacion previa dell marcador.
     * @param deviceElement objeto DeviceElement a eliminar.
     */
    private void deletePreviousMarker(DeviceElement deviceElement) {

        // Matches by marker title against the device name, so every marker titled with that name,
        // including a point of interest with the same name, is removed.
        for (int i = 0; i<markersList.size(); i++){
            Marker marker = markersList.get(i);
            if(marker.getTitle().equals(deviceElement.getName())){
                marker.remove();
                markersList.remove(marker);
            }
        }

        // Cluster items are matched by title the same way and removed only when the cluster
        // manager exists.
        for (int i = 0; i<clusterItems.size(); i++){
            MyClusterItem clusterItem = clusterItems.get(i);
            if(clusterItem.getTitle().equals(deviceElement.getName())){
                if(mClusterManager != null) {
                    mClusterManager.removeItem(clusterItem);
                    clusterItems.remove(clusterItem);
                }
            }
        }
    }

    /** Método utilitario para redimensionar los iconos del mapa.
     * @param iconName nombre del icono
     * @param width ancho
     * @param height alto
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // Finds the drawable with the given name in the app package, decodes it and scales it
        // without filtering. Callers pass a tenth of the screen width for both sides, so on a
        // screen 1080 px wide the icon is 108 x 108 px.
        Bitmap resizedBitmap = null;
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName,"drawable", getActivity().getPackageName()));
        resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /** Inicializa las vistas de mapInfoViews
     */
    private void initInfoViewComponents(){
        // The street view button is looked up in the whole view and the panel fields inside
        // mapInfoView. This runs from onMapReady, after onCreateView has set self.
        mapInfoView = (RelativeLayout) self.findViewById(R.id.info_view_layout);
        streetViewButton = (ImageView) self.findViewById(R.id.streetViewButton);
        nameTextView = (TextView) mapInfoView.findViewById(R.id.nameTextView);
        cityTextView = (TextView) mapInfoView.findViewById(R.id.cityTextView);
        streetTextView = (TextView) mapInfoView.findViewById(R.id.addressTextView);
        speedTextView = (TextView) mapInfoView.findViewById(R.id.speedTextView);
        odometerTextView = (TextView) mapInfoView.findViewById(R.id.odometerTextView);
        temperatureImageView = (ImageView) mapInfoView.findViewById(R.id.temperatureImageView);
        temperatureTextView = (TextView) mapInfoView.findViewById(R.id.temperatureTextView);
        flagTextView = (TextView) mapInfoView.findViewById(R.id.positionTextView);
        updateTimeTextView = (TextView) mapInfoView.findViewById(R.id.updateDateTextView);
        referenceTextView = (TextView) mapInfoView.findViewById(R.id.referenceTextView);
        referenceDistanceTextView = (TextView) mapInfoView.findViewById(R.id.referenceDistanceTextView);
        batteryLabelTextView = (TextView) mapInfoView.findViewById(R.id.batteryLabelTextView);
        batteryTextView = (TextView) mapInfoView.findViewById(R.id.batteryTextView);
        orientationImageView = (ImageView) mapInfoView.findViewById(R.id.orientationImageView);
        engineStatusImageView = (ImageView) mapInfoView.findViewById(R.id.engineStatusImageView);
    }

    /** Muestra la vista de la calle.
     */
    public void showStreetView(View view){
        // With no unit selected, selectedDevice is null; the exception is caught and only printed.
        try {
            ((MapActivity) getActivity()).showStreetViewActivity(selectedDevice.getLatitude(), selectedDevice.getLongitude());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /** Selecciona el tipo de modo de mapa.
     */
    public void selectMapViewMode(View view){
        final CharSequence[] mapTypes = {"Normal","Híbrido", "Satelital" ,"Terrenal"};
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Tipo de mapa");
        builder.setItems(mapTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positions match the order of mapTypes, so a type added or moved there must
                // be mapped here too.
                switch (which){
                    case 0:
                        gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case 2:
                        gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 3:
                        gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                }

            }
        });
        builder.show();
    }

    /** Determina si el mapa está en orientacion horizontal o vertical.
     * @return booleano
     */
    private boolean isLanscape(){
        // Used with getMetrics so the pan offset is always a third of the screen's shorter side.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Realiza acercamiento con la camara del mapa.
     * @param marker marcador al cual se acerca la cámara.
     */
    @Override
    public void panMap(Marker marker){
        // The camera first centres the marker at zoom 16, flat and facing north, then scrolls down
        // by the offset. In portrait, on a screen 1080 px wide the offset is 1080/3 = 360, so the
        // marker ends 360 px above the screen centre.
        int offsetPixels;
        if(isLanscape()) {
            offsetPixels = getMetrics().heightPixels/3;
        }else{
            offsetPixels = getMetrics().widthPixels/3;
        }
        gmap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(marker.getPosition()).zoom(16).tilt(0).bearing(0).build()));
        gmap.moveCamera(CameraUpdateFactory.scrollBy(0,offsetPixels));
    }

    /** Acerca el mapa a una posicion espec+ifica elegida del mapa.
     * @param myClusterItem objeto de ClusterItem a acercar.
     */
    private void zoomToPosition(final MyClusterItem myClusterItem) {
        // Uses the same offset as panMap, but newLatLngZoom keeps the current tilt and bearing,
        // and the scroll is animated.
        int offsetPixels;
        if(isLanscape()){
            offsetPixels = getMetrics().heightPixels/3;
        }else{
            offsetPixels = getMetrics().widthPixels/3;
        }
        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(myClusterItem.getPosition(),16));
        // After the 3000 ms animation, the cluster is recomputed so the item has a rendered
        // marker. The item is then found again by its device's id. onCancel does nothing, so
        // an interrupted animation leaves the info view closed.
        gmap.animateCamera(CameraUpdateFactory.scrollBy(0,offsetPixels),3000,new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                try {
                    mClusterManager.cluster();
                    for (int i = 0; i < clusterItems.size(); i++) {
                        MyClusterItem clusterItem = clusterItems.get(i);
                        if (clusterItem.getDeviceElement().getId().equals(myClusterItem.getDeviceElement().getId())) {
                            selectedDevice = clusterItem.getDeviceElement();
                            openMarker(clusterItem.getMarker());
                            return;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /** Abre el marcador actualmente seleccionado.
     * @param marker objeto Marker a abrir.
     */
    @Override
    public void openMarker(Marker marker) {
        // Shows the marker's info window, makes the panel visible and fills it. The marker's tag
        // must hold a DeviceElement, because fillMapInfoView casts it.
        marker.showInfoWindow();
        infoWindowShow();
        fillMapInfoView(marker);
    }

    /** Selecciona el marcador por su IMEI.
     * @param imei IMEI del marcador por seleccionar.
     */
    public void selectMarker(String imei){
        // The IMEI is compared without regard to case, and only the first match is zoomed to.
        // Nothing happens when the list is null or no item matches.
        if(clusterItems != null) {
            for (int i = 0; i < clusterItems.size(); i++) {
                MyClusterItem myClusterItem = clusterItems.get(i);
                if (myClusterItem.getDeviceElement().getImei().equalsIgnoreCase(imei)) {
                    zoomToPosition(myClusterItem);
                    return;
                }
            }
        }
    }

    /** Valida si es permitido cargar el objeto DeviceElement o no.
     * @param device objeto de DeviceElement.
     * @return booleano que valida si es el dispositivo permitido o no.
     */
    private boolean isPermitted(DeviceElement device){
        // A device is allowed if any group lists it. With no groups, every device is rejected and
        // no units are drawn.
        for(GroupElement g:groupsList){
            if(g.deviceInGroup(device)){
                return true;
            }
        }
        return false;
    }

    /** Manejador de proceso exitoso de unidades. Obtiene las unidades a través del servicio API REST y establece los datos de las unidades.
     * @return Objeto listener DeviceSuccessHandler
     */
    private Response.Listener<JSONObject> getDevicesSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    printErrors(response);
                    if(response.has("devices")) {
                        JSONArray devicesJSONArray = response.getJSONArray("devices");
                        // The list is rebuilt with allowed devices only. The session and the
                        // activity's updateDevices then work from this filtered list.
                        devicesList  = new ArrayList<>();
                        for (int i = 0; i< devicesJSONArray.length(); i++) {
                            DeviceElement receivedDevice = new DeviceElement(devicesJSONArray.getJSONObject(i));
                            if(isPermitted(receivedDevice)) {
                                setDeviceMarker(receivedDevice);
                                devicesList.add(receivedDevice);
                            }
                        }
                        session.setDeviceList(devicesList);
                        MapActivity mainActivity=(MapActivity)getActivity();
                        mainActivity.updateDevices();
                        // The saved selection is restored once, when the devices have their
                        // cluster items; selectMarker finds nothing before.
                        if(savedInstanceState!=null){
                            loadSavedInstanceState();
                            savedInstanceState = null;
                        }
                    }

                } catch (Exception e) {

                    Log.e("Get Devices Error",e.getMessage());
                }
            }
        };
    }

    /** Método que realiza una solicitud GET para obtener las unidades.
     */
    private void getDevices() {
        // The full unit list for this user's code; it is requested only from the groups handler.
        String requestURL = goURL + "devices/" + session.getUserCode() + "/all";
        getRequest(requestURL,null,this.getDevicesSuccessHandler(),false);
    }

    /** Agrega una nueva ubicación de la unidad al mapa.
     * @param device objeto DeviceElement.
     */
    private void setDeviceMarker(DeviceElement device) {
        // Does nothing while the session hides units. The manager re-clusters after each add, so
        // the units are regrouped as they arrive.
        if(session.showDevices()) {
            try {
                MyClusterItem myClusterItem = new MyClusterItem(device.getLatitude(), device.getLongitude(), device.getName(), "", device);
                clusterItems.add(myClusterItem);
                mClusterManager.addItem(myClusterItem);
                mClusterManager.cluster();
                // When the arriving device is the one selected, its panel is refilled through
                // openMarker with the new item's marker, so live updates keep the panel current.
                if (selectedDevice!=null && device.getId().equals(selectedDevice.getId())){
                    openMarker(myClusterItem.getMarker());
                }
            }catch (Exception e){
                Log.e("Error 12389",e.getMessage());
            }
        }
    }

    /** Inicializa la posicion del mapa con acercamiento.
     */
    private void initMapPosition() {
        // The camera starts at fixed coordinates, then animates to zoom 6 and enables the map
        // toolbar.
        gmap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.6619223, -100.4202031)));
        gmap.animateCamera(CameraUpdateFactory.zoomTo(6));
        gmap.getUiSettings().setMapToolbarEnabled(true);
    }

    /** Inicializa al vista en default.
     */
    private void initInfoView() {
        // The panel, street view button and history panel start hidden. historyInfoView is found
        // only here, and setHistoryMarkers reaches it only when history points exist.
        mapInfoView.setVisibility(View.GONE);
        streetViewButton.setVisibility(View.GONE);
        historyInfoView = (LinearLayout) self.findViewById(R.id.history_view_layout);
        historyInfoView.setVisibility(View.GONE);
    }

    /** Verifica el permiso de ubicación y activa la ubicación del usuario en el mapa.
     */
    private void checkPermissions() {
        // With permission the my-location layer is enabled at once; otherwise the request goes to
        // the activity, and this method does not enable the layer later.
        if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            gmap.setMyLocationEnabled( true );
        } else {
            ActivityCompat.requestPermissions( getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION  }, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
        }
    }

    /** Manejador de proceso exitoso del reporte de histórico para guardar los puntos de ubicación.
     * @return Objeto listener HistoryReportSuccessHandler
     */
    private Response.Listener<JSONObject> getHistoryReportSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress dialog is hidden and the history list replaced before parsing. A
                // response without "report" leaves the list empty and draws nothing.
                prgDialog.hide();
                historyConnectionElementsList = new ArrayList<>();
                try {
                    printErrors(response);
                    if(response.has("report")) {
                        JSONArray connectionsArray = response.getJSONArray("report");
                        for (int i = 0; i<connectionsArray.length(); i++) {
                            ConnectionElement connectionElement = new ConnectionElement(connectionsArray.getJSONObject(i));
                            historyConnectionElementsList.add(connectionElement);
                        }
                        setHistoryMarkers();
                    }

                }catch (Exception e){
                    Toast.makeText(getActivity(),getResources().getString(R.string.error_generic),Toast.LENGTH_LONG).show();
                    Log.e("Error history",e.getMessage());
                }
            }
        };
    }

    /** Recibe datos de reporte de histórico del vehículo. Para ello se debe contar con el IMEI del dispositivo, la cadena de la hora inicial
     * y la cadena de la hora final.
     * @throws JSONException
     */
    private void getHistoryReportData(String imei,String initialString, String finalString) throws JSONException {
        // Sends date_range as "start - end", each formatted dd/MM/yyyy HH:mm, and nests one IMEI
        // as {"imei": "<value>"}. The quick reports in postReport send an array there instead.
        Log.wtf("DATES", initialString + " - " + finalString);
        JSONObject params = new JSONObject();
        params.put("type","json");
        params.put("report_type", "historic");
        params.put("commit","show");
        params.put("date_range",initialString + " - " + finalString);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei",imei);
        params.put("imei",imeiJSONObject);
        postRequest(railsURL + "reports",params,getHistoryReportSuccessHandler(),false);
    }

    /** ConFigura el PostReport para obtener reportes rápidos de los iconos que son odómetro, paradas, velocidad y temperatura.
     * @throws JSONException
     */
    public void postReport( String reportType, String startDateTime, String endDateTime,
                            ArrayList<String> deviceImeis,
                            String speedValue) throws JSONException {

            // A new progress dialog is made on each call; both the success and the error listener
            // dismiss it.
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage("Generando Reporte");
            mProgressDialog.show();

        // The reports URL comes from a string resource rather than railsURL.
        String reportsURL = getResources().getString(R.string.rails_api_domain) + "reports";

        JSONObject settings = new JSONObject();
        settings.put("type", "xlsx");
        settings.put("report_type", reportType);
        settings.put("commit", "download");
        settings.put("date_range", startDateTime + " - " + endDateTime);
        // Only the speeding report carries max_speed; the other types ignore speedValue.
        if(reportType.equalsIgnoreCase( "speeding")) {
            settings.put("max_speed", speedValue);
        }

        // The IMEI list becomes a JSON array wrapped as {"imei": [...]}, so several units can
        // share one report.
        JSONArray imeisJSONArray = new JSONArray(deviceImeis);
        JSONObject imeiJSONObject = new JSONObject();
        imeiJSONObject.put("imei", imeisJSONArray);

        settings.put("imei", imeiJSONObject);

        Log.wtf("Json debug",settings.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, reportsURL, settings, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressDialog.dismiss();
                try {
                    // getString also turns a JSON boolean into text, so both "true" and true count
                    // as success; the report object must then hold url and file_name.
                    if(response.getString("success").equals("true")) {
                        Toast.makeText(getContext(), "Reporte en proceso", Toast.LENGTH_LONG).show();
                        JSONObject reportValuesJSONObject = response.getJSONObject("report");
                        String downloadUrl = reportValuesJSONObject.getString("url");
                        String fileName = reportValuesJSONObject.getString("file_name");
                        Log.wtf("downloadUrl",downloadUrl);
                        Log.wtf("jsonObject",reportValuesJSONObject.toString());

                        // The task is named after the server's file_name. Whether it runs now or
                        // waits depends on both storage permissions below.
                        DownloadQuickReportTask downloadTask = new DownloadQuickReportTask(getActivity(),fileName);
                        int permissionCheckWrite = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheckRead = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        // The download starts only when both storage permissions are held.
                        // Otherwise permission is requested and the download waits for the answer.
                        if(permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                            downloadTask.execute(downloadUrl);
                        }else{
                            pendingDownload = downloadTask.awaitPermission(downloadUrl);
                            requestPermissions(PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
                        }
                    }else{
                        /*React to failed report*/
                        Toast.makeText(getContext(),getResources().getString(R.string.error_success_report),Toast.LENGTH_LONG).show();

                        Log.wtf("Server respuesta",response.getString("success"));
                        Log.wtf("Server respuesta errores",response.getString("errors"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*React to failed request*/
                mProgressDialog.dismiss();
                // A null networkResponse means no HTTP response arrived, such as after a timeout
                // or with no connection, and only then is the generic toast shown. For an HTTP
                // error status, only the code is logged.
                NetworkResponse response = error.networkResponse;
                if(response == null) {
                    Toast.makeText(getContext(),getResources().getString(R.string.error_generic), Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                }else {
                    Log.e("Response Error", "Respuesta no nula: " + response.statusCode);
                }
            }
        }){
            @Override
            public HashMap<String, String> getHeaders() {
                // Each request sends the session access token and the device's ANDROID_ID. A
                // failure while filling the map is caught, so the headers put before it are still
                // returned.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put("Accept", "application/json");
                    params.put("X-Api-Key", session.getUserAccessToken());
                    params.put("App", "APP_ID");
                    params.put("UUID", android_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // The 120000 ms timeout with 0 retries gives report generation two minutes and never
        // resubmits the POST. Caching is off, so each button press makes a new request.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(retryPolicy);
        Utility.getRequestQueue(getContext()).add(jsonRequest);
    }

    /** Genera las opciones de la línea entre los puntos del histórico.
     * @return objeto PolylineOptions.
     */
    private PolylineOptions polylineOptions(){
        // Style of the history route line: the dark primary colour, 5 px wide.
        PolylineOptions options = new PolylineOptions();
        options.color(getResources().getColor(R.color.colorPrimaryDark));
        options.width(5);
        return options;
    }

    /** Le coloca el icono respectivo al marcador de acuerdo a una acción realizada como motor encendido, nueva
     * ubicación, etc.
     * @return Nombre del icono.
     */
    private String getHistoryMarkerIconName(ConnectionElement connection,int index) {

        // The checks run in priority order: position 0 is always the start icon and the last
        // position the end icon, then speed alert, ignition on, ignition off, a speed text equal
        // to "0.0 km/h" ignoring case, and otherwise a plain location. A report with one point
        // gets only the start icon.
        if(index == 0) {
            return "inicio";
        }else if(index == (historyConnectionElementsList.size()-1)) {
            return "icono_final_chico";
        }else if(connection.getSpeedAlert()) {
            return "velocidad";
        }else if(connection.isIgnitionOn()) {
            return "motor_encendido_chico";
        }else if(connection.isIgnitionOff()){
            return "motor_apagado_chico";
        }else if(connection.getSpeed().equalsIgnoreCase("0.0 km/h")) {
            return "icono_parado_chico";
        }else{
            return "nueva_ubicacion_chico";
        }
    }

    /** Respuesta en formato JSON con los valores necesarios de markers (point of interest).
     * @return Objeto listener MarkersSuccessHandler
     */
    private Response.Listener<JSONObject> getMarkersSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each point of interest is drawn as it is parsed and added to the list
                    // getPointsOfInterest created. A response without "markers" throws and shows
                    // the invalid JSON toast.
                    JSONArray locationsArray = response.getJSONArray("markers");
                    for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject locationObject = locationsArray.getJSONObject(i);
                        LocationElement locationElement = new LocationElement(locationObject);
                        setPointOfInterestMarker(locationElement);
                        pointsOfInterestList.add(locationElement);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Error ocurrido, JSON inválido", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        };
    }

    /** Solicita peticion GET de puntos de interés.
     */
    private void getPointsOfInterest() {
        pointsOfInterestList = new ArrayList<>();
        getRequest(railsURL + "markers",null, this.getMarkersSuccessHandler(),false);
    }

    /** Agrega al mapa el marcador de un punto de interés (POI).
     */
    public void setPointOfInterestMarker(LocationElement locationElement) {
        // The icon side is a tenth of the screen width. Anchor (0.5, 0) puts the info window at
        // the top centre of the icon.
        int screenWidth = this.getMetrics().widthPixels;
        Marker marker = gmap.addMarker(new MarkerOptions().position(locationElement.getLocation()).draggable(false).title(locationElement.getLocationElementName()));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("punto_de_interes", screenWidth / 10, screenWidth / 10)));
        marker.setInfoWindowAnchor((float) 0.5, (float) 0);
        pointsOfInterestMarkersList.add(marker);
        // Also stored in markersList, which deletePreviousMarker scans by title.
        markersList.add(marker);
    }

    /** Respuesta requerida en el servicio GEOFENCE para los tipos de vallas geográficas polygonales.
     * @return Objeto listener GeofenceSuccessHandler
     */
    private Response.Listener<JSONObject> getGeofenceSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or null risk_zone counts as false, so riskZones keeps one entry
                    // per zone, in step with polygonalZonesList. The zone names and ids go to the
                    // session even when geofences are hidden.
                    polygonalZonesList = new ArrayList<>();
                    ArrayList<Boolean> riskZones = new ArrayList<>();
                    ArrayList<LocationElement> polygonalGeofenceitems = new ArrayList<>();
                    JSONArray polygonalZonesArray = response.getJSONArray("geofences");
                    for (int i = 0; i<polygonalZonesArray.length(); i++) {
                        ArrayList<LocationElement> pointsArray = new ArrayList<>();
                        JSONObject polygonalZone = polygonalZonesArray.getJSONObject(i);
                        LocationElement polygonalGeofenceItem = new LocationElement();
                        polygonalGeofenceItem.setLocationElementName(polygonalZone.getString("name"));
                        polygonalGeofenceItem.setLocationElementId(polygonalZone.getString("id"));
                        polygonalGeofenceitems.add(polygonalGeofenceItem);
                        if(polygonalZone.has("risk_zone") && !polygonalZone.isNull("risk_zone")) {
                            riskZones.add(polygonalZone.getBoolean("risk_zone"));
                        }else{
                            riskZones.add(false);
                        }
                        // Every zone must have polygon_points; if one lacks it, the whole handler
                        // stops and the generic error toast is shown.
                        JSONArray polygonalZonePointsJSONArray = polygonalZone.getJSONArray("polygon_points");
                        for(int j = 0; j<polygonalZonePointsJSONArray.length(); j++) {
                            JSONObject point = polygonalZonePointsJSONArray.getJSONObject(j);
                            LocationElement locationElement = new LocationElement();
                            locationElement.setLocationFreomJSONObject(point);
                            pointsArray.add(locationElement);
                        }
                        polygonalZonesList.add(pointsArray);
                    }
                    session.setPolygonalZoneList(polygonalGeofenceitems);
                    if(session.showGeofences()) {
                        setPolygonalZones(riskZones);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                    Log.e("Geofence Error",e.getMessage());
                }
            }
        };
    }

    /** Solicita peticion GET de geofences.
     */
    private void getPolygonalGeofences() {
        getRequest(railsURL + "geofences",null, this.getGeofenceSuccessHandler(),false);
    }

    /** Genera las opciones del polígono con el color según si es zona de riesgo.
     * @return options
     */
    private PolygonOptions polygonOptions(Boolean riskZone){
        // The Boolean is unboxed: risk zones get the red translucent fill and others the black
        // one, both with a 5 px stroke.
        PolygonOptions options = new PolygonOptions();
        if(riskZone) {
            options.fillColor(getResources().getColor(R.color.redAlphaColor));
        }else{
            options.fillColor(getResources().getColor(R.color.blackAlphaColor));
        }
        options.strokeWidth(5);
        return options;
    }

    /** Dibuja en el mapa las zonas poligonales a partir de sus vértices.
     */
    private void setPolygonalZones(ArrayList<Boolean> riskZones) {
        // Each vertex list becomes one polygon, in list order, with the fill chosen from riskZones
        // at the same index.
        polygonsList = new ArrayList<>();
        for (int i = 0; i<polygonalZonesList.size(); i++){
            ArrayList<LocationElement> polygonArrayList = polygonalZonesList.get(i);
            PolygonOptions polygonOptions = polygonOptions(riskZones.get(i));
            for(int j = 0; j< polygonArrayList.size(); j++) {
                LocationElement polygonElement = polygonArrayList.get(j);
                polygonOptions.add(polygonElement.getLocation());
            }
            polygonsList.add(gmap.addPolygon(polygonOptions));
        }
    }

    /** Maneja la respuesta del proceso exitoso interpretando la respuesta JSON del listado de geofences circulares.
     * @return Objeto listener CircleGeofenceSuccessHandler
     */
    private Response.Listener<JSONObject> getCircleGeofenceSuccessHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each zone is parsed with the "circular" mode of LocationElement and stored
                    // in the session before drawing, so the session list is filled even when
                    // geofences are hidden.
                    JSONArray circularZonesArray = response.getJSONArray("circular_geofences");
                    circularZonesList = new ArrayList<>();
                    for (int i = 0; i<circularZonesArray.length(); i++) {
                        JSONObject circularZone = circularZonesArray.getJSONObject(i);
                        LocationElement locationElement = new LocationElement(circularZone, "circular");
                        circularZonesList.add(locationElement);
                    }
                    session.setCircularZoneList(circularZonesList);
                    if(session.showGeofences()) {
                        setCircularZones();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                    Log.e("Circulas Geofences",e.getMessage());
                }
            }

        };
    }

    /** Solicita peticion GET de los geofences circulares.
     */
    private void getCircularGeofences() {
        routesList = new ArrayList<ArrayList<LocationElement>>();
        getRequest(railsURL + "circular_geofences",null, this.getCircleGeofenceSuccessHandler(),false);
    }
    /** Genera las opciones del circulo de la zona geofence circular con el color según si es zona de riesgo.
     * @return options
     */
    private CircleOptions circleOptions(Boolean riskZone){
        CircleOptions options = new CircleOptions();
        if(riskZone) {
            options.fillColor(getResources().getColor(R.color.redAlphaColor));
        }else{
            options.fillColor(getResources().getColor(R.color.blackAlphaColor));
        }
        options.strokeWidth(5);
        return options;
    }

    /** Agrega circulo a la zona geofence.
     */
    private void setCircularZones() {
        // Each zone becomes one circle around its location, with its radius in metres as the Maps
        // API uses for circles and with the fill chosen by its risk flag.
        circleList = new ArrayList<>();
        for (int i = 0; i<circularZonesList.size(); i++){
            LocationElement circularLocationElement = circularZonesList.get(i);
            CircleOptions circleOptions = circleOptions(circularLocationElement.getLocationElementRiskZone());
            circleOptions.center(circularLocationElement.getLocation());
            circleOptions.radius(circularLocationElement.getLocationElementRadius());
            circleList.add(gmap.addCircle(circleOptions));
        }
    }

    /** Elimina el histórico del mapa.
     */
    public void deleteHistoryRoutes(View view){
        // Empties the history lists, removes all cluster items and every overlay, then fetches all
        // map data again. setHistoryMarkers then draws nothing from the empty list. gmap and
        // mClusterManager must already exist.
        System.out.println("deleteHistory");
        historyConnectionElementsList = new ArrayList<>();
        historyMarkersList = new ArrayList<>();
        mClusterManager.clearItems();
        gmap.clear();
        getMapData();
        setHistoryMarkers();
        historyInfoView.setVisibility(View.GONE);
    }

    /** Dibuja el histórico de rutas en el mapa.
     */
    private void setHistoryMarkers(){
        // The panel is shown only when there is at least one point. Each point gets a marker whose
        // icon is chosen by its index, and the polyline joins the points in report order.
        historyMarkersList = new ArrayList<>();
        PolylineOptions polylineOptions = polylineOptions();
        if(historyConnectionElementsList != null) {
            for (int i = 0; i < historyConnectionElementsList.size(); i++) {
                historyInfoView.setVisibility(View.VISIBLE);
                ConnectionElement connectionElement = historyConnectionElementsList.get(i);
                LatLng position = connectionElement.getLocation();
                Marker historyMarker = gmap.addMarker(new MarkerOptions().position(position).draggable(false));
                int size = getMetrics().widthPixels / 10;
                polylineOptions.add(position);
                historyMarker.setIcon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(getHistoryMarkerIconName(connectionElement, i), size, size)));
                historyMarkersList.add(historyMarker);

            }
            // LatLngBounds.Builder.build throws without any included point, so the line and the
            // camera fit are done only for a non-empty history. With padding 0, the route fills
            // the map edge to edge.
            if(historyConnectionElementsList.size()>0){
                gmap.addPolyline(polylineOptions);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for(Marker marker: historyMarkersList) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                int padding = 0; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                gmap.animateCamera(cu);
            }
        }
    }

    /*        FECHAS     */

    private String getYesterdayDate() {
        // Formats with SimpleDateFormat use the default locale and time zone; these two helpers
        // give yesterday's date and now, as dd/MM/yyyy and dd/MM/yyyy HH:mm.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    private String getTodayDate() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    private String getTodayTime() {
        // Twelve-hour clock with an AM/PM marker, such as "08:30 AM".
        DateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    private String getYesterdayDateWithFormat(String formatString) {
        DateFormat dateFormat = new SimpleDateFormat(formatString);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    private String getTodayDateWithFormat(String formatString) {
        DateFormat dateFormat = new SimpleDateFormat(formatString);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Calendar.add on HOUR moves the time back by twelve hours and crosses midnight as needed: at
     * 08:30 the result is the previous day at 20:30.
     */
    private String getTodayDateMinus12Hours() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -12);
        return dateFormat.format(cal.getTime());
    }

    private String getTodayTimeMinus12Hours() {
        DateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -12);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Shows the selected unit's route for the last 12 hours. Old history and overlays are cleared
     * first. With no unit selected, the null IMEI access is caught and the history error toast is
     * shown.
     */
    public void historyButtonWasPressed(View view) {
        deleteHistoryRoutes(null);
        String initialString;
        String finalString;

        initialString = getTodayDateMinus12Hours();
        finalString = getTodayDate();

        try {
            getHistoryReportData(selectedDevice.getImei(),initialString, finalString);
        }catch (Exception e) {
            Toast.makeText(getActivity(),R.string.error_map_history_report_json,Toast.LENGTH_LONG).show();
        }
    }

    public void odometerButtonWasPressed(View view) {

        try {
            ArrayList<String> imeisArray = new ArrayList<>();
            imeisArray.add(selectedDevice.getImei());
            // Requests an odometer report for the selected unit over the last 12 hours; with no
            // unit selected, the exception is caught and the generic error toast is shown.
            postReport("odometer", getTodayDateMinus12Hours(), getTodayDate(),imeisArray, "");
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
        }
    }

    public void speedButtonWasPressed(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Límite de velocidad");
        // The current view is given as parent only for layout parameters; the input is not
        // attached to it, because the dialog shows it.
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.speed_text_input, (ViewGroup) getView(), false);
        final EditText input = (EditText) viewInflated.findViewById(R.id.input);

        builder.setView(viewInflated);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The speed must pass isInteger before any report is sent; it is then sent as the
                // typed text in max_speed.
                if(!isInteger(input.getText().toString())){
                    Toast.makeText(getActivity(),"Escriba un valor numérico para la velocidad",Toast.LENGTH_LONG).show();
                }else{
                    dialog.dismiss();
                    try {
                        ArrayList<String> imeisArray = new ArrayList<>();
                        imeisArray.add(selectedDevice.getImei());
                        postReport("speeding", getTodayDateMinus12Hours(), getTodayDate(), imeisArray, input.getText().toString());
                    }catch (Exception e){
                        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public static boolean isInteger(String s) {
        return isInteger(s,10);
    }

    /**
     * Empty text is rejected. A leading '-' is allowed only when digits follow, and every other
     * character must be a digit in the radix according to Character.digit. So "-12" passes, while
     * "-", "+5" and "1-2" fail. Only characters are checked, so a number beyond the int range
     * still passes.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    public void stopsButtonWasPressed(View view) {
        try {
            ArrayList<String> imeisArray = new ArrayList<>();
            imeisArray.add(selectedDevice.getImei());
            // Same 12-hour window and single-IMEI list as the other quick reports, with report
            // type "stops".
            postReport("stops", getTodayDateMinus12Hours(), getTodayDate(), imeisArray,"");
        }catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
        }
    }

    public void temperatureButtonWasPressed(View view) {
        try {
            ArrayList<String> imeisArray = new ArrayList<>();
            imeisArray.add(selectedDevice.getImei());
            // Temperature report for the selected unit over the same 12-hour window, with no speed
            // value.
            postReport("temperature", getTodayDateMinus12Hours(), getTodayDate(),imeisArray, "");
        }catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;

        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

        // The cluster manager gets the custom renderer. Clicking a unit zooms to it and returns
        // true, which consumes the click so the map's default marker handling does not run.
        mClusterManager = new ClusterManager<MyClusterItem>(getContext(), gmap);
        mClusterManager.setRenderer(new MyClusterRenderer(getContext(), gmap, mClusterManager));

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyClusterItem>() {
            @Override
            public boolean onClusterItemClick(final MyClusterItem myClusterItem) {
                zoomToPosition(myClusterItem);
                return true;
            }
        });

        // The manager must get camera-idle events to re-cluster as the zoom changes and marker
        // clicks to dispatch its item clicks. Closing an info window is handled by MarkerInfo.
        gmap.setOnCameraIdleListener(mClusterManager);
        gmap.setOnMarkerClickListener(mClusterManager);
        gmap.setOnInfoWindowCloseListener(new MarkerInfo(this));
        // initInfoViewComponents must run before initInfoView, because the latter hides
        // mapInfoView and streetViewButton, which are looked up in the former.
        checkPermissions();
        initInfoViewComponents();
        initInfoView();
        initMapPosition();
    }

    @Override
    public DisplayMetrics getMetrics() {
        // Reads the display size anew on each call, so rotation is reflected; it needs an attached
        // activity.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    public GoogleMap getMap() {
        return this.gmap;
    }

    @Override
    public ArrayList<Marker> getPointsOfInterestMarkersList() {
        return pointsOfInterestMarkersList;
    }

    @Override
    public void infoWindowHide() {
        streetViewButton.setVisibility(View.GONE);
        mapInfoView.setVisibility(View.GONE);
        // Clearing the selection stops setDeviceMarker from reopening the panel when that unit
        // next updates.
        selectedDevice = null;
    }

    @Override
    public void infoWindowShow() {
        streetViewButton.setVisibility(View.VISIBLE);
        mapInfoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void fillMapInfoView(Marker marker) {
        // Distance units come from the session's odometer setting and temperature units from its
        // temperature setting, and the marker's tag becomes the selected unit. The temperature and
        // battery rows are shown only when the session enables them.
        int unit = session.getOdometer();
        int temperatureUnit = session.getTemperature();
        selectedDevice = (DeviceElement) marker.getTag();
        DeviceElement device = (DeviceElement) marker.getTag();
        nameTextView.setText(device.getName());
        cityTextView.setText(device.getCity());
        streetTextView.setText(device.getAddress());
        referenceTextView.setText(device.getReference());
        referenceDistanceTextView.setText(device.getDistanceWithUnit(unit));
        updateTimeTextView.setText(device.getLastConnection());
        engineStatusImageView.setImageResource(device.engineStatusImage());
        orientationImageView.setImageResource(device.orientationImage());
        speedTextView.setText(device.getSpeedWithUnit(unit));
        odometerTextView.setText(device.getOdometerWithUnit(unit));
        flagTextView.setText(device.getEventTypeName());

        if(((MapActivity)getActivity()).getSession().getShouldShowTemperature()) {
            temperatureImageView.setVisibility(View.VISIBLE);
            temperatureTextView.setVisibility(View.VISIBLE);
            temperatureTextView.setText(device.getTemperatureWithUnit(temperatureUnit));
        }else{
            temperatureImageView.setVisibility(View.GONE);
            temperatureTextView.setVisibility(View.GONE);
        }

        if(((MapActivity)getActivity()).getSession().getShouldShowBattery()) {
            batteryLabelTextView.setVisibility(View.VISIBLE);
            batteryTextView.setVisibility(View.VISIBLE);
            batteryTextView.setText(device.getBatteryPercentage());
        }else{
            batteryLabelTextView.setVisibility(View.GONE);
            batteryTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public ArrayList<Marker> getHistoryMarkersList() {
        return this.historyMarkersList;
    }

    /** Conexión a WebSocket.
     */
    private void connectWebSocket() {

        // A malformed URL logs and returns without creating a client. Other exceptions are only
        // logged, and the method goes on with the URI it has.
        URI uri = null;
        try {
            String ws_url = session.getWebSocketUrl();
            uri = new URI(ws_url);

        } catch (URISyntaxException e1) {
            Log.e("GetSocketURI",e1.getMessage());
            return;
        }catch (Exception e){
            Log.e("Error connecting socket",e.getMessage());
        }

        HashMap<String,String> requestHeaders = new HashMap<>();
        requestHeaders.put("Access-Control-Allow-Origin","*");

        // Uses the RFC 6455 draft with a 10000 ms connect timeout. The callbacks run off the main
        // thread, so the work that touches the fragment is posted to the UI thread.
        mWebSocketClient = new WebSocketClient(uri, new Draft_6455(), requestHeaders, 10000) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
            }

            @Override
            public void onMessage(String s) {
                final String message = s;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.wtf("Websocket",message);
                            // Only messages whose first character is "3" are handled. The text is
                            // split on "|", quoted because split takes a regular expression, and
                            // the second field is taken as the IMEI; for "3|abc|x" that is "abc".
                            // An empty or one-field message throws, and the error is logged.
                            if(String.valueOf(message.charAt(0)).equals("3")){
                                String[] fullString = message.split(Pattern.quote("|"));
                                String receivedImei = fullString[1];
                                if(!imeisToUpdate.contains(receivedImei)) {
                                    imeisToUpdate.add(receivedImei);
                                }
                            }
                        }catch (Exception e){
                            Log.e("Error in message",e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onClose(int i, final String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
                // closeConnections sets socketShouldStayOpen to false before closing the socket.
                // A deliberate close therefore schedules no reconnect; any other close or error
                // retries after 10000 ms.
                if(socketShouldStayOpen) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.socket_error_connection, Toast.LENGTH_LONG).show();
                            // The retry is posted to connectWebsocketHandler so that the
                            // removeCallbacksAndMessages(null) in closeConnections also cancels a
                            // reconnect that is still pending.
                            connectWebsocketHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectWebSocket();
                                }
                            }, 10000);
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception e) {
                // Same reconnect as onClose: while the socket should stay open, a toast is shown
                // and connectWebSocket runs again after 10000 ms on connectWebsocketHandler.
                Log.i("Websocket", "Error " + e.getMessage());
                e.printStackTrace();
                if(socketShouldStayOpen) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.socket_error_connection, Toast.LENGTH_LONG).show();
                            connectWebsocketHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectWebSocket();
                                }
                            }, 10000);
                        }
                    });
                }
            }
        };

        try {
            // For a wss URI, the socket is made from a TLS context with the default key and trust
            // managers and must be set before connect(). Other schemes use the library's plain
            // socket.
            if(uri.toString().split("://")[0].equalsIgnoreCase("wss")) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Usa los TrustManager por defecto del sistema para validar el certificado del servidor
                sc.init(null, null, new SecureRandom());
                SSLSocketFactory factory = sc.getSocketFactory();
                mWebSocketClient.setSocket(factory.createSocket());
            }
        }   catch (Exception e) {
            e.printStackTrace();
        }

        // connect() returns at once and opens the connection on the library's own thread; the
        // outcome arrives through onOpen, onClose or onError.
        mWebSocketClient.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the report download that waited for the storage permissions.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && pendingDownload != null) {
            pendingDownload.onPermissionsResult(grantResults);
            // Cleared so that a later answer with the same request code does not start the same
            // task again.
            pendingDownload = null;
        }
    }
}
