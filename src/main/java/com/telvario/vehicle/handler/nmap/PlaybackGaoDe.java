/*
 * Replays a recorded track on an AMap 2D map with the same flow as the Baidu playback.
 * setPlaybackSource converts the points to mLatLngList, the location marker steps along that list,
 * and each step adds a blue segment to the inherited line list. Point details go into the marker's
 * own title and snippet, so no separate info view is built and initPointInfoView does nothing.
 * Playback starts from onMapLoaded, and onCameraChangeFinish keeps the base zoom equal to the
 * map's.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.PlaybackBase;
import com.telvario.vehicle.handler.nmap.utils.GaoDeConverter;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackGaoDe extends PlaybackBase implements AMap.OnMapLoadedListener, AMap.OnCameraChangeListener {

    private MapView mMapView;
    private AMap mMap;
    private List<LatLng> mLatLngList;
    private Marker mLocationMarker;

    public PlaybackGaoDe(Context context, MapView mapView) {
        super(context);
        this.mMapView = mapView;
        mMap = mMapView.getMap();
        mMap.setOnMapLoadedListener(this);
        mMap.setOnCameraChangeListener(this);
    }


    @Override
    public void setPlaybackSource(List<GPSPoint> gpsPointList) {
        super.setPlaybackSource(gpsPointList);
        mLatLngList = new ArrayList<>(mPlaybackSource.size());
        // The converter takes the context and must return points in source order, since
        // mCurrentPosition indexes both lists.
        mLatLngList.addAll(GaoDeConverter.pointList2LatLngList(getContext(), mPlaybackSource));
    }

    @Override
    protected void clearPolyLine() {
        // Overlays are stored as Object and cast to Polyline to remove them, then the list is
        // emptied.
        for (Object o : mPolyLineList) {
            ((Polyline) o).remove();
        }
        mPolyLineList.clear();
    }

    @Override
    protected void moveCameraToCurrentPosition() {
        LatLng latLng = mLatLngList.get(mCurrentPosition);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, getZoom());
        // Moves without animation, at the zoom held by the base.
        mMap.moveCamera(update);
    }

    @Override
    protected void showInfoWindow() {
        // Shows the marker's own window, whose text comes from the title and snippet set in
        // updateLocationMarker.
        mLocationMarker.showInfoWindow();
    }

    @Override
    protected void initLocationMarker() {
        MarkerOptions mo = new MarkerOptions();
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        // Starts at the first point, so the track must be set and non-empty before this runs.
        mo.position(mLatLngList.get(0));
        mLocationMarker = mMap.addMarker(mo);
    }

    @Override
    protected void initPointInfoView() {

    }

    @Override
    protected void updateLocationMarker() {
        GPSPoint gpsPoint = mPlaybackSource.get(mCurrentPosition);
        String datetime = Utils.millisecond2Date(gpsPoint.getTimeMilliSecond());
        // Speed is truncated, so 42.7 becomes 42; the title and snippet are both rewritten on
        // every step.
        String snippet = String.format("时间:%s\n速度%skm/h", datetime, (int) gpsPoint.getSpeed());
        mLocationMarker.setSnippet(snippet);
        mLocationMarker.setTitle(String.format("设备编码:%s", gpsPoint.getSerialNumber()));
        mLocationMarker.setPosition(mLatLngList.get(mCurrentPosition));
    }

    @Override
    protected void drawPolyLine() {
        // The subList end is exclusive, so at position 3 this draws the segment from point 2 to
        // point 3; the current position must be at least 1.
        drawPolyLine(mCurrentPosition - 1, mCurrentPosition + 1);
    }

    @Override
    protected void drawPolyLine(int start, int end) {
        PolylineOptions options = new PolylineOptions();
        options.color(Color.BLUE);
        options.width(8);
        options.addAll(mLatLngList.subList(start, end));
        // The returned Polyline is kept so clearPolyLine can remove it.
        mPolyLineList.add(mMap.addPolyline(options));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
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
        // Base cleanup runs before the map view is destroyed.
        super.onDestroy();
        mMapView.onDestroy();
    }


    @Override
    public void onMapLoaded() {
        // Playback waits until the map has loaded.
        play();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (cameraPosition.zoom != getZoom()) {
            setZoom(cameraPosition.zoom);
        }
    }

}
