/*
 * Shows a vehicle's track and live position on an AMap 2D map. In interactive mode it also places
 * the phone's location beside the device, with a joining line and a distance readout in the phone
 * marker's info window. setTrackingSource converts the GPS points into mLatLngList, which
 * drawPolyLine and the null case of updateLocationMarkerPosition read. initLocationMarker must run
 * before any call that touches mLocationMarker. Every info window goes through the adapter set in
 * the constructor: it returns the base's mView while mShowCustomInfoWindow is set and otherwise
 * leaves AMap's default title-and-snippet window. Address lookups and location fixes arrive later
 * through SDK callbacks.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.TrackingBase;
import com.telvario.vehicle.handler.nmap.utils.GaoDeConverter;
import com.telvario.vehicle.model.GPSPoint;

import java.util.List;

public class TrackingGaoDe extends TrackingBase implements AMapLocationListener {
    private static final String TAG = "TrackingGaoDe";
    private AMapLocationClient mLocationClient;
    private Polyline mDistancePolyLine;
    private AMap.OnMapLoadedListener mListener;
    private MapView mMapView;
    private AMap mMap;
    private Marker mLocationMarker;
    /**
     * AMap-coordinate copy of the tracking source. It is replaced on each setTrackingSource call
     * and stays null until the first one.
     */
    private List<LatLng> mLatLngList;
    /**
     * Created lazily by showCellTowerCircle and reset to null by clear().
     */
    private Circle mCircle;
    private GeocodeSearch mGeocodeSearch;
    /**
     * Holds only the latest caller's listener. The single search callback reads it when each
     * result arrives.
     */
    private OnGetAddressListener mAddressListener;

    public TrackingGaoDe(Context context, MapView mapView) {
        super(context);
        this.mMapView = mapView;
        mMap = mapView.getMap();
        // Forwards the map-loaded event to the listener from setOnMapLoadListener, which must be
        // set before the map finishes loading.
        mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mListener.onMapLoaded();
            }
        });

        // Returning null from both methods lets AMap draw its default window from the marker's
        // title and snippet, which onLocationChanged fills in. getInfoWindow returns mView instead
        // whenever mShowCustomInfoWindow is true, for every marker.
        mMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return mShowCustomInfoWindow ? mView : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    @Override
    public void setMapType(int mapType) {
        super.setMapType(mapType);
        // The value is handed to the AMap SDK unchanged, so it must be one of AMap's map type
        // constants.
        mMap.setMapType(mapType);
    }

    @Override
    protected void drawPolyLine() {
        // Adds a new blue polyline of width 8 through every point in mLatLngList. Each call adds
        // another one, and setTrackingSource must have run first.
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.BLUE);
        polylineOptions.width(8);
        polylineOptions.addAll(mLatLngList);
        mMap.addPolyline(polylineOptions);
    }

    @Override
    public void moveCameraToCurrentPosition(GPSPoint current) {
        // The converter needs the Context to turn the GPS point into AMap coordinates.
        LatLng latLng = GaoDeConverter.point2LatLng(getContext(), current);
        moveCameraToCurrentPosition(latLng);
    }

    private void moveCameraToCurrentPosition(LatLng latLng) {
        // Always animates to the zoom held by the base class. Nothing in this class writes the
        // user's zoom back to it.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, getZoom());
        mMap.animateCamera(update);
    }

    @Override
    public void setOnMapLoadListener(Object listener) {
        // The argument must be an AMap.OnMapLoadedListener, because any other type fails the cast
        // with ClassCastException.
        this.mListener = (AMap.OnMapLoadedListener) listener;
    }

    @Override
    public void updateLocationMarkerPosition(GPSPoint location) {
        // A null location falls back to the tracking point at mCurrentPosition, so a track must
        // already be set. Both branches need initLocationMarker to have run.
        if(location == null) {
            mLocationMarker.setPosition(mLatLngList.get(mCurrentPosition));
        } else {
            mLocationMarker.setPosition(GaoDeConverter.point2LatLng(getContext(), location));
        }
    }

    @Override
    public void initLocationMarker(GPSPoint location) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        markerOptions.position(GaoDeConverter.point2LatLng(getContext(), location));
        mLocationMarker = mMap.addMarker(markerOptions);
    }

    @Override
    public void showCellTowerCircle(GPSPoint location) {
        final int positionType = location.getPosition();
        // Only position types other than 1 get the circle. For type 1, any existing circle stays
        // where it was.
        if (positionType != 1) {
            final LatLng latLng = GaoDeConverter.point2LatLng(getContext(), location);

            // The 500 m circle is added once and afterwards only re-centred, so repeated calls
            // don't stack circles until clear() drops it.
            if(mCircle == null) {
                CircleOptions options = new CircleOptions()
                        .center(latLng)
                        .radius(500)
                        .fillColor(Color.argb(100, 241, 214, 207))
                        .strokeColor(Color.parseColor("#F77773"))
                        .strokeWidth(5);
                mCircle = mMap.addCircle(options);
            } else {
                mCircle.setCenter(latLng);
            }
        }
    }

    @Override
    public void showRequestLocationType(GPSPoint point) {
        super.showRequestLocationType(point);

        final int positionType = point.getPosition();
        // Type 1 keeps the normal marker icon and every other type gets the other icon, the same
        // split as showCellTowerCircle.
        mLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(positionType == 1
                ? R.drawable.location_marker
                : R.drawable.location_lbs));

        // showInfoWindow goes through the adapter from the constructor, and the window is hidden
        // again after 5 s.
        mLocationMarker.setTitle("custom");
        mLocationMarker.showInfoWindow();
        runHideRequestLocationInfoWindowTask();
    }

    @Override
    public void clear() {
        mMap.clear();
        // The overlays made on first use are gone with it, so they are made again when next needed.
        mCircle = null;
        mCustomerMarker = null;
        mDeviceMarker = null;
    }

    private final Runnable mHideRequestLocationInfoWindowTask = new Runnable() {
        @Override
        public void run() {
            // Hides only the location marker's window, so the distance window on mCustomerMarker
            // stays open.
            mLocationMarker.hideInfoWindow();
        }
    };
    /**
     * 5 * 1000 = 5000 ms. An earlier pending hide is removed first, so a window shown again within
     * 5 s stays up for its own 5 s.
     */
    private void runHideRequestLocationInfoWindowTask() {
        mHandler.removeCallbacks(mHideRequestLocationInfoWindowTask);
        mHandler.postDelayed(mHideRequestLocationInfoWindowTask, 5 * 1000);
    }

    @Override
    public void setTrackingSource(List<GPSPoint> trackingSource) {
        super.setTrackingSource(trackingSource);
        // The converter builds the whole list, replacing any earlier one.
        mLatLngList = GaoDeConverter.pointList2LatLngList(getContext(), mTrackingSource);
    }

    /**
     * The search object is created on the first call. Later calls reuse it, and each result goes to
     * the listener of the latest call.
     */
    @Override
    public void getAddressByGPSPoint(GPSPoint point, final OnGetAddressListener listener) {
        mAddressListener = listener;
        // The search object is built once, together with its callback.
        if(mGeocodeSearch == null) {
            mGeocodeSearch = new GeocodeSearch(getContext());
            mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    String address;
                    // A null result sends the caller the fixed fallback text. Otherwise the
                    // formatted address is passed on.
                    if(regeocodeResult == null) {
                        address = "没有数据";
                    } else {
                        address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    }
                    mAddressListener.onGetAddress(address);
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                }
            });
        }
        // Converting here puts the point in AMap coordinates, which the query below then declares.
        final LatLng latLng = GaoDeConverter.point2LatLng(getContext(), point);
        // Query radius is 0. latLng is already in Gaode's coordinates, so none is converted again.
        mGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new
                LatLonPoint(latLng.latitude, latLng.longitude), 0,
                GeocodeSearch.AMAP));
    }

    @Override
    public void startInteractive() {
        if(mLocationClient == null) {
            // The client is given the application context rather than the context passed to this
            // object.
            mLocationClient = new AMapLocationClient(getContext().getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            // Requests a fix every 5 * 1000 = 5000 ms in high-accuracy mode.
            option.setInterval(5 * 1000);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(option);
        }

        // The isStarted guard stops repeated calls from setting this listener and starting the
        // client again.
        if(!mLocationClient.isStarted()) {
            mLocationClient.setLocationListener(this);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void stopInteractive() {
        // Does nothing before the first startInteractive. The client is stopped but kept for
        // reuse.
        if(mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stopLocation();
        }
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        // The location client exists only after startInteractive has run.
        if(mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        mMapView.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // onPause removed the pending hide, so a window still open on resume gets a fresh 5 s
        // timer. The null check covers a resume before initLocationMarker.
        if(mLocationMarker != null && mLocationMarker.isInfoWindowShown()) {
            runHideRequestLocationInfoWindowTask();
        }
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        // Drops a pending auto-hide so that it does not run while paused.
        mHandler.removeCallbacks(mHideRequestLocationInfoWindowTask);
    }

    private Marker mCustomerMarker;
    private Marker mDeviceMarker;

    /**
     * Customer position comes first, device second. Each marker is created on first use (again
     * after clear()) and only moved afterwards.
     */
    private void addMarker(LatLng customerLocation, LatLng deviceLocation) {
        if(mCustomerMarker != null) {
            mCustomerMarker.setPosition(customerLocation);
        } else {
            mCustomerMarker = mMap.addMarker(new MarkerOptions()
                    .position(customerLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.interactive_device)));
        }

        if(mDeviceMarker != null) {
            mDeviceMarker.setPosition(deviceLocation);
        } else {
            mDeviceMarker = mMap.addMarker(new MarkerOptions()
                    .position(deviceLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.interactive_gps_device)));
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored while the device position is unknown or the fix is null. In that case
        // neither interactive callback fires.
        if(mDeviceLocation != null && aMapLocation != null) {
            // Error code 0 marks a successful AMap fix. Any other code reports
            // onFindLocationError.
            if(aMapLocation.getErrorCode() == 0) {
                final LatLng customerLocation = new LatLng(aMapLocation.getLatitude(),
                        aMapLocation.getLongitude());
                final LatLng deviceLocation = GaoDeConverter.point2LatLng(getContext(),  mDeviceLocation);

                // The camera centres on the phone's own position, not on the device.
                moveCameraToCurrentPosition(customerLocation);
                addMarker(customerLocation, deviceLocation);
                // The previous line is removed first, so only one line ever joins the two
                // positions.
                if(mDistancePolyLine != null) {
                    mDistancePolyLine.remove();
                }
                mDistancePolyLine = mMap.addPolyline(new PolylineOptions()
                        .add(customerLocation, deviceLocation)
                        .width(5)
                        .color(Color.BLUE));

                // The title shows the straight-line distance, truncated to whole metres by the int
                // cast (87.6 becomes 87). The snippet shows the fix's address, and the default
                // window draws both unless mShowCustomInfoWindow is set.
                mCustomerMarker.setTitle("两者间的直线距离：" + (int) AMapUtils.calculateLineDistance(customerLocation,
                        deviceLocation) + "米");
                mCustomerMarker.setSnippet("当前位置：" + aMapLocation.getAddress());
                mCustomerMarker.showInfoWindow();

                // Reported after the markers, line and window are all updated.
                mInteractiveListener.onFindLocation();
            } else {
                mInteractiveListener.onFindLocationError();
            }
        }
    }
}
