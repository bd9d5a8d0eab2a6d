package com.synelix.commonlib;

import static org.junit.Assert.*;

import android.app.Activity;
import backend.BackendStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void boots() throws Exception {
        BackendStandIn backend = TestBackend.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonLib.pokeWebLinkAtFirstTime(activity, "https://api.backend.example/link/abc");
        TestBackend.waitFor(() -> backend.hits("/link/abc").size() == 1);
        assertEquals("OK", activity.getString(R.string.commonlib_ok));
        backend.stop();
    }
}
