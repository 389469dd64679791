package com.dramelix.fileshare;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startShowsLogin() {
        RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
        Shadows.shadowOf(rm).setApplicationRestrictions(new Bundle());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.Btn_Continue).getVisibility());
    }
}
