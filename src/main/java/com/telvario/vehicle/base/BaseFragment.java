/*
 * Empty base class that adds nothing to the support Fragment.
 */
package com.telvario.vehicle.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
