/*
 * Shared helper for the app's activities. It holds folder and database paths under external
 * storage and sends JSON POST requests described by a params/url/header/payload object. It also
 * turns files and bitmaps into Base64 text, reads single fields out of JSON strings, quotes text
 * for SQL, HTML and JavaScript, and converts times and dates. Several methods reach the current
 * PageHolder through pHolder: network checks, posting, image rotation, zooming and the log view.
 * copyAssets needs thisActivity, so both must be assigned before those calls. pLog is the common
 * sink for errors, and the JSON helpers log and return a default rather than throw.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyUtils {

    /**
     * Source of the AssetManager in copyAssets; Splash assigns itself here before copying.
     */
    public Activity thisActivity;

    /**
     * Each path is built from the external storage root when the instance is created; the folder
     * paths end with a slash so a file name can be appended directly, as copyAssets does with
     * destination + copyFile.
     */
    public String myAppsKey = Environment.getExternalStorageDirectory()
            + "/MakeApp/MyApps.makeapp";
    public String parPath = Environment.getExternalStorageDirectory()
            + "/MakeApp/";
    public String pageTemplatePath = Environment.getExternalStorageDirectory()
            + "/MakeApp/pagetemplates/";

    public String imgPath = Environment.getExternalStorageDirectory()
            + "/MakeApp/images/";

    public String exportPath = Environment.getExternalStorageDirectory()
            + "/MakeApp/export/";
    public String tempPath = Environment.getExternalStorageDirectory()
            + "/Download/";
    /**
     * Used both as the core database's file path and as its key in DBConnDict, as Splash does.
     */
    public String dbCoreKey = Environment.getExternalStorageDirectory()
            + "/MakeApp/systemcore.makeapp";

    public int request_icon = 101;
    public int request_image = 102;

    /**
     * Null until assigned; pLog checks for null, but zoomImage, HTTPPostNow, hasNetwork and a
     * rotating getBase64 dereference it directly.
     */
    public PageHolder pHolder = null;
    /**
     * Message of the last exception in HTTPPostNow, cleared at the start of each call, so "" after
     * a call means nothing threw.
     */
    public String httpErr = "";
    public MyUtils() {

    }

    /**
     * arg is a JSON object whose "value" becomes the "img" extra for ImgActivity; unparseable JSON
     * or a missing key still opens the activity, with an empty string.
     */
    public void zoomImage(String arg) {
        String tempImg = "";
        try {
            JSONObject jsonObject = new JSONObject(arg);
            tempImg = jsonObject.getString("value");
        } catch (Exception ee) {
        }

        Intent intent = new Intent(pHolder, ImgActivity.class);
        intent.putExtra("img", tempImg);
        pHolder.startActivity(intent);

    }


    /**
     * fields must hold {"params":{"url", "payload":[{"Key","Value"}...], "header":[...]}}, the
     * shape ServerConnector.regcheck builds. Returns "nonetwork" without a connection and the
     * response re-serialized as JSON on success. Returns "" when the body is empty, looks like an
     * HTML page or is not a JSON object, or when any step throws; in that last case httpErr holds
     * the exception message.
     */
    public String HTTPPostNow(String fields) {


        if(!hasNetwork()) return "nonetwork";
        // Lifting the StrictMode thread policy lets the blocking execute below run on whichever
        // thread called this, the main thread included.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        HttpParams httpParameters;
        String ret = "";
        httpErr = "";
        try {

            JSONObject params = new JSONObject(fields);
            JSONObject subparams = params.getJSONObject("params");
            // The placeholder "makeappserver/" in the url is swapped for the PageHolder's
            // regServer, so stored urls need not name the server.
            String url = subparams.getString("url").replace("makeappserver/", pHolder.regServer);
            HttpPost post = new HttpPost(url);


            JSONArray payload = subparams.getJSONArray("payload");
            JSONArray header = subparams.getJSONArray("header");
            JSONObject jstring = new JSONObject();
            for (int i = 0; i < payload.length(); i++) {
                JSONObject payloadItem = payload.getJSONObject(i);
                String descTemp = payloadItem.get("Value").toString();

                String key = payloadItem.getString("Key");

                // Single quotes are stripped from values unless the key is "sql" or the value
                // contains "="; e.g. Value "it's" is sent as "its", while "a='b'" is sent
                // unchanged.
                if ( (!key.equals("sql")) && (descTemp.indexOf("=") < 0 ) ) {
                    descTemp = descTemp.replace("'", "");
                }
                // Payload pairs become one flat JSON object sent as the body; a repeated Key keeps
                // only its last value.
                jstring.put(key, descTemp);
            }

            StringEntity se = new StringEntity(jstring.toString());

            post.setEntity(se);

            for (int i = 0; i < header.length(); i++) {
                JSONObject headerItem = header.getJSONObject(i);

                String key = headerItem.getString("Key");
                String value = headerItem.getString("Value");
                post.setHeader(key, value);
            }

            httpParameters = new BasicHttpParams();


            // Ten seconds to connect; a longer stall throws into the catch below and leaves ret
            // empty.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(post);
            String strResponse = EntityUtils.toString(response.getEntity());
            // indexOf <= 0 keeps bodies where "DOCTYPE html" is absent (-1) or at the very start;
            // a page beginning "<!DOCTYPE html" has it at 2 and is dropped. The JSONObject parse
            // also rejects any body that is not a JSON object by throwing to the catch.
            if(
                    (strResponse.length() > 0)
                    &&
                    (strResponse.indexOf("DOCTYPE html")<=0))
            ret = new JSONObject(strResponse).toString();


        } catch (Exception e) {
            pLog("HTTP Post Error:" + e.getMessage());
            httpErr=e.getMessage();
        }
        return ret;
    }

    /**
     * Replaces payload.txt in parPath with the request body and response text, swallowing any I/O
     * error.
     */
    private void debugPayload(String payload, String response){
        try {
            delFile(parPath + "payload.txt");
            File root = new File(parPath);
            File gpxfile = new File(root, "payload.txt");
            FileWriter writer = new FileWriter(gpxfile);
            writer.append("Payload:");
            writer.append("\n\r");
            writer.append(payload);
            writer.append("\n\r");
            writer.append("Response:");
            writer.append("\n\r");
            writer.append(response);
            writer.flush();
            writer.close();
        } catch (Exception ee) {

        }


    }

    /**
     * Formats a millisecond count as hours:minutes:seconds with hours wrapping at 24: "46800000"
     * gives "13:00:00", and 90000000 (25 hours) gives "1:00:00". Blank input comes back untouched,
     * and non-numeric text is returned unchanged when Long.valueOf throws.
     */
    public static  String milliToHr(String timeMillis){
        String ret = timeMillis;
        if(timeMillis.trim().length()==0)return timeMillis;
        try {

            Long millis=Long.valueOf(timeMillis);

            int seconds = (int) (millis / 1000) % 60;
            long minutes = (millis / (1000 * 60)) % 60;
            long hours = (millis / (1000 * 60 * 60)) % 24;

            ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }catch(Exception ee){

        }
        return ret;
    }

    /**
     * format is an Android DateFormat pattern applied to the current local time.
     */
    public String DateTimeNow(String format) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return DateFormat.format(format, cal).toString();
    }

    /**
     * Copies the asset named targetFile to destination + copyFile unless that file already exists,
     * which is why callers delete a file first when they want it refreshed. Failures are logged,
     * and a partly written file can remain.
     */
    public void copyAssets(String targetFile, String copyFile, String destination) {

        String destFile=destination+copyFile;
        //check if file already exists
        boolean fileExists=new File(destFile).exists();
        if(fileExists)return;

        AssetManager assetManager = thisActivity.getAssets();

        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {

        }

        OutputStream out=null;
        InputStream in=null;
        try {
            in = assetManager.open(targetFile);

            File outFile = new File(destFile);

            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (IOException e) {
            // Closing both streams here keeps a failed copy from leaking file handles.
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException x) { }
            pLog("Failed to copy asset file: " + targetFile + e);
        }
    }

    /**
     * Streams in 1 KB chunks until read reports -1; neither stream is closed here, so the caller
     * owns them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * True for anything Double.parseDouble accepts, e.g. "3.5", " 7 " or "1e3"; false for "" and
     * "abc". A null str throws NullPointerException, which is not caught.
     */
    public boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Puts each top-level key into the map with its value as text, since getString converts
     * numbers and nested objects. theFunc only labels the log entry; invalid JSON yields an empty
     * map.
     */
    public HashMap<String, String> JSONtoHash(String theFunc, String jsonData) {
        HashMap<String, String> hash = new HashMap<String, String>();
        try {
            JSONObject networkJson = new JSONObject(jsonData);

            Iterator<String> i = networkJson.keys();
            while (i.hasNext()) {
                String nextKey = i.next();
                String cr = networkJson.getString(nextKey);
                hash.put(nextKey, cr);
            }
        } catch (Exception e) {
            pLog(theFunc + " error:" + e.getMessage());
        }

        return hash;
    }


    /**
     * False when the key is absent or jsonData is not valid JSON.
     */
    public Boolean inJsonString(String theFunc, String jsonData, String valueIn) {
        Boolean retu = false;
        try {
            JSONObject networkJson = new JSONObject(jsonData);
            retu = networkJson.has(valueIn);

        } catch (Exception e) {
            pLog(theFunc + " error:" + e.getMessage());
        }
        return retu;
    }

    /**
     * Returns "" when parsing fails or the key is missing, so a caller cannot tell a missing field
     * from an empty one.
     */
    public String getJsonFieldString(String theFunc, String jsonData, String valueIn) {
        String retu= "";
        try {
            JSONObject networkJson = new JSONObject(jsonData);
            retu = networkJson.getString(valueIn);

        } catch (Exception e) {
            pLog(theFunc + " error:" + e.getMessage());
        }
        return retu;
    }

    /**
     * Falls back to 0 on any failure; getInt also accepts numeric strings such as "2".
     */
    public Integer getJsonFieldInteger(String theFunc, String jsonData, String valueIn) {
        Integer retu= 0;
        try {
            JSONObject networkJson = new JSONObject(jsonData);
            retu = networkJson.getInt(valueIn);

        } catch (Exception e) {
            pLog(theFunc + " error:" + e.getMessage());
        }
        return retu;
    }


    /**
     * Does nothing when the path does not exist; the result of delete is not checked.
     */
    public void delFile(String files){
        File file = new File(files);
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Base64 of the whole file at filePath; selectedImage is not read.
     */
    public String fileTo64(String filePath, Uri selectedImage){
        File file = new File(filePath);
        return convertFileToByteArray(file);
    }


    /**
     * Reads the whole file into memory in 11 KB chunks and encodes it with Base64.DEFAULT, which
     * breaks the output into lines. Returns "" if the file cannot be opened or read.
     */
    public static String convertFileToByteArray(File f)
    {
        byte[] byteArray = null;
        try
        {
            InputStream inputStream = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024*11];
            int bytesRead =0;

            while ((bytesRead = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            inputStream.close();

            byteArray = bos.toByteArray();
            Log.e("Byte array",">"+byteArray);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (byteArray == null) return "";
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Decodes the image at path and shrinks it so neither side exceeds sizer (0 keeps the size).
     * It can rotate it through PageHolder.picRotator, then compresses at quality 50. Only a
     * lowercase "png" extension stays PNG, so "photo.PNG" or a path with no dot is written as
     * JPEG. The bitmap is recycled afterwards and must not be reused.
     */
    public String getBase64(String path, int sizer, Boolean rotate){
        Bitmap b = BitmapFactory.decodeFile(path);

        if(sizer!=0)b = getResizedBitmap(b,sizer);

        if(rotate){
            b = pHolder.picRotator( path,  b);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        Bitmap.CompressFormat compressType=Bitmap.CompressFormat.PNG;



        String[] pathParts=path.split("\\.");

        if(!pathParts[pathParts.length-1].equals("png")){

            compressType= Bitmap.CompressFormat.JPEG;

        }


        b.compress(compressType, 50, byteArrayOutputStream);
        b.recycle();
        String encoded =Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        pLog("Length is:" + encoded.length());


        return encoded;

    }


    /**
     * Scales so the longer side equals maxSize and the aspect ratio holds, and returns the same
     * object when both sides already fit. For maxSize 1000, 4000x3000 gives ratio 1.333, width
     * 1000 and height 750, while 3000x4000 takes the else branch, giving height 1000 and width
     * 750. A square has ratio 1 and also takes the else branch.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        pLog("maxSize:" + maxSize);
        int width = image.getWidth();
        int height = image.getHeight();
        if((width<=maxSize)&&(height<=maxSize)){
            pLog("No Changes");
            return image;
        }

        final float heightFloat = height, widthFloat = width;
        float bitmapRatio = widthFloat/heightFloat;

        int newHeight, newWidth;

        // Landscape: fit the width; otherwise fit the height
        if (bitmapRatio > 1) {
            newWidth = maxSize;
            newHeight = (int)(newWidth / bitmapRatio);
        } else {
            newHeight = maxSize;
            newWidth = (int)(maxSize * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image,
                newWidth, newHeight, true);
    }


    /**
     * Single-quoted SQL literal with embedded quotes doubled: O'Brien becomes 'O''Brien'.
     */
    public String Q(String arg){
        return "'" + arg.replace("'", "''") + "'";
    }

    /**
     * Wraps in double quotes, with inner quotes turned into &quot; and newlines into &#13, so the
     * result stays one double-quoted value on one line.
     */
    public String Q2(String arg){
        return ("\"" + arg.replace("\"", "&quot;") + "\"").replace("\n", "&#13");
    }


    public String Q3(String arg){

        // A backslash already before a quote is doubled first, so \" ends up as \\&quot; after the
        // quote replacement.
        String the_arg = arg.replace("\\\"", "\\\\\"");
        arg= "\"" + the_arg.replace("\"", "&quot;") + "\"";

        return arg.replace("\n", "&#13");
    }

    /**
     * Single-quoted JavaScript literal with ' escaped as \'; backslashes and newlines are left as
     * they are.
     */
    public String QJ(String arg){
        return "'" + arg.replace("'", "\\'") + "'";
    }

    /** arg as a JavaScript string literal for a javascript: URL: its % is escaped too, so that URL decoding leaves the literal whole. */
    public String QJson(String arg){
        return JSONObject.quote(arg).replace("%", "\\u0025");
    }

    /**
     * Messages containing "Deferred long-running" are dropped. Others go to the Android log under
     * the tag MakeApp and, when a PageHolder is attached, are appended to its logText.
     */
    public void pLog(String arg){
        if(arg.contains("Deferred long-running")) return;

        Log.w("MakeApp", "mamsg:"+arg);
        if(pHolder==null) return;
        pHolder.logText.append(arg).append("\n");
    }


    /**
     * Turns every ' into ~.
     */
    public String replaceQuot(String arg){
        return arg.replace("'", "~");
    }

    /**
     * True only when there is an active network that reports connected; pHolder must be set.
     */
    public Boolean hasNetwork() {

        ConnectivityManager cm = (ConnectivityManager) pHolder.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return ((activeNetwork != null) && activeNetwork.isConnected());
    }

    /**
     * Strict yyyy-MM-dd check: with leniency off, a 13th month or a 30th of February fails instead
     * of rolling over into the next one. A null date throws NullPointerException from trim.
     */
    public Boolean isValidDate(String date)
    {
        boolean valid = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setLenient(false);
        try
        {
            sdf.parse(date.trim());
        }
        catch (ParseException e)
        {

            return false;
        }

        return valid;
    }

    /**
     * Parses date with formatIn and rewrites it as yyyy-MM-dd HH:mm with the space replaced by T.
     * If parsing fails, the input is logged and returned unchanged.
     */
    public String convertToDateTime(String date, String formatIn)
    {

        String retu= date;
        try {

            SimpleDateFormat inputFormatter = new SimpleDateFormat(formatIn);
            SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dtm=inputFormatter.parse(date.trim());
            retu = outputFormatter.format(dtm);
            retu= retu.replace(" ", "T");
        }
        catch (ParseException e)
        {
            pLog("Error Date Format:" + date + " format " + formatIn);
            return  retu;
        }

        return retu;
    }


    /**
     * A ParseException logs the date and pattern and returns the input unchanged.
     */
    String convertDate(String date, String formatIn)
    {

        String retu= date;
        try {

            SimpleDateFormat inputFormatter = new SimpleDateFormat(formatIn);
            SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date dtm=outputFormatter.parse(date.trim());
            retu = inputFormatter.format(dtm);

        }
        catch (ParseException e)
        {
            pLog("Error Date Format:" + date + " format " + formatIn);

            return  retu;
        }

        return retu;
    }

}
