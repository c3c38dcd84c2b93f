/*
 * Launch activity that works out which .makeapp file to open, passes it to PageHolder as the
 * "parName" extra and then finishes itself. With no intent data, it opens MyApps.makeapp in the
 * application's parPath.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class LoadMA extends Activity {
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    String parName = ((MakeApp)(getApplicationContext())).parPath+"MyApps.makeapp";
        String tmp=getIntent().getDataString();
        // Data without ".makeapp" in it is treated as a content URI and resolved through
        // MediaStore. If that lookup gives null, the default path is kept.
        if(tmp!=null && tmp.indexOf(".makeapp")<0){
                 tmp=getPathFromUri(getIntent());
        }
        if(tmp!=null)
            parName=tmp.replace("file://", "");
	    Intent tmpIntent = new Intent (this, PageHolder.class);
	    tmpIntent.putExtra("parName", parName);
	    startActivity(tmpIntent);
	    finish();
	 }
    /**
     * Returns null when the query gives no cursor, no rows or no DATA column.
     */
    private String getPathFromUri(Intent receivedIntent) {
        Uri uri = receivedIntent.getData();
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor =
          getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) return null;
        String filePath = null;
        int column = cursor.getColumnIndex(proj[0]);
        if (cursor.moveToFirst() && column >= 0)
            filePath = cursor.getString(column);
        cursor.close();
        return filePath;
      }
}
