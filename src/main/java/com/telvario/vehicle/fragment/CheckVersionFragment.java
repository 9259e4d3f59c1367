/*
 * Shows a dialog for a new version, built from a JSON string passed in as an argument. newInstance
 * stores the string, onCreate parses it into mNewVersion, and onCreateView shows its VersionName.
 * The send button starts a download of its DownloadUrl. Both buttons then close the dialog.
 */
package com.telvario.vehicle.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvario.vehicle.R;
import com.telvario.vehicle.util.DownloadHelper;
import com.telvario.vehicle.util.JSONUtil;

import org.json.JSONObject;

/**
 * 发现新版本的对话框，确认后下载新版本
 */
public class CheckVersionFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_NEW_VERSION = "new_version";

    private JSONObject mNewVersion;

    /**
     * The string travels in the arguments bundle so that it survives the fragment being recreated.
     * The no-title style is set here, before any dialog exists.
     */
    public static CheckVersionFragment newInstance(String newVersion) {
        CheckVersionFragment fragment = new CheckVersionFragment();
        fragment.setStyle(STYLE_NO_TITLE, fragment.getTheme());
        Bundle args = new Bundle();
        args.putString(ARG_NEW_VERSION, newVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewVersion = JSONUtil.string2JSONObject(getArguments().getString(ARG_NEW_VERSION));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_version, container, false);
        TextView versionName = (TextView) view.findViewById(R.id.text_version_name);
        // optString gives an empty string for a missing key, so the label then reads "V " with
        // nothing after it.
        versionName.setText(String.format("V %s", mNewVersion.optString("VersionName")));
        view.findViewById(R.id.com_telvario_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.com_telvario_send_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.com_telvario_send_btn) {
            DownloadHelper.download(getActivity(), mNewVersion.optString("DownloadUrl"));
        }
        dismiss();
    }
}
