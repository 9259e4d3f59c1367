/*
 * The home screen: a grid of menu tiles, each opening one feature activity, plus header and
 * toolbar updates on the host MainActivity. getMenus pairs icon ids, menu keys and titles from a
 * string array into HomeMenu items. MenuAdapter reports each item's key as its item id, and
 * onItemClick switches on that id to pick the activity. The device manager is opened for a result.
 * onActivityResult then either posts a DevicesModifiedEvent or asks MainActivity to log out,
 * depending on the request code and RESULT_OK. A touch-up on the grid also hides the host's logout
 * menu.
 */
package com.telvario.vehicle.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.AboutActivity;
import com.telvario.vehicle.activity.DeviceManagerActivity;
import com.telvario.vehicle.activity.InteractiveActivity;
import com.telvario.vehicle.activity.MapChoiceActivity;
import com.telvario.vehicle.activity.MonitoringActivity;
import com.telvario.vehicle.activity.PlaybackSettingActivity;
import com.telvario.vehicle.activity.RealTimeTrackingActivity;
import com.telvario.vehicle.base.BaseFragment;
import com.telvario.vehicle.model.events.DevicesModifiedEvent;
import com.telvario.vehicle.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "HomeFragment";
    /**
     * Request codes are told apart in onActivityResult. This fragment starts the device manager
     * with ACCOUNT_NO_DEVICE_LOGOUT_TO_LOGIN.
     */
    public static final int REQUEST_ADD_DEVICES_CODE = 1;
    public static final int ACCOUNT_NO_DEVICE_LOGOUT_TO_LOGIN = 34;

    /**
     * A cache for getVersionCode. It stays empty until that method is first called.
     */
    private String mVersionName;

    public HomeFragment() {
    }

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);

    }

    /**
     * The loop bound is titles.length, and index i pairs imageIds[i], keys[i] and titles[i]. For
     * example, index 0 pairs the tracking icon, HOME_REAL_TIME_TRACKING and the first title. The
     * string array must therefore list its titles in this same order and have no more than seven
     * entries, or the array access throws.
     */
    private List<HomeMenu> getMenus() {
        List<HomeMenu> list = new ArrayList<>();
        int[] imageIds = {
                R.drawable.home_menu_tracking,
                R.drawable.home_menu_playback,
                R.drawable.home_menu_map,
                R.drawable.home_menu_monitoring,
                R.drawable.home_menu_manage,
                R.drawable.home_menu_interactive,
                R.drawable.home_menu_about,
        };
        // Menu keys, reported as item ids and dispatched in onItemClick
        int[] keys = {
                Constants.HOME_REAL_TIME_TRACKING,
                Constants.HOME_HISTORY,
                Constants.HOME_CHOOSE_MAP,
                Constants.HOME_MONITORING,
                Constants.HOME_DEVICE_MANAGER,
                Constants.HOME_INTERACTIVE_SEARCH,
                Constants.HOME_ABOUT,
        };
        // getActivity must be non-null here. It is, because this is only called from
        // onViewCreated.
        String[] titles = getActivity().getResources().getStringArray(R.array.menu_title);

        for (int i = 0; i < titles.length; i++) {
            HomeMenu menu = new HomeMenu(imageIds[i], titles[i], keys[i]);
            list.add(menu);
        }
        return list;
    }

    private GridView mGridView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(R.id.home_fragment_grid_view);
        MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.addAll(getMenus());
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        // Returning false leaves the touch to the grid, so item clicks still fire. Only ACTION_UP
        // hides the logout menu.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    ((MainActivity) getActivity()).hideLogoutMenu();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFragmentState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            updateFragmentState();
    }

    private void updateFragmentState() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // onResume also runs while another tab is current, so the header is updated only for the
        // home tab.
        if (mainActivity.mCurrentActiveId == R.id.home) {
            mainActivity.hideToolbar();
            mainActivity.setSerialNumber();
            mainActivity.setDisplayName();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK is ignored for both request codes.
        if (requestCode == REQUEST_ADD_DEVICES_CODE) {
            if (resultCode == Activity.RESULT_OK)
                EventBus.getDefault().post(new DevicesModifiedEvent());
        } else if (requestCode == ACCOUNT_NO_DEVICE_LOGOUT_TO_LOGIN) {
            if (resultCode == Activity.RESULT_OK)
                ((MainActivity) getActivity()).logout();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id is the HomeMenu key from MenuAdapter.getItemId, not the position, so the order of
        // tiles does not affect which activity opens. An id with no matching case does nothing.
        switch ((int) id) {
            case Constants.HOME_REAL_TIME_TRACKING:
                startActivity(new Intent(getActivity(), RealTimeTrackingActivity.class));
                break;
            case Constants.HOME_HISTORY:
                startActivity(new Intent(getActivity(), PlaybackSettingActivity.class));
                break;
            case Constants.HOME_CHOOSE_MAP:
                startActivity(new Intent(getActivity(), MapChoiceActivity.class));
                break;
            case Constants.HOME_DEVICE_MANAGER:
                startActivityForResult(new Intent(getActivity(), DeviceManagerActivity.class), ACCOUNT_NO_DEVICE_LOGOUT_TO_LOGIN);
                break;
            case Constants.HOME_MONITORING:
                startActivity(new Intent(getActivity(), MonitoringActivity.class));
                break;
            case Constants.HOME_INTERACTIVE_SEARCH:
                startActivity(new Intent(getActivity(), InteractiveActivity.class));
                break;
            case Constants.HOME_ABOUT:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }
    }


    /**
     * The package's versionName is looked up once and cached. On NameNotFoundException, a fixed
     * fallback string is cached instead.
     */
    String getVersionCode() {
        if (TextUtils.isEmpty(mVersionName)) {
            try {
                mVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                mVersionName = "2.0.0.3";
            }
        }
        return mVersionName;
    }

    private static class MenuAdapter extends ArrayAdapter<HomeMenu> {

        public MenuAdapter(Context context) {
            // A resource id of 0 is passed because getView inflates its own layout, so the
            // adapter's default view resource is never used.
            super(context, 0);
        }


        @Override
        public long getItemId(int position) {
            // Returning the key makes onItemClick's id argument equal to the HomeMenu key.
            return getItem(position).mKey;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views reuse the holder kept in their tag. The item layout's root view is
            // cast straight to the TextView.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.fragment_home_gridview_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(getItem(position).mDisplayName);
            // The icon goes in the top drawable slot, so it appears above the title.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).mIcon, 0, 0);
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }

    }

    /**
     * A holder for an icon resource id, a title and the dispatch key used by getItemId and
     * onItemClick.
     */
    private class HomeMenu {
        public int mIcon;
        public String mDisplayName;
        public int mKey;

        public HomeMenu(int icon, String displayName, int key) {
            mIcon = icon;
            mDisplayName = displayName;
            mKey = key;
        }
    }
}
