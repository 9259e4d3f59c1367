/*
 * Draws a vehicle's track and live position on a Baidu map. In interactive mode it also shows the
 * phone's own location next to the device, with a joining line and a distance text.
 * setTrackingSource converts the GPS points into mLatLngList, which drawPolyLine and
 * updateLocationMarkerPosition read, and initLocationMarker must run before any method that moves
 * or restyles mLocationMarker. Camera moves use the zoom kept by the base class, and the zoom is
 * written back whenever the user finishes changing the map. Address lookups and location fixes
 * arrive later through SDK callbacks, which report to the listeners held in fields.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.TrackingBase;
import com.telvario.vehicle.handler.nmap.utils.BaiDuConverter;
import com.telvario.vehicle.model.GPSPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TrackingBaiDu extends TrackingBase implements BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapStatusChangeListener, BDLocationListener {
    private Marker mLocationMarker;
    private MapView mMapView;
    private BaiduMap mMap;
    private BaiduMap.OnMapLoadedCallback mListener;
    /**
     * Baidu-coordinate copy of the tracking source. It is rebuilt by each setTrackingSource call
     * and stays null until the first one.
     */
    private List<LatLng> mLatLngList;
    /**
     * Created lazily by showCellTowerCircle and reset to null by clear().
     */
    private Circle mCircle;
    private GeoCoder mGeoCoder;
    /**
     * Holds only the latest caller's listener. The single geocoder callback reads it when each
     * result arrives.
     */
    private OnGetAddressListener mAddressListener;
    private LocationClient mLocationClient;

    /**
     * Both map callbacks point at this object, so onMapLoaded and onMapStatusChangeFinish below
     * run when the map has loaded or a pan or zoom ends.
     */
    public TrackingBaiDu(Context context, MapView mapView) {
        super(context);
        this.mMapView = mapView;
        mMap = mapView.getMap();
        mMap.setOnMapLoadedCallback(this);
        mMap.setOnMapStatusChangeListener(this);
    }

    @Override
    protected void drawPolyLine() {
        // Adds a new blue polyline of width 8 through every point in mLatLngList. Each call adds
        // another overlay, and setTrackingSource must have run first.
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.BLUE);
        polylineOptions.width(8);
        polylineOptions.points(mLatLngList);
        mMap.addOverlay(polylineOptions);
    }

    @Override
    public void moveCameraToCurrentPosition(GPSPoint current) {
        LatLng latLng = BaiDuConverter.point2LatLng(current);
        moveCameraToCurrentPosition(latLng);
    }

    private void moveCameraToCurrentPosition(LatLng latLng) {
        // Uses the zoom held by the base class. onMapStatusChangeFinish keeps that zoom in step
        // with the user's own zooming, so following a point does not reset their zoom.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(latLng, getZoom());
        mMap.animateMapStatus(update);
    }

    @Override
    public void setOnMapLoadListener(Object listener) {
        // The argument must be a BaiduMap.OnMapLoadedCallback, because any other type fails the
        // cast with ClassCastException. onMapLoaded forwards to it.
        this.mListener = (BaiduMap.OnMapLoadedCallback) listener;
    }

    @Override
    public void updateLocationMarkerPosition(GPSPoint location) {
        // A null location falls back to the tracking point at mCurrentPosition, so a track must
        // already be set. Both branches need initLocationMarker to have run.
        if(location == null) {
            mLocationMarker.setPosition(mLatLngList.get(mCurrentPosition));
        } else {
            mLocationMarker.setPosition(BaiDuConverter.point2LatLng(location));
        }
    }

    @Override
    public void initLocationMarker(GPSPoint location) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        markerOptions.position(BaiDuConverter.point2LatLng(location));
        mLocationMarker = (Marker) mMap.addOverlay(markerOptions);
    }

    @Override
    public void showCellTowerCircle(GPSPoint location) {
        final int positionType = location.getPosition();
        // Only position types other than 1 get the circle. For type 1, any existing circle stays
        // where it was.
        if (positionType != 1) {
            final LatLng latLng = BaiDuConverter.point2LatLng(location);

            // The 500 m circle is added once and afterwards only re-centred, so repeated calls
            // don't stack circles until clear() drops it.
            if(mCircle == null) {
                CircleOptions options = new CircleOptions()
                        .center(latLng)
                        .radius(500)
                        .stroke(new Stroke(5, Color.parseColor("#F77773")))
                        .fillColor(Color.argb(100, 241, 214, 207));
                mCircle = (Circle) mMap.addOverlay(options);
            } else {
                mCircle.setCenter(latLng);
            }
        }
    }

    private final Runnable mHideInfoWindowTask = new Runnable() {
        @Override
        public void run() {
            // Calls the map-wide hideInfoWindow, so it closes whichever window the map is showing
            // at that moment.
            mMap.hideInfoWindow();
        }
    };
    /**
     * 5 * 1000 = 5000 ms. An earlier pending hide is removed first, so a window shown again within
     * 5 s stays up for its own 5 s.
     */
    private void runHideRequestLocationInfoWindow() {
        mHandler.removeCallbacks(mHideInfoWindowTask);
        mHandler.postDelayed(mHideInfoWindowTask, 5 * 1000);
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

        // The window shows mView anchored at the point itself, offset -70 on the y axis, and is
        // hidden again after 5 s.
        InfoWindow infoWindow = new InfoWindow(mView, BaiDuConverter.point2LatLng(point), -70);
        mMap.showInfoWindow(infoWindow);
        runHideRequestLocationInfoWindow();
    }

    @Override
    public void clear() {
        mMap.clear();
        // The overlays made on first use are gone with it, so they are made again when next needed.
        mCircle = null;
        mCustomerMarker = null;
        mDeviceMarker = null;
    }

    @Override
    public void setMapType(int mapType) {
        super.setMapType(mapType);
        // The value is handed to the Baidu SDK unchanged, so it must be one of BaiduMap's map type
        // constants.
        mMap.setMapType(mapType);
    }

    @Override
    public void setTrackingSource(List<GPSPoint> trackingSource) {
        super.setTrackingSource(trackingSource);
        // A fresh list replaces the old one on each call, sized to the source. A null
        // trackingSource fails here with a NullPointerException at size().
        mLatLngList = new ArrayList<>(trackingSource.size());
        mLatLngList.addAll(BaiDuConverter.pointList2LatLngList(mTrackingSource));
    }

    /**
     * The geocoder is created on the first call. Later calls reuse it, and each result goes to the
     * listener of the latest call.
     */
    @Override
    public void getAddressByGPSPoint(GPSPoint point, final OnGetAddressListener listener) {
        mAddressListener = listener;
        if(mGeoCoder == null) {
            mGeoCoder = GeoCoder.newInstance();
            mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    // A null result or any error code sends the caller the fixed fallback text
                    // instead of an address, so each delivered result produces exactly one
                    // onGetAddress call.
                    if(reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                        mAddressListener.onGetAddress("没有数据");
                    } else {
                        mAddressListener.onGetAddress(reverseGeoCodeResult.getAddress());
                    }
                }
            });
        }
        // The point is converted to Baidu coordinates before the lookup. The answer comes back
        // later through the callback above.
        final LatLng latLng = BaiDuConverter.point2LatLng(point);
        mGeoCoder.reverseGeoCode((new ReverseGeoCodeOption())
                .location(latLng));
    }

    @Override
    public void startInteractive() {
        // The client and its options are built once and kept across stop and start cycles.
        if(mLocationClient == null) {
            mLocationClient = new LocationClient(getContext());
            LocationClientOption option = new LocationClientOption();
            // bd09ll requests Baidu's own latitude/longitude system, so the fixes in
            // onReceiveLocation go onto the map without any conversion.
            option.setCoorType("bd09ll");
            // Requested so that getAddrStr in onReceiveLocation carries an address for the
            // distance text.
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            // Requests a fix every 1000 * 5 = 5000 ms.
            option.setScanSpan(1000 * 5);
            mLocationClient.setLocOption(option);
        }

        // The isStarted guard stops repeated calls from registering this listener twice.
        if(!mLocationClient.isStarted()) {
            mLocationClient.registerLocationListener(this);
            mLocationClient.start();
        }
    }

    @Override
    public void stopInteractive() {
        // Does nothing before the first startInteractive. The client is stopped but kept for
        // reuse.
        if(mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stop();
        }
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        // The geocoder exists only after the first address lookup.
        if(mGeoCoder != null) {
            mGeoCoder.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(getContext(), savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        mMapView.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        // Drops a pending auto-hide so that it does not run while paused.
        mHandler.removeCallbacks(mHideInfoWindowTask);
    }

    @Override
    public void onMapLoaded() {
        // Forwards to the listener from setOnMapLoadListener, which must be set before the map
        // finishes loading.
        mListener.onMapLoaded();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Stores the zoom the user settled on, so the next moveCameraToCurrentPosition animates at
        // that zoom.
        if(mapStatus.zoom != getZoom()) {
            setZoom(mapStatus.zoom);
        }
    }

    private Marker mCustomerMarker;
    private Marker mDeviceMarker;

    /**
     * Line from the phone's position to the device's position. It is replaced on each accepted
     * fix.
     */
    private Polyline mDistancePolyLine;
    /**
     * Device position comes first, own position second. Each marker is created on first use (again
     * after clear()) and only moved afterwards.
     */
    private void addMarker(LatLng deviceLocation, LatLng myLocation) {
        if(mCustomerMarker != null) {
            mCustomerMarker.setPosition(myLocation);
        } else {
            mCustomerMarker = (Marker) mMap.addOverlay(new MarkerOptions()
                    .position(myLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.interactive_device)));
        }

        if(mDeviceMarker != null) {
            mDeviceMarker.setPosition(deviceLocation);
        } else {
            mDeviceMarker = (Marker) mMap.addOverlay(new MarkerOptions()
                    .position(deviceLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.interactive_gps_device)));
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Fixes are ignored while the device position is unknown. In that case neither interactive
        // callback fires.
        if(mDeviceLocation != null) {
            // Only GPS and network fixes count. Any other location type reports
            // onFindLocationError.
            if(bdLocation.getLocType() == BDLocation.TypeGpsLocation
                    || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {

                final LatLng myLocation = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                final LatLng deviceLocation = BaiDuConverter.point2LatLng(mDeviceLocation);
                // The camera centres on the device, not on the phone.
                moveCameraToCurrentPosition(deviceLocation);
                addMarker(deviceLocation, myLocation);
                // The previous line is removed first, so only one line ever joins the two
                // positions.
                if(mDistancePolyLine != null) {
                    mDistancePolyLine.remove();
                }
                mDistancePolyLine = (Polyline) mMap.addOverlay(new PolylineOptions()
                        .points(Arrays.asList(myLocation, deviceLocation))
                        .width(5)
                        .color(Color.BLUE));
                // The text carries DistanceUtil's straight-line distance, truncated to whole
                // metres by the int cast (1234.8 becomes 1234), and the address that
                // setIsNeedAddress(true) requested.
                mLocationType.setText(String.format(Locale.getDefault(), "两者间的直线距离：%d米\n\n当前位置：%s",
                        (int) DistanceUtil.getDistance(myLocation, deviceLocation),
                        bdLocation.getAddrStr()));
                // Any open window is hidden first. A new one showing the same mView is then
                // anchored at the phone's position, offset -73 on y.
                mMap.hideInfoWindow();
                mMap.showInfoWindow(new InfoWindow(mView, myLocation, -73));
                mInteractiveListener.onFindLocation();
            } else {
                mInteractiveListener.onFindLocationError();
            }
        }
    }
}
