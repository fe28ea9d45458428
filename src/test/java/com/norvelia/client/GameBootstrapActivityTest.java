package com.norvelia.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameBootstrapActivityTest {
    @Test public void firstLaunchShowsTheLoadingScreenAndAsksForTheMicrophone() {
        GameBootstrapActivity activity = Robolectric.buildActivity(GameBootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.bootstrap_loading,
                shadowOf(((ImageView) screen.getChildAt(0)).getDrawable()).getCreatedFromResId());
        ViewGroup textRow = (ViewGroup) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        assertEquals("DOWNLOADING GAME DATA", ((TextView) textRow.getChildAt(0)).getText().toString());
        assertEquals("0%", ((TextView) textRow.getChildAt(1)).getText().toString());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
