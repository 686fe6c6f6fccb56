package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stopServer();
    }

    @Test
    public void launcherShowsTheVersionAndHandsOnToMainActivity() {
        SplashVideo splash = Robolectric.buildActivity(SplashVideo.class).setup().get();
        assertEquals("Version : 6.2", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredDeviceGetsHome() {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        assertEquals("Welcome Ravi Kumar", ((TextView) main.findViewById(R.id.user)).getText().toString());
        assertTrue(AppHarness.shown(main) instanceof Home);
    }
}
