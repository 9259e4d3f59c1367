/*
 * Replays a recorded track on a Baidu map. One marker is moved point by point along mLatLngList, a
 * blue line is drawn behind it, and an info window shows the serial number, speed and time.
 * PlaybackBase supplies the source list, the current index, the line list, the zoom and play(),
 * and the protected methods here override its hooks. setPlaybackSource must run before the marker
 * is created, because initLocationMarker and every position lookup read mLatLngList. Playback
 * starts from onMapLoaded once the map has loaded.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.PlaybackBase;
import com.telvario.vehicle.handler.nmap.utils.BaiDuConverter;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackBaiDu extends PlaybackBase implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMapLoadedCallback {
    private MapView mMapView;
    private BaiduMap mMap;

    /**
     * Converted positions kept parallel to mPlaybackSource, so mCurrentPosition indexes both.
     */
    private List<LatLng> mLatLngList;
    private Marker mLocationMarker;

    /****************** marker window info view **********************/
    private View mInfoView;
    /**
     * Text fields inside mInfoView, created by initPointInfoView and filled by
     * updateLocationMarker.
     */
    private TextView mSpeedView, mSerialNumber, mDateTime;


    public PlaybackBaiDu(Context context, MapView mapView) {
        super(context);
        this.mMapView = mapView;
        mMap = mMapView.getMap();
        mMap.setOnMapStatusChangeListener(this);
        mMap.setOnMapLoadedCallback(this);
    }


    @Override
    protected void initLocationMarker() {
        MarkerOptions mo = new MarkerOptions();
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        // Places the marker at the first point, so the track must not be empty.
        mo.position(mLatLngList.get(0));
        mLocationMarker = (Marker) mMap.addOverlay(mo);
    }

    @Override
    protected void initPointInfoView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mInfoView = inflater.inflate(R.layout.view_bd_map_info_window, null);
        mSerialNumber = (TextView) mInfoView.findViewById(R.id.text_serialnumber);
        mDateTime = (TextView) mInfoView.findViewById(R.id.text_datetime);
        mSpeedView = (TextView) mInfoView.findViewById(R.id.text_speed);
    }

    @Override
    public void clearPolyLine() {
        // The inherited list holds plain overlay objects, which are cast back to Polyline to
        // remove them; the list is then emptied so the same lines are not removed again.
        for (Object o : mPolyLineList) {
            ((Polyline) o).remove();
        }
        mPolyLineList.clear();
    }

    @Override
    protected void showInfoWindow() {
        // A new InfoWindow is built on each call at the current point, reusing the same view with
        // its latest text.
        InfoWindow infoWindow = new InfoWindow(mInfoView, mLatLngList.get(mCurrentPosition), -70);
        mMap.showInfoWindow(infoWindow);
    }

    @Override
    protected void updateLocationMarker() {
        GPSPoint gpsPoint = mPlaybackSource.get(mCurrentPosition);
        // The serial number is written only while the field is empty, so the first point's serial
        // stays for the whole playback.
        if (mSerialNumber.length() == 0) {
            mSerialNumber.setText(String.format("设备编码:%s", gpsPoint.getSerialNumber()));
        }
        // Speed is truncated to an int, so 59.8 shows as 59km/h.
        mSpeedView.setText(String.format("速度:%skm/h", (int) gpsPoint.getSpeed()));
        mDateTime.setText(String.format("时间:%s", Utils.millisecond2Date(gpsPoint.getTimeMilliSecond())));
        mLocationMarker.setPosition(mLatLngList.get(mCurrentPosition));
    }

    @Override
    protected void drawPolyLine() {
        // The subList end is exclusive, so at position 5 this draws points 4 and 5 as one segment;
        // the current position must be at least 1.
        drawPolyLine(mCurrentPosition - 1, mCurrentPosition + 1);
    }

    @Override
    protected void drawPolyLine(int start, int end) {
        PolylineOptions options = new PolylineOptions();
        options.color(Color.BLUE);
        options.width(8);
        options.points(mLatLngList.subList(start, end));
        // The overlay is kept so clearPolyLine can remove it later.
        mPolyLineList.add(mMap.addOverlay(options));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(getContext(), savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        mMapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The base teardown runs before the map view is destroyed.
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void setPlaybackSource(List<GPSPoint> gpsPointList) {
        super.setPlaybackSource(gpsPointList);

        // Rebuilt for each new source and sized to its point count.
        mLatLngList = new ArrayList<>(mPlaybackSource.size());
        mLatLngList.addAll(BaiDuConverter.pointList2LatLngList(mPlaybackSource));
    }

    @Override
    protected void moveCameraToCurrentPosition() {
        LatLng latLng = mLatLngList.get(mCurrentPosition);
        MapStatusUpdate camera = MapStatusUpdateFactory.newLatLngZoom(latLng, getZoom());
        mMap.setMapStatus(camera);
    }


    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Keeps the base zoom equal to the map's after a user zoom, so moveCameraToCurrentPosition
        // does not undo it.
        if (mapStatus.zoom != getZoom()) {
            setZoom(mapStatus.zoom);
        }
    }

    @Override
    public void onMapLoaded() {
        // Playback starts only after the map has finished loading.
        play();
    }
}
