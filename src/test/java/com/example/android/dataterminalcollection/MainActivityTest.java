/*
 * Checks that each launcher button starts the matching activity, by finding a view that only that
 * screen's layout has.
 */
package com.example.android.dataterminalcollection;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachLauncherButtonOpensItsScreen() {
        // A non-null view from the target layout shows both that the button started that class and
        // that the class set its layout.
        assertNotNull(Screens.fromLauncher(R.id.scanning_button, ScanningOptions.class).get()
                .findViewById(R.id.barcode_image_button));
        assertNotNull(Screens.fromLauncher(R.id.database_button, ViewTheDatabaseRecyclerView.class).get()
                .findViewById(R.id.recycler_view));
        assertNotNull(Screens.fromLauncher(R.id.settings_button, AppSettings.class).get()
                .findViewById(R.id.choose_file_button));
        assertNotNull(Screens.fromLauncher(R.id.manual_button, ManualActivity.class).get()
                .findViewById(R.id.web_view_manual));
    }
}
