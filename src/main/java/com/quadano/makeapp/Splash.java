/*
 * Splash activity that first secures storage permission and then prepares the app's files on
 * external storage before opening PageHolder. It creates the folders, copies the core database
 * from the assets anew on every launch, and copies the app databases when they are absent.
 * Refreshing a database follows a fixed order around the shared fields mergeMA and mergeBase.
 * checkAppVersion puts a fresh asset copy beside the user's file, mergeTable carries chosen
 * tables' rows into that copy, and getFromBase puts the copy in place of the user's file. A
 * version string kept in shared preferences decides between a new install, an update and a normal
 * start.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.talvebex.DBConnDict;
import com.quadano.hubphysicalscience.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Splash screen while the app is initializing
 */
public class Splash extends Activity {
    Button b;

    /**
     * Taken from the MakeApp application object; a database path is added to it before ParTB opens
     * that file.
     */
    private DBConnDict dbConnDict ;

    public MyUtils mutl = new MyUtils();

    /**
     * Set by checkAppVersion to the user's database and its fresh asset copy, then read by
     * mergeTable and getFromBase.
     */
    private String mergeMA="";
    private String mergeBase="";


    private void initPars(){

        MakeApp MA = (MakeApp)getApplicationContext();

        dbConnDict= MA.dbConnDict;
        mutl.thisActivity=this;


        DirCheckMake(mutl.parPath);
        DirCheckMake(mutl.imgPath);
        DirCheckMake(mutl.exportPath);
        DirCheckMake(mutl.pageTemplatePath);
        // Deleting the core database on each launch makes copyAssets, which skips existing files,
        // copy it again from the assets.
        mutl.delFile(mutl.parPath + "systemcore.makeapp");


        String curVer = "";

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            curVer = pInfo.versionName;
        } catch (Exception e) {

        }

        String storedVer = getAppVer();

        mutl.pLog("version is:" + storedVer);
        // An empty stored version marks a new install: the app database is deleted so the asset
        // copy replaces it, and the version is saved. storedVer itself stays empty, so the update
        // block below is skipped on this launch.
        if(storedVer.trim().length()==0) {
            mutl.delFile(mutl.parPath + "hubphysicalscience.makeapp");
            setVer(curVer);
            mutl.pLog("New Install");
        }

