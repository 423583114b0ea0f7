// Stand-in for the Cocos2d-x engine's activity, which is not part of this repo: an Activity whose
// runOnGLThread runs the task at once, as no GL thread exists here.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable aTask) {
        aTask.run();
    }
}
