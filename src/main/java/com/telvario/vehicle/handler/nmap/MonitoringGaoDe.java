/*
 * Shows device positions as markers on an AMap 2D map. Each marker's title and snippet carry the
 * serial number, display name and last fix time, so the map's own info window can show them.
 * Tapping a marker opens that window and animates the camera to it at the zoom held by
 * MonitoringBase, and tapping the map closes the last window opened. onCameraChangeFinish copies
 * the map's zoom back into the base so later camera moves keep it.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.MonitoringBase;
import com.telvario.vehicle.handler.nmap.utils.GaoDeConverter;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Utils;

import java.util.List;

public class MonitoringGaoDe extends MonitoringBase implements AMap.OnMarkerClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener {

    private MapView mMapView;

    private AMap mMap;
    /**
     * Remembered so a map tap can hide its info window; it is null until the first marker click.
     */
    private Marker mLastClickedMarker;

    public MonitoringGaoDe(Context context, MapView mapView) {
        super(context);
        this.mMapView = mapView;
        mMap = mMapView.getMap();
        mMap.setOnCameraChangeListener(this);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
    }

    public void addMarkers(List<GPSPoint> gpsPointList) {
        // This converter takes the context, and its output is read by the same index as
        // gpsPointList, so it must keep input order.
        List<LatLng> latLngList = GaoDeConverter.pointList2LatLngList(getContext(), gpsPointList);
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker);
        for (int i = 0; i < latLngList.size(); i++) {
            GPSPoint pointInfo = gpsPointList.get(i);
            MarkerOptions options = new MarkerOptions();
            options.position(latLngList.get(i));
            options.icon(icon);
            options.title("设备编码:" + pointInfo.getSerialNumber());
            // The display name and time are fixed into the snippet when the marker is added, so a
            // later name change shows only after the markers are cleared and added again.
            String content = String.format("设备名称: %s\n最后定位时间: %s", Utils.getDisplayNameBySerialnumber(pointInfo.getSerialNumber()), Utils.millisecond2Date(pointInfo.getTimeMilliSecond()));
            options.snippet(content);
            mMap.addMarker(options);
        }

    }

    @Override
    public void updateCamera(GPSPoint gpsPoint) {
        this.updateCamera(GaoDeConverter.point2LatLng(getContext(), gpsPoint));
    }

    /**
     * 更新地图的位移 到 latLng
     *
     * @param latLng 需要更新的位置
     */
    private void updateCamera(LatLng latLng) {
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, getZoom());
        // Animates to the target rather than jumping, unlike the Baidu monitoring view.
        mMap.animateCamera(camera);
    }

    public void clear() {
        mMap.clear();
    }

    public void onDestroy() {
        mMapView.onDestroy();
    }

    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        mMapView.onSaveInstanceState(savedInstanceState);
    }

    public void onResume() {
        mMapView.onResume();
    }

    public void onPause() {
        mMapView.onPause();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        mLastClickedMarker = marker;
        marker.showInfoWindow();
        updateCamera(marker.getPosition());
        // Returns true in every case, after opening the window and moving the camera itself.
        return true;
    }

    @Override
    public void setMapType(int type) {
        super.setMapType(type);
        mMap.setMapType(type);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mLastClickedMarker != null) {
            mLastClickedMarker.hideInfoWindow();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Only a differing zoom is written back, which keeps the base's zoom in step with user
        // pinches.
        if (getZoom() != cameraPosition.zoom) {
            setZoom(cameraPosition.zoom);
        }
    }

}
