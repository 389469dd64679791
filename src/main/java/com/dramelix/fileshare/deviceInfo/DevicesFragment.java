package com.dramelix.fileshare.deviceInfo;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class DevicesFragment extends Fragment {
}
