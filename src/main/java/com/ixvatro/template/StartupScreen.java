/*
 * Splash screen that starts the shared location listeners, shows a startup image for a fixed time
 * and then opens the main activity. onCreate hands the application context to GlobalDataManager
 * first. It then either schedules switchToMainScreen after getDuration milliseconds or, when no
 * startup bitmap is found, calls it at once. Subclasses change the target with setMainClass and
 * the delay by overriding getDuration.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class StartupScreen extends Activity {
	
	protected Class mainClass = MainActivity.class;
	
	private Handler splashHandler;
	
	protected void setMainClass(Class activityClass) {
	    mainClass = activityClass;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        GlobalDataManager.getInstance().setContext(this.getApplicationContext());
        // The listener ignores every update; 10000 is passed through to GlobalDataManager.
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
            @Override
            public void onUpdatesStopped() {
                // nothing to do
            }
            @Override
            public void onNewCurrentOdv(Odv current) {
                // nothing to do
            }
        }, 10000);
        
        setContentView(R.layout.startup_screen);

        ImageView iv = (ImageView) findViewById(R.id.startup_image);
        // Set before the bitmap lookup by name just below.
        ImageHelper.PACKAGE = getApplication().getPackageName();
        Bitmap b = ImageHelper.getBitmap(getApplicationContext(), "startup_image");
        if (b != null) {
            iv.setImageBitmap(b);

            splashHandler = new Handler();
            splashHandler.postDelayed(new Runnable() {
                public void run() {
                    switchToMainScreen();
                }
            }, getDuration());
        } else {
            switchToMainScreen();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashHandler != null) {
            // A null token removes every pending callback, so leaving the splash early does not
            // start the main activity afterwards.
            splashHandler.removeCallbacksAndMessages(null);
        }
        // Releases the cached startup image once the splash is gone.
        ImageHelper.clearImage("startup_image");
    }
    
    protected void switchToMainScreen() {
        Intent intent = new Intent(getApplicationContext(), mainClass);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
    
    /**
     * Delay in milliseconds: 2000 means two seconds.
     */
    protected long getDuration() {
        return 2000;
    }
}
