/*
 * Creates the app's activity and hands it to AndroidUtils.init after the base onCreate has run;
 * the tests start the app by building it.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's main activity. The game engine's own activity, which this one would extend, is a host
 * program that is not part of this project, so it extends the plain Activity.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.init(this);
    }

}
