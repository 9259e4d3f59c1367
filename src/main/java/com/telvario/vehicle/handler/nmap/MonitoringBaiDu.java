/*
 * Shows the latest positions of a set of devices as markers on a Baidu map and lets the user tap a
 * marker to see its details. addMarkers stores each device's serial number and formatted time in
 * the marker's extra bundle. onMarkerClick reads those values back, fills the one shared info
 * view, shows it and centres the camera on the marker. Camera moves use the zoom held by
 * MonitoringBase, and onMapStatusChangeFinish writes the map's zoom back into it so the two stay
 * in step. The host must forward its lifecycle calls to the matching methods here.
 */
package com.telvario.vehicle.handler.nmap;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.base.MonitoringBase;
import com.telvario.vehicle.handler.nmap.utils.BaiDuConverter;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Utils;

import java.util.List;

public class MonitoringBaiDu extends MonitoringBase implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMapStatusChangeListener {

    private MapView mMapView;
    private BaiduMap mMap;
    /**
     * One info view and its text field are inflated once and reused for every marker, so each
     * click overwrites the text left by the previous one.
     */
    private TextView mMarkerInfo;
    private View mInfoView;

    public MonitoringBaiDu(Context context, MapView mapView) {
        super(context);

        mMapView = mapView;
        mMap = mMapView.getMap();
        mMap.setOnMapStatusChangeListener(this);

        mInfoView = View.inflate(context, R.layout.layout_request_location_type_infomation_view, null);
        mMarkerInfo = (TextView) mInfoView.findViewById(R.id.text_request_location_type);
        mMarkerInfo.setGravity(Gravity.LEFT);

        //Baidu
        mMap.setOnMarkerClickListener(this);
        // Tapping empty map closes any open info window; POI taps return false and are not handled
        // here.
        mMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
    }

    @Override
    public void setMapType(int type) {
        super.setMapType(type);
        mMap.setMapType(type);
    }

    @Override
    public void addMarkers(List<GPSPoint> gpsPoints) {
        List<LatLng> latLngList = BaiDuConverter.pointList2LatLngList(gpsPoints);
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker);
        // The loop indexes gpsPoints with the same i as the converted list, so it relies on the
        // converter keeping input order and returning no more entries than it was given.
        for (int i = 0; i < latLngList.size(); i++) {
            GPSPoint pointInfo = gpsPoints.get(i);
            MarkerOptions options = new MarkerOptions();
            options.position(latLngList.get(i));
            options.icon(icon);
            Bundle bundle = new Bundle();
            // onMarkerClick reads back only the serialNumber and datetime keys, and the time is
            // formatted here, once, when the marker is added.
            bundle.putString("serialNumber", pointInfo.getSerialNumber());
            bundle.putString("datetime", Utils.millisecond2Date(pointInfo.getTimeMilliSecond()));
            bundle.putDouble("lat", pointInfo.getLat());
            bundle.putDouble("lng", pointInfo.getLng());
            options.extraInfo(bundle);
            mMap.addOverlay(options);
        }
    }

    @Override
    public void updateCamera(GPSPoint gpsPoint) {
        LatLng point = BaiDuConverter.point2LatLng(gpsPoint);
        this.updateCamera(point);
    }

    /**
     * 更新地图的位移 到 latLng
     *
     * @param latLng 需要更新的位置
     */
    private void updateCamera(LatLng latLng) {
        // Jumps without animation at the stored zoom, so after the user zooms and
        // onMapStatusChangeFinish records it, a later marker click keeps that zoom.
        MapStatusUpdate camera = MapStatusUpdateFactory.newLatLngZoom(latLng, getZoom());
        mMap.setMapStatus(camera);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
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
    public boolean onMarkerClick(Marker marker) {
        boolean isResponseMarkerClick = false;
        Bundle bundle = marker.getExtraInfo();
        // Only markers carrying an extra bundle, such as those from addMarkers, get the info
        // window and a true return; any other marker leaves the result false.
        if (bundle != null) {
            isResponseMarkerClick = true;
            String serialNumber = bundle.getString("serialNumber");
            String datetime = bundle.getString("datetime");
            // The display name is looked up at click time from the serial number, while the time
            // shown is the one formatted when the marker was added.
            String name = Utils.getDisplayNameBySerialnumber(serialNumber);
            String markerInfo = String.format("设备编码:%s\n设备名称:%s\n最后定位时间:%s\n", serialNumber, name, datetime);
            mMarkerInfo.setText(markerInfo);
            // The window is anchored at the marker's position with a -73 offset, and the camera is
            // then centred there at the stored zoom.
            InfoWindow infoWindow = new InfoWindow(mInfoView, marker.getPosition(), -73);
            mMap.showInfoWindow(infoWindow);
            updateCamera(marker.getPosition());
        }
        return isResponseMarkerClick;
    }


    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Writes the map's zoom back only when it differs; for example, a pinch from 15 to 17
        // makes the next camera move use 17.
        if (getZoom() != mapStatus.zoom) {
            setZoom(mapStatus.zoom);
        }
    }

}
