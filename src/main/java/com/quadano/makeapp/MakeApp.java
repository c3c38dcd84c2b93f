/*
 * Application object holding state shared by every activity. This covers the database connection
 * dictionary, paths in the MakeApp folder on external storage, the utility helper, the background
 * process, the main page holder and screen metrics. The screen metrics are computed once in
 * onCreate.
 */
package com.quadano.makeapp;

import android.app.Application;
import android.os.Environment;

import com.talvebex.DBConnDict;

public class MakeApp extends Application {
    public DBConnDict dbConnDict= new DBConnDict();
    public String dbCoreKey = Environment.getExternalStorageDirectory() + "/MakeApp/systemcore.makeapp",
            myAppsKey = Environment.getExternalStorageDirectory() + "/MakeApp/MyApps.makeapp",
            parPath = Environment.getExternalStorageDirectory() + "/MakeApp/";
    public MyUtils mutl = new MyUtils();
    public int coreVersion;
    public PageHolder mainPageHolder;
    public BackProcess bpE = new BackProcess();
    String screen_scale, screen_size;

    @Override
    public void onCreate() {
        super.onCreate();
        setScreenScale();
        mutl.pLog("This is init");
    }

    /**
     * screen_size keeps the raw display density as text. screen_scale is the damped density times
     * 100, rounded.
     */
    private void setScreenScale(){
        float density =  this.getResources().getDisplayMetrics().density;
        String ss = String.valueOf(density);
        Float f2 = (float)(density-1.5);
        if(f2>0) {
            // damp densities above 1.5 by 30% of the excess
            density = (float) (density - (f2 * .3));
        }
        // For example, density 3.0 has an excess of 1.5, so it becomes 3.0 − 0.45 = 2.55 and gives
        // "255". Density 1.0 is left as it is and gives "100".
        Integer nscale = Math.round(density*100);
        this.screen_size = ss;
        this.screen_scale = nscale.toString();
    }

}
