package com.norvelia.client;

import android.app.Activity;

/**
 * Stand-in for the game itself, whose native engine is not part of this project. It only exists
 * so that the start-up screen has an activity to start.
 */
public class MuNativeActivity extends Activity {
}
