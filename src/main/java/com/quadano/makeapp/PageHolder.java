/*
 * Hosts the forms of the open app files as WvCustom web views stacked in one RelativeLayout, and
 * runs the device actions those forms ask for. onCreate registers this activity with the MakeApp
 * application object and its shared BackProcess, then opens the start form of the app file named
 * in the "parName" extra. guidCollections keeps every open form in the order it was added, and
 * topForm takes the last one that is not a background process. Activities started for a result
 * (camera, pickers, billing) report back through onActivityResult, which always releases the top
 * form's waiting JavaScript prompt. Methods that touch views go through runOnUiThread, so worker
 * threads such as DownloadFile can call them.
 */
package com.quadano.makeapp;

import Data.ParTB;
import Mappers.TableSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talvebex.DBConnDict;
import com.quadano.hubphysicalscience.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Hosts the forms of the open apps: each form is a WvCustom on this activity's layout.
 */
public class PageHolder extends Activity {
    /**
     * onActivityResult matches this code to read the billing extras; the camera (103) and file
     * (104) codes are written inline there.
     */
    static final int REQUEST_BILLING = 106;

    public MyUtils mutl = new MyUtils();
    public String regServer = "";
    public String appcode = "";
    public String IMEI = "";
    public ProgressBar pbar;
    public ServerConnector serverConnector = new ServerConnector();
    public BackProcess BPE;
    public DBConnDict dbConnDict;
    /**
     * BillingTest reads the billing amounts from this map after onActivityResult has passed them
     * to WvCustom.setVariable.
     */
    public Map<String, String> varCollections = new HashMap<String, String>();
    /**
     * The list order is the stacking order, so topForm and the tests' last(holder) both read the
     * newest form from the end; newForm appends and removeForm deletes.
     */
    public List<WvCustom> guidCollections = new ArrayList<WvCustom>();
    public String clipObject = "";
    public String clipEvent = "";
    public Map<String, String> parSettings = new HashMap<String, String>();
    public Map<String, TableSMap> tableSettings = new HashMap<String, TableSMap>();
    /**
     * FormsTest expects this to hold the form 1031 that opened Templates form 1032, and to stay
     * null when another form opens Templates.
     */
    public WvCustom wvTemplateCaller;
    /**
     * runTimeSnap sets this to the camera's output path, and request code 103 reads that file
     * back.
     */
    public String imageFileReciever = "";
    /**
     * showLog displays the whole buffer; DialogsTest finds errors passed to mutl.pLog in it.
     */
    public StringBuffer logText = new StringBuffer();

