package com.dramelix.fileshare;

import androidx.fragment.app.Fragment;

/**
 * TODO
 */
public class ShareProtect extends Fragment {
}
