package com.raltetix.limitlesspaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app keeps this state in static fields, which outlive one test's activity.
        Global.sketch_index = -1;
        MainActivity.opened_grid = false;
        activity = (MainActivity) LaunchApp.launch();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromTheLauncherWithItsViews() throws Exception {
        activity.getSharedPreferences("quick_note_43878", 0).edit()
                .putInt("library_size", 2).putString("sketch_0", "tree").putString("sketch_1", "house").commit();
        activity = (MainActivity) LaunchApp.launch();
        idle();
        assertTrue(((RelativeLayout) activity.findViewById(R.id.canvas_holder)).getChildAt(0) instanceof ZoomAndPanCanvas);
        assertTrue(((RelativeLayout) activity.findViewById(R.id.grid_holder)).getChildAt(0) instanceof GridCanvas);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_undo).getVisibility());
        assertEquals(View.GONE, activity.menu_layout.getVisibility());
        assertEquals(View.GONE, activity.color_seekbar.getVisibility());
        assertEquals(Arrays.asList("tree", "house"), Global.sketch_library);
        assertEquals(2, MainActivity.menu_list.getAdapter().getCount());
    }
}