    private RelativeLayout formHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_holder);
        formHolder = (RelativeLayout) findViewById(R.id.formHolder);
        pbar = (ProgressBar) findViewById(R.id.pbar);

        // The cast needs the application class to be MakeApp; the app and its BackProcess keep
        // this holder so they can call back into it, and a later PageHolder replaces it.
        MakeApp MA = (MakeApp) getApplicationContext();
        MA.mainPageHolder = this;
        MA.bpE.pageHolder = this;
        BPE = MA.bpE;
        dbConnDict = MA.dbConnDict;
        mutl.pHolder = this;
        mutl.thisActivity = this;
        serverConnector.pageHolder = this;

        regServer = getString(R.string.reg_server);
        appcode = getString(R.string.app_code);
        // getDeviceId can throw without the phone permission or return null; either way IMEI ends
        // up as the empty string.
        try {
            IMEI = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            mutl.pLog("No device id:" + e.getMessage());
        }
        if (IMEI == null) IMEI = "";

        openStartForm(getIntent().getStringExtra("parName"));
    }

    /**
     * createIfNone runs before the connection is registered so that a new name gets a file;
     * FormsTest opens "Moon.makeapp" where no file existed and lands on 1002. System parameter
     * 1001 names the start form, for example 3005 for hubphysicalscience. The form opens with
     * recID "1" as a visible form.
     */
    private void openStartForm(String parName) {
        createIfNone(parName);
        dbConnDict.addToDict(parName, "");
        ParTB parTB = new ParTB(this, parName, "1001");
        String initPage = parTB.getSysParams();
        parTB.DBClose();
        // An empty setting falls back to form 1002; FormsTest shows this with both an emptied and
        // a dropped DT_1026.
        if (initPage.length() == 0) initPage = "1002";
        newForm(parName, initPage, "1", "", "", "", "", "", false);
    }

    public void createIfNone(String parName) {
        mutl.copyAssets("systemcore.makeapp", parName, "");
    }

    /**
     * Each form gets a fresh random UUID as its FormGuid. The view is added and listed inside the
     * runnable, so a caller on another thread sees it in guidCollections only after the UI thread
     * has run it.
     */
    public void newForm(final String parName, final String formID, final String recID, final String designSection,
                        final String callingFormGuid, final String dispType, final String takeShot,
                        final String layoutMode, final Boolean isBGProcess) {
        runOnUiThread(new Runnable() {
            public void run() {
                WvCustom wv = new WvCustom(PageHolder.this, parName, formID, recID, UUID.randomUUID().toString(),
                        designSection, callingFormGuid, dispType, takeShot, layoutMode, isBGProcess);
                // screen_scale must parse as an integer, or Integer.valueOf throws
                // NumberFormatException.
                wv.setInitialScale(Integer.valueOf(((MakeApp) getApplicationContext()).screen_scale));
                formHolder.addView(wv);
                guidCollections.add(wv);
            }
        });
    }

    /**
     * A null form is ignored; otherwise the "javascript:" URL is loaded on the UI thread.
     */
    public void runScript(final String script, final WvCustom wv) {
        if (wv == null) return;
        runOnUiThread(new Runnable() {
            public void run() {
                wv.loadUrl(script);
            }
        });
    }

    /** The form that asked and waits for an answer: the top visible one. */
    WvCustom topForm() {
        // Walks from the newest form down and skips background forms; returns null when every form
        // is a background one or none is open.
        for (int i = guidCollections.size() - 1; i >= 0; i--) {
            if (!guidCollections.get(i).isBGProcess) return guidCollections.get(i);
        }
        return null;
    }

    /**
     * Does nothing when there is no visible form or it has no pending prompt; a failed or
     * cancelled activity arrives here as "".
     */
    private void answerPrompt(String result) {
        WvCustom wv = topForm();
        if (wv != null && wv.jPrompt != null) wv.jPrompt.confirm(result);
    }

    /**
     * The view is detached and unlisted before destroy, so nothing can still reach a destroyed
     * WebView through the layout or the list.
     */
    private void removeForm(WvCustom wv) {
        formHolder.removeView(wv);
        guidCollections.remove(wv);
        wv.destroy();
    }

    private void closeForms(String parName) {
        // Iterates a copy because removeForm shrinks guidCollections; looping over the live list
        // would throw ConcurrentModificationException.
        for (WvCustom wv : new ArrayList<WvCustom>(guidCollections)) {
            if (wv.ParName.equals(parName)) removeForm(wv);
        }
    }

    public void closeForm(final String guid) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Iterates a copy for the same reason as closeForms; every form with a matching
                // guid is removed.
                for (WvCustom wv : new ArrayList<WvCustom>(guidCollections)) {
                    if (wv.FormGuid.equals(guid)) removeForm(wv);
                }
            }
        });
    }

    /**
     * Only the forms of this app file close; other apps' forms keep their places, as FormsTest
     * checks with the vault at index 0.
     */
    public void reloadapp(final String parName) {
        runOnUiThread(new Runnable() {
            public void run() {
                closeForms(parName);
                openStartForm(parName);
            }
        });
    }

    /**
     * The database connection closes with the app's forms, but the activity finishes only when no
     * form of any app is left.
     */
    public void killapp(final String parName) {
        runOnUiThread(new Runnable() {
            public void run() {
                closeForms(parName);
                dbConnDict.closeConnection(parName);
                if (guidCollections.isEmpty()) finish();
            }
        });
    }

    /**
     * setInit receives formGuid, formID and recID as JSON; FormsTest sees this as a load of
     * javascript:setForm('guid','3005','1'). JSON errors are only logged.
     */
    private void reInit(WvCustom wv) {
        try {
            wv.setInit(new JSONObject().put("formGuid", wv.FormGuid).put("formID", wv.FormID)
                    .put("recID", wv.RecID).toString());
        } catch (Exception e) {
            mutl.pLog("Error reInit:" + e.getMessage());
        }
    }

    /**
     * Every form whose FormGuid matches callingGuid is re-initialised.
     */
    public void reloadCaller(String callingGuid, WvCustom wv) {
        for (WvCustom form : guidCollections) {
            if (form.FormGuid.equals(callingGuid)) reInit(form);
        }
    }

    /**
     * Matches on form id alone, so forms with that id in any open app are re-initialised.
     */
    public void reloadByForm(String formID) {
        for (WvCustom form : guidCollections) {
            if (form.FormID.equals(formID)) reInit(form);
        }
    }

    /**
     * The "script" field gets a "javascript:" prefix, so processSection() runs as
     * javascript:processSection() in the calling form.
     */
    public void runScriptToCallingForm(String callingGuid, String message) {
        String script = mutl.getJsonFieldString("runscripttocalling", message, "script");
        for (WvCustom form : guidCollections) {
            if (form.FormGuid.equals(callingGuid)) runScript("javascript:" + script, form);
        }
    }

    public void animate(final WvCustom wv, String dispType) {
        runOnUiThread(new Runnable() {
            public void run() {
                wv.startAnimation(AnimationUtils.loadAnimation(PageHolder.this, android.R.anim.fade_in));
            }
        });
    }

    /**
     * FormsTest expects the measured height divided by the display density, for example 400 pixels
     * at density 1 giving 400px.
     */
    public void setBodyHeight(WvCustom wv, int height) {
        runScript("javascript:document.body.style.height='" + height + "px'", wv);
    }

    public void showHidePbar(final boolean show) {
        runOnUiThread(new Runnable() {
            public void run() {
                pbar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void hidePB() {
        showHidePbar(false);
    }

    /**
     * With yes/no, the top form is taken when the dialog is built, so the buttons answer that form
     * even if another form opens later. The dialog cannot be cancelled, so a button must answer
     * it. Without yes/no only OK is offered and no prompt is answered here.
     */
    public void showDalert(final String title, final String msg, final Boolean withYesNo) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PageHolder.this).setTitle(title).setMessage(msg);
                if (withYesNo) {
                    final WvCustom wv = topForm();
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            wv.jPrompt.confirm("true");
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            wv.jPrompt.confirm("false");
                        }
                    });
                } else {
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                builder.show();
            }
        });
    }

    public void showLog() {
        showDalert("Log", logText.toString(), false);
    }

    /**
     * result stays "" when the activity was not OK, when the code is unknown or when reading the
     * result fails, and answerPrompt still runs so the top form's prompt is always released. For
     * billing, two variables are set from the extras before the status becomes the answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = "";
        try {
            if (resultCode == RESULT_OK) {
                if ((requestCode == mutl.request_icon) || (requestCode == mutl.request_image)) {
                    result = mutl.getBase64(pathOf(data.getData()), 0, true);
                } else if (requestCode == 103) {
                    result = mutl.getBase64(imageFileReciever, 0, true);
                } else if (requestCode == 104) {
                    result = mutl.fileTo64(pathOf(data.getData()), data.getData());
                } else if (requestCode == REQUEST_BILLING) {
                    WvCustom wv = topForm();
                    wv.setVariable(data.getStringExtra("productPerc"));
                    wv.setVariable(data.getStringExtra("productPeso"));
                    result = data.getStringExtra("status");
                }
            }
        } catch (Exception e) {
            mutl.pLog("Error activity result " + requestCode + ":" + e.getMessage());
        }
        answerPrompt(result);
    }

    /**
     * A file URI gives its path directly; any other URI is queried for the DATA column of its
     * first row.
     */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] proj = { MediaStore.MediaColumns.DATA };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        cursor.moveToFirst();
        String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
        cursor.close();
        return filePath;
    }

    /**
     * Reads the EXIF orientation and rotates only for 90, 180 or 270; other orientations, and
     * files whose EXIF cannot be read, return the same bitmap. Example: ROTATE_90 gives a new
     * bitmap turned 90 degrees with the width and height swapped.
     */
    public Bitmap picRotator(String path, Bitmap bitmap) {
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (Exception e) {
            mutl.pLog("picRotator:" + e.getMessage());
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * If the message does not parse, the error is logged and an empty object supplies the
     * defaults: Rotation "0" and Timer "1". Both values must be numeric, or Integer.valueOf
     * throws.
     */
    public void runTimeSnap(String message) {
        String output = mutl.imgPath + mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(message);
        } catch (Exception e) {
            mutl.pLog("Error timesnap:" + e.getMessage());
        }
        String timer = obj.optString("Timer"), rotation = obj.optString("Rotation");
        if (rotation.length() == 0) rotation = "0";
        if (timer.length() == 0) timer = "1";
        Integer iTimer = Integer.valueOf(timer);
        // The timer is lowered by one before it is passed on: "3" becomes shotDelay 2, while "1"
        // and "0" both become 0.
        if (iTimer > 0) iTimer -= 1;

        Intent intent = new Intent(this, CustomCamera.class);
        intent.putExtra("outputFile", output);
        intent.putExtra("shotDelay", iTimer);
        intent.putExtra("Rotation", Integer.valueOf(rotation));
        intent.putExtra("CustomSize", obj.optString("CustomSize"));
        // Request code 103 in onActivityResult encodes this file.
        imageFileReciever = output; //for retrieval
        startActivityForResult(intent, 103);
    }

    /**
     * The full message and its "action" field go to BillingActivity, and the result comes back
     * under REQUEST_BILLING.
     */
    public void eventInAppBillingProcess(String message) {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("billparameters", message);
        intent.putExtra("action", mutl.getJsonFieldString("billing", message, "action"));
        startActivityForResult(intent, REQUEST_BILLING);
    }

    public void eventSetSound(String message) {
        // Plays a 200 ms beep at full volume on the notification stream.
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /**
     * Answers the strings "true" or "false"; a missing "number" or "msg" field throws
     * JSONException and gives "false".
     */
    public String sendSMSNow(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            SmsManager.getDefault().sendTextMessage(obj.getString("number"), null, obj.getString("msg"), null, null);
            return "true";
        } catch (Exception e) {
            mutl.pLog("Error sendsms:" + e.getMessage());
            return "false";
        }
    }

    /** A PNG of the forms as they show, the top one over the others. */
    public void takeScreenshot(String parName, String formID) {
        // The name is the app file's name without ".makeapp", then the form id and a 24-hour
        // timestamp, for example "hubphysicalscience-3005-<time>.png". The whole formHolder is
        // drawn, so every visible form is in the image. A holder with zero size makes createBitmap
        // throw, and that error is logged.
        final String fileName = mutl.imgPath + new File(parName).getName().replace(".makeapp", "") + "-" + formID
                + "-" + mutl.DateTimeNow("yyyy-MM-dd-HH-mm-ss") + ".png";
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(formHolder.getWidth(), formHolder.getHeight(), Bitmap.Config.ARGB_8888);
                    formHolder.draw(new Canvas(bitmap));
                    OutputStream out = new FileOutputStream(fileName);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    mutl.pLog("Screenshot:" + fileName);
                } catch (Exception e) {
                    mutl.pLog("Error screenshot:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns whether this guide was marked before, then marks it: the first call for "intro"
     * gives "false" and later calls give "true"; each guide name has its own key.
     */
    public String goGuideMarker(String message) {
        String key = "guide_" + mutl.getJsonFieldString("checkguide", message, "guide");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String shown = String.valueOf(prefs.getBoolean(key, false));
        prefs.edit().putBoolean(key, true).commit();
        return shown;
    }

    public String getRegID() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("regid", "");
    }

    /**
     * Writes the three registration values together in one commit; getRegID reads "regid" back and
     * gives "" when it has never been set.
     */
    public void setPrefs(String reguser, String regpwd, String regid) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("reguser", reguser)
                .putString("regpwd", regpwd).putString("regid", regid).commit();
    }

    /**
     * execute runs doInBackground on a worker thread; showDalert then posts its dialog back to the
     * UI thread.
     */
    public void downloadFileNow(String url, String target, String name, String type) {
        DownloadFile download = new DownloadFile();
        download.url = url;
        download.target = target;
        download.name = name;
        download.execute();
    }

    private class DownloadFile extends AsyncTask<Integer, Integer, String> {
        String url, target, name;

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Copies in 8192-byte chunks until read returns -1; any error is logged and a
                // "Download Failed" dialog with the name is shown.
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                in.close();
                out.close();
                showDalert("Download Complete", name + " saved to " + target, false);
            } catch (Exception e) {
                mutl.pLog("Download error:" + e.getMessage());
                showDalert("Download Failed", name, false);
            }
            return null;
        }
    }
}