        mutl.pLog("current:"+curVer);
        mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);

        mutl.copyAssets("hubphysicalscience.makeapp", "hubphysicalscience.makeapp", mutl.parPath);

        mutl.copyAssets("perc vault.makeapp", "perc vault.makeapp", mutl.parPath);



        // The core database is registered before ParTB reads its version from it.
        dbConnDict.addToDict(mutl.dbCoreKey, "");

        ParTB parTB= new ParTB(Splash.this, mutl.dbCoreKey,"1001");

        MA.coreVersion = parTB.getCoreVersion();


        // Runs only when a version was stored and differs from the installed one. Each listed
        // table is emptied in the fresh copy and refilled from the user's file, then the copy
        // replaces the file and the new version is saved.
        if (!storedVer.equals(curVer) && storedVer.trim().length() > 0) {
            checkAppVersion("hubphysicalscience");
            mergeTable("3014", true);
            mergeTable("3009", true);
            mergeTable("3056", true);
            mergeTable("3005", true);
            mergeTable("3064", true);

            mergeTable("3110", true);

            mergeTable("3151", true);
            mergeTable("3152", true);
            mergeTable("3116", true);


            mergeTable("3148", true);


            mergeTable("3048", true);
            mergeTable("3100", true);
            mergeTable("3112", true);
            mergeTable("3111", true);
            mergeTable("3006", true);
            getFromBase();
            setVer(curVer);
            mutl.pLog("Version Updated:"+ curVer);
        }

        // perc vault goes through the same refresh on every launch, carrying tables 3002 and 3018
        // over.
        checkAppVersion("perc vault");

        mergeTable("3002", true);
        mergeTable("3018", true);



        getFromBase();



    }

    /**
     * Returns "" when no version has been saved, which initPars treats as a new install.
     */
    public String getAppVer(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ret = prefs.getString("appver", "");

        return ret;

    }

    public void setVer(String val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appver", val);
        // commit writes synchronously, so the version is stored before initPars goes on.
        editor.commit();
    }


    /**
     * Builds the same hours:minutes:seconds form as MyUtils.milliToHr; 46800000 ms logs
     * "13:00:00".
     */
    private void dummyTester(){
        String timeDef = "46800000";

        Long millis=Long.valueOf(timeDef);

        int seconds = (int) (millis / 1000) % 60 ;
        long minutes = (millis / (1000*60)) % 60;
        long hours = (millis / (1000*60*60)) % 24;

        String ret = String.format("%d:%02d:%02d", hours, minutes, seconds);

        String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );


        mutl.pLog(ret);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // WebView remote debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // These arrays only feed getPermission's log line; whether to go on is decided by its own
        // permission check.
        getPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
       // A granted first result re-enters getPermission, which checks write access again and
       // either asks once more or starts the app; a denial closes the splash.
       if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
           getPermission(permissions, grantResults);
       }
       else finish();

    }


    /**
     * Without write access it requests five permissions with request code 1 and waits for
     * onRequestPermissionsResult. With write access, initPars prepares the files before PageHolder
     * starts with parName naming the app database. finish then removes the splash from the back
     * stack.
     */
    public void getPermission(String[] permissions, int[] grantResults){
        int permissionCheck = ContextCompat.checkSelfPermission(Splash.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE};
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Splash.this,perms,1);

            return;

        }else{
            // permissions and grantResults need at least one element each for this log line.
            Log.v("MakeApp", "Permission: " + permissions[0]+ "was " + grantResults[0]);
            Intent i = new Intent(Splash.this,PageHolder.class);
            i.putExtra("parName", mutl.parPath + "hubphysicalscience.makeapp");

            initPars();

            startActivity(i);

            finish();



        }


    }

    /**
     * mkdirs also creates missing parent folders; an existing folder is left alone.
     */
    void DirCheckMake(String thePath) {

        try {
            File fd = new File(thePath);
            if (!fd.exists()) fd.mkdirs();
        } catch (ActivityNotFoundException e) {
            mutl.pLog("Error:" + thePath);
        }

    }

    /**
     * Deleting the old Base file first makes copyAssets, which skips existing files, write a fresh
     * asset copy there. Both paths are then stored for mergeTable and getFromBase and registered
     * in dbConnDict.
     */
    private void checkAppVersion(String dbArg){
        mutl.delFile(mutl.parPath +  dbArg + "Base.makeapp");
        mutl.copyAssets( dbArg +".makeapp", dbArg + "Base.makeapp", mutl.parPath);
        mergeMA= mutl.parPath +  dbArg +".makeapp";
        mergeBase= mutl.parPath +  dbArg +"Base.makeapp";
        dbConnDict.addToDict(mergeMA, "");
        dbConnDict.addToDict(mergeBase, "");

    }

    /**
     * Connections to both files are closed before they are touched; the user's file is deleted and
     * the fresh copy renamed into its place. The final delete only matters if the rename failed.
     */
    private void getFromBase(){
        dbConnDict.closeConnection(mergeBase);
        dbConnDict.closeConnection(mergeMA);
        mutl.delFile(mergeMA);
        File fromBase = new File(mergeBase);
        File toMA = new File(mergeMA);
        fromBase.renameTo(toMA);
        mutl.delFile(mergeBase);
    }

    /**
     * Copies every row of DT_templateToMerge from the user's file into the fresh copy, first
     * emptying that table in the copy when clearFirst is set. Each row becomes one INSERT with
     * every value quoted as an SQL string by MyUtils.Q; columns id and name holding 1 and O'Brien
     * give Insert into DT_3002 (id,name) values('1','O''Brien').
     */
    private void mergeTable(String templateToMerge, Boolean clearFirst){
        String tblName="";

        ParTB parTBAdd = new ParTB(Splash.this,mergeMA,templateToMerge);

        ParTB parTBBase = new ParTB(Splash.this,mergeBase,templateToMerge);

        parTBAdd.forceData=true;

        if(clearFirst){
            String truncTemplate = "delete from DT_" + templateToMerge;

            parTBBase.rawSql(templateToMerge, truncTemplate, false);
        }

        tblName="DT_" + templateToMerge;

        parTBAdd.openByWhere(tblName,"","", "");
        parTBAdd.db_rs.moveToFirst();

        while (!parTBAdd.db_rs.isAfterLast()) {
            int c= parTBAdd.db_rs.getColumnCount();
            String colsS="";
            String colVs="";
            for (int col =0;col<c;col++)
            {
                String colName= parTBAdd.db_rs.getColumnName(col);
                String colValue= parTBAdd.retValueString(colName);
                colsS += "," + colName;

                colValue = mutl.Q(colValue);
                colVs += "," + colValue;
            }

            // Dropping the first character removes the leading comma that each column added.
            colsS = colsS.substring(1);
            colVs = colVs.substring(1);
            String bigSql="Insert into DT_" + templateToMerge + " (" + colsS + ") values(" + colVs + ")";
            parTBBase.rawSql(templateToMerge, bigSql, false);

            parTBAdd.db_rs.moveToNext();
        }

    }

    private void downloadTemplates(){

    }



}
