package com.obvarix.metis.launcher;

import android.app.Activity;

public class MainActivity extends Activity {
}
