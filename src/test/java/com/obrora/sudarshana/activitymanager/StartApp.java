/*
 * Wrapped in a single JUnit test so it runs under Robolectric, it builds a text snapshot of that
 * screen: action bar title, the shown fragment's class name, the user line, any message and the
 * visible drawer items. The server is stopped in the finally block even when the launch or a
 * lookup throws.
 */
package com.obrora.sudarshana.activitymanager;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): starts stubs/server, launches SplashVideo on a device with the ANDROID_ID
 * given by -Ddevice (a registered one by default), follows it to MainActivity, lets the device check
 * finish and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        try {
            // The system property "device" picks the ANDROID_ID, and AppHarness.DEVICE is used
            // when it is not set.
            MainActivity main = AppHarness.launch(System.getProperty("device", AppHarness.DEVICE));
            StringBuilder screen = new StringBuilder("\n=== Activity Manager ===\n");
            // The title line is left out when the activity has no support action bar.
            if (main.getSupportActionBar() != null) {
                screen.append("Title: ").append(main.getSupportActionBar().getTitle()).append('\n');
            }
            screen.append("Screen: ").append(AppHarness.shown(main).getClass().getSimpleName()).append('\n');
            screen.append("User line: ").append(((TextView) main.findViewById(R.id.user)).getText()).append('\n');
            TextView message = main.findViewById(R.id.txtErr);
            // findViewById returns null when the reached screen has no txtErr view, and the
            // message line is then skipped.
            if (message != null) {
                screen.append("Message: ").append(message.getText()).append('\n');
            }
            // A blocked device has no navigationView, so the drawer part is skipped; hidden items
            // are also left out of the list.
            if (main.navigationView != null) {
                Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
                screen.append("Drawer:");
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) {
                        screen.append("\n  ").append(item.getTitle());
                    }
                }
            }
            System.out.println(screen.append('\n'));
        } finally {
            AppHarness.stopServer();
        }
    }
}
