/*
 * A no-title confirmation dialog that unbinds one device from the user on the server. newInstance
 * stores the list position and serial number as arguments, and onCreate reads them back. The
 * delete button sends a request whose success and error callbacks are implemented by this same
 * class. On a reply with Code 1, the device is removed locally through Common.deleteDevice, a
 * DeleteDeviceEvent carrying the position is posted on the default EventBus, and the dialog
 * closes. Any other code, or a network error, shows a failure toast and leaves the dialog open for
 * another try.
 */
package com.telvario.vehicle.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.R;
import com.telvario.vehicle.VehicleApplication;
import com.telvario.vehicle.model.events.DeviceManager.DeleteDeviceEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DeleteDeviceFragment extends DialogFragment implements View.OnClickListener,
        Response.ErrorListener, Response.Listener<String> {
    private static final String TAG = "DeleteDeviceFragment";
    private static final String ARG_SERIALNUMBER = "serialnumber";
    private static final String ARG_POSITION = "position";

    private Button mBtnDelete;
    private String serialNumber;
    private int position;


    /**
     * position is not used here except to be handed back inside the DeleteDeviceEvent on success.
     * Both values go into the arguments Bundle rather than fields, so they survive the fragment
     * being recreated.
     */
    public static DeleteDeviceFragment newInstance(int position, String serialNumber) {
        DeleteDeviceFragment fragment = new DeleteDeviceFragment();
        fragment.setStyle(STYLE_NO_TITLE, fragment.getTheme());
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_SERIALNUMBER, serialNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * data travels in the arguments.
     */
    public DeleteDeviceFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, serialNumber stays null and position stays 0. The confirmation text
        // then reads "null".
        if (getArguments() != null) {
            serialNumber = getArguments().getString(ARG_SERIALNUMBER);
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_dialog_device_manage_delete, container, false);
        v.findViewById(R.id.com_telvario_cancel_btn).setOnClickListener(this);
        mBtnDelete = (Button) v.findViewById(R.id.com_telvario_send_btn);
        mBtnDelete.setOnClickListener(this);
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = (TextView) view.findViewById(R.id.device_manage_confirm_delete);
        textView.setText(String.format("确定删除%s吗?", serialNumber));
    }

    @Override
    public void onClick(View v) {
        // Only two views get this listener, so anything that is not the cancel button is the
        // delete button.
        if (v.getId() == R.id.com_telvario_cancel_btn) {
            dismiss();
        } else {
            deleteDevice();
            // Disabling the button stops repeat taps from sending duplicate unbind requests while
            // one is pending. Both callbacks turn it back on.
            mBtnDelete.setEnabled(false);
        }
    }

    private void deleteDevice() {
        // The shared request parameters plus the serial number are posted. The server's reply is
        // handled in onResponse or onErrorResponse below.
        Map<String, String> params = Common.getCommonRequestParamsMap();
        params.put("SerialNumber", serialNumber);
        VolleyUtil.stringRequest("https://tracker-service.example/WebApi/Device/UnBindDeviceForUser", params, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        // The application context is used for the toast, so showing it does not depend on this
        // fragment still being attached.
        Toast.makeText(VehicleApplication.getInstance(), "删除失败", Toast.LENGTH_LONG).show();
        mBtnDelete.setEnabled(true);
    }

    @Override
    public void onResponse(String s) {
        // The button is re-enabled before parsing, so a reply with a failure code still allows a
        // retry.
        mBtnDelete.setEnabled(true);
        Log.d(TAG, "response " + s);
        JSONObject obj = JSONUtil.string2JSONObject(s);
        // optInt yields 0 when Code is missing or not numeric, and 0 falls into the failure
        // branch.
        int code = obj.optInt("Code");
        if (code == 1) {
            // The local record is removed before the event is posted, and the dialog is dismissed
            // last.
            Common.deleteDevice(serialNumber);
            EventBus.getDefault().post(new DeleteDeviceEvent(position));
            dismiss();
        } else {
            Toast.makeText(VehicleApplication.getInstance(), "删除失败", Toast.LENGTH_LONG).show();
        }
    }
}
