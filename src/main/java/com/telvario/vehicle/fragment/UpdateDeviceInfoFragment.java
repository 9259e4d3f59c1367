/*
 * Shows a full-width, untitled dialog where the user edits a device's display name and serial
 * number, then sends both to the device-attribute web API. newInstance stores the values as
 * arguments, onCreate reads them and onViewCreated fills the fields with them. When Save passes
 * validation, the field values replace them. The fragment is its own click, response and error
 * listener, so the Volley results come back here. On a success code it sets a preference flag,
 * updates the shared device data, posts an event with the list position and dismisses.
 */
package com.telvario.vehicle.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.R;
import com.telvario.vehicle.VehicleApplication;
import com.telvario.vehicle.model.events.DeviceManager.UpdateDeviceInfoEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.VolleyUtil;
import com.telvario.vehicle.widget.EasyEditText;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateDeviceInfoFragment extends DialogFragment implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {
    private static final String ARG_SIM = "sim";
    private static final String ARG_DISPLAY_NAME = "display_name";
    private static final String ARG_SERIALNUMBER = "serialnumber";
    private static final String ARG_POSITION = "position";
    private static final String TAG = "UpdateDeviceInfo";

    private String serialNumber;
    private String displayName;
    /**
     * This is the list position of the edited device. It is only carried into the success event so
     * the subscriber can find the matching row.
     */
    private int position;

    private Button mBtnSave;
    private EasyEditText mSerialNumber;
    private EasyEditText mDisplayName;

    public UpdateDeviceInfoFragment() {
    }

    /**
     * The factory puts the values into the arguments Bundle so they survive re-creation. The
     * no-title style is set here, before any dialog exists.
     */
    public static UpdateDeviceInfoFragment newInstance(String sim, String displayName, String serialNumber, int position) {
        UpdateDeviceInfoFragment f = new UpdateDeviceInfoFragment();
        f.setStyle(STYLE_NO_TITLE, f.getTheme());
        Bundle args = new Bundle();
        args.putString(ARG_SIM, sim);
        args.putString(ARG_DISPLAY_NAME, displayName);
        args.putString(ARG_SERIALNUMBER, serialNumber);
        args.putInt(ARG_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Makes the window span the full screen width while its height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serialNumber = getArguments().getString(ARG_SERIALNUMBER);
            displayName = getArguments().getString(ARG_DISPLAY_NAME);
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_device_info, container, false);
        mSerialNumber = (EasyEditText) view.findViewById(R.id.device_edit_serialnumber_value);
        mDisplayName = (EasyEditText) view.findViewById(R.id.device_edit_displayname_value);
        view.findViewById(R.id.com_telvario_cancel_btn).setOnClickListener(this);
        mBtnSave = (Button) view.findViewById(R.id.com_telvario_send_btn);
        mBtnSave.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are filled here because onCreateView must already have bound them, and
        // onCreate must already have read the arguments.
        mSerialNumber.setText(serialNumber);
        mDisplayName.setText(displayName);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.com_telvario_cancel_btn) {
            dismiss();
        } else {
            // invalid() shows its own toast, so a rejected input returns here and nothing is sent.
            if (!invalid()) {
                // The fields are copied before the request so that onResponse reports the
                // submitted values.
                serialNumber = mSerialNumber.getValue();
                displayName = mDisplayName.getValue();
                updateDeviceInfo();
            }
        }
    }

    private void updateDeviceInfo() {
        Map<String, String> params = Common.getCommonRequestParamsMap();
        params.put("DisplayName", displayName);
        params.put("SerialNumber", serialNumber);
        params.put("IconUrl", "");
        params.put("Driver", "");
        params.put("LicensePlate", "");
        VolleyUtil.stringRequest("https://v5.vehicle-gps.example/WebApi/Device/UpdateDeviceAttribute", params, this, this);
        // The button is disabled once the request is queued, so repeated taps cannot send
        // duplicates. Both Volley callbacks re-enable it.
        enableButton(false);
    }

    private void enableButton(boolean enable) {
        mBtnSave.setEnabled(enable);
    }


    /**
     * Returns true when the display name is empty or longer than 20 characters, and shows the
     * matching toast. For example, a 21-character name is rejected and a 20-character name passes.
     * The serial number is never checked.
     */
    private boolean invalid() {
        boolean invalid = true;
        if (mDisplayName.isEmpty())
            makeToast(getString(R.string.validation_display_name_empty));
        else if (mDisplayName.length() > 20)
            makeToast(getString(R.string.validation_display_name_too_long));
        else
            invalid = false;
        return invalid;
    }

    private void makeToast(String content) {
        // Uses the application context, so the toast does not depend on the dialog still being
        // attached.
        Toast.makeText(VehicleApplication.getInstance(), content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String s) {
        enableButton(true);
        JSONObject data = JSONUtil.string2JSONObject(s);
        int code = data.optInt("Code");
        // Only Code 1 counts as success. optInt returns 0 for a missing or non-numeric Code, so
        // such replies reach the failure toast.
        if (code == 1) {//修改成功
            makeToast(VehicleApplication.getInstance().getString(R.string.hint_display_name_modify_success));
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_MODIFY_DEVICE_INFO, true);
            Common.updateDeviceInfo(mDisplayName.getValue(), serialNumber);//更新实体上的展示名字
            EventBus.getDefault().post(new UpdateDeviceInfoEvent(position, serialNumber, displayName));//事件通知上层
            dismiss();
            return;
        }
        makeToast(VehicleApplication.getInstance().getString(R.string.hint_display_name_modify_failure));//修改失败
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Network and HTTP errors show the same failure message as a non-success code. The dialog
        // stays open for a retry.
        enableButton(true);
        makeToast(VehicleApplication.getInstance().getString(R.string.hint_display_name_modify_failure));
    }
}
