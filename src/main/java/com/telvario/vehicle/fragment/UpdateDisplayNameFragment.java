/*
 * Shows a full-width, untitled dialog for renaming a device and sends the new display name, with
 * the serial number, to the device-attribute web API. onCreate reads the arguments set by
 * newInstance, and onCreateView pre-fills the name field. On OK, updateDisplayName checks
 * connectivity and the name, disables the button and sends the request, with this fragment acting
 * as both Volley listeners. A success code updates the shared device data, sets a preference flag,
 * posts an event with the new name and dismisses. Failures re-enable the button and keep the
 * dialog open.
 */
package com.telvario.vehicle.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.telvario.vehicle.model.events.ModifyDisplayNameEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;
import com.telvario.vehicle.widget.EasyEditText;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateDisplayNameFragment extends DialogFragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<String> {
    private static final String ARG_DISPLAY_NAME = "display_name";
    private static final String ARG_SERIALNUMBER = "serialnumber";
    private static final String TAG = "UpdateDisplayName";

    private String serialNumber;
    private String displayName;

    private EasyEditText mDisplayName;//展示名称
    private Button mBtnUpdate;//修改按钮

    public UpdateDisplayNameFragment() {
    }

    /**
     * The static factory keeps the display name and serial number in the arguments Bundle so they
     * survive the fragment being re-created.
     */
    public static UpdateDisplayNameFragment newInstance(String displayName, String serialNumber) {
        UpdateDisplayNameFragment f = new UpdateDisplayNameFragment();
        f.setStyle(STYLE_NO_TITLE, f.getTheme());
        Bundle args = new Bundle();
        args.putString(ARG_DISPLAY_NAME, displayName);
        args.putString(ARG_SERIALNUMBER, serialNumber);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            displayName = getArguments().getString(ARG_DISPLAY_NAME);
            serialNumber = getArguments().getString(ARG_SERIALNUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_modify_display_name, container, false);
        mDisplayName = (EasyEditText) view.findViewById(R.id.modify_display_name_value);
        mDisplayName.setText(displayName);
        // Places the cursor after the existing text so editing starts at the end of the name.
        mDisplayName.setSelection(displayName.length());
        view.findViewById(R.id.modify_cancel_btn).setOnClickListener(this);
        mBtnUpdate = (Button) view.findViewById(R.id.modify_ok_btn);
        mBtnUpdate.setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_cancel_btn://取消修改
                dismiss();
                break;
            case R.id.modify_ok_btn://确认修改
                updateDisplayName();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast: offline,
     * then empty name, then a name over 20 characters. For example, while offline an empty name is
     * never reported.
     */
    private void updateDisplayName() {
        if (!Utils.isOnline(getActivity()))
            Toast.makeText(getActivity(), getString(R.string.validation_network_error), Toast.LENGTH_SHORT).show();
        else if (mDisplayName.isEmpty())
            Toast.makeText(getActivity(), getString(R.string.validation_display_name_empty), Toast.LENGTH_SHORT).show();
        else if (mDisplayName.length() > 20)
            Toast.makeText(getActivity(), getString(R.string.validation_display_name_too_long), Toast.LENGTH_SHORT).show();
        else {
            // The button is disabled before the request is queued so a second tap cannot send it
            // again. Both Volley callbacks re-enable it.
            disableButton();
            // The name is stored before sending so that onResponse and the event use the submitted
            // name.
            displayName = mDisplayName.getValue();
            Map<String,String> params = Common.getCommonRequestParamsMap();
            params.put("DisplayName",displayName);
            params.put("SerialNumber",serialNumber);
            params.put("IconUrl","");
            params.put("Driver", "");
            params.put("LicensePlate", "");
            VolleyUtil.stringRequest("https://v5.vehicle-gps.example/WebApi/Device/UpdateDeviceAttribute", params, this, this);
        }
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        enableButton();
        Toast.makeText(VehicleApplication.getInstance(), R.string.hint_display_name_modify_failure, Toast.LENGTH_SHORT).show();
    }

    private void disableButton() {
        mBtnUpdate.setEnabled(false);
    }

    private void enableButton() {
        mBtnUpdate.setEnabled(true);
    }

    @Override
    public void onResponse(String s) {
        enableButton();
        JSONObject data = JSONUtil.string2JSONObject(s);
        int code = data.optInt("Code");
        // Only Code 1 means success. optInt gives 0 when Code is absent, so such replies show the
        // failure toast.
        if(code == 1){//修改成功
            Toast.makeText(VehicleApplication.getInstance(), R.string.hint_display_name_modify_success, Toast.LENGTH_SHORT).show();
            Common.updateDeviceInfo(displayName,serialNumber);
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_DISPLAY_NAME_UPDATED,true);
            // Subscribers receive only the new name, not the serial number.
            EventBus.getDefault().post(new ModifyDisplayNameEvent(displayName));
            dismiss();
            return;
        }
        Toast.makeText(VehicleApplication.getInstance(), R.string.hint_display_name_modify_failure, Toast.LENGTH_SHORT).show();//修改失败
    }
}
