/*
 * Turns a WebView into the view and JavaScript bridge for one form of a package. The constructor
 * loads a shared local page and passes the form's identity in the query string. The page then
 * calls prompt() with JSON messages, which BridgeWCClient.onJsPrompt routes either to the table
 * commands in execMethod (select, insert, delete, update through ParTB) or to the named actions in
 * runFixedFunc. Results go back in one of three ways: synchronously through the prompt's confirm,
 * through scripts run on the page with pageHolder.runScript, or by confirming a stored jPrompt
 * once asynchronous work ends. The hosting Context must be a PageHolder, which supplies logging,
 * the progress bar, shared variables and form management.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@SuppressWarnings("all")
public class WvCustom extends WebView{
	
    /**
     * Identity of the form shown here, copied from the constructor and sent in the page URL;
     * ParName and FormID are also what every ParTB opened by this view is built with.
     */
    public String FormID="";
    public String RecID="";
    public String ParName="";
    public String FormGuid="";
    public String DesignSection="";
    /**
     * Guid of the form that opened this one; closecallingform, runscripttocalling and reloadcaller
     * act on it rather than on this view.
     */
    public String callingFormGuid="";

    /**
     * Display type sent to the page and later handed to pageHolder.animate for the animatenow
     * action.
     */
    private String DispType;

    /**
     * The prompt left pending when a fixed function answers "waitforresult". RunHTTPPost confirms
     * it with the response for foreground views. Only one is held, so a second waiting call
     * replaces the first before the first is confirmed.
     */
    public JsPromptResult jPrompt;
    /**
     * Self reference that the inner AsyncTask classes pass to runScript.
     */
    public WvCustom thisWv;
    public PageHolder pageHolder;
    /**
     * Handles the httpreq action; it is built with this view, so it can address the page.
     */
    public HTTPHandler httpHandler;

    RelativeLayout.LayoutParams layout;
    /**
     * Set once a select whose postExecute mentions processSection has run. Until then onMeasure
     * does not report heights to the holder.
     */
    private Boolean LoadComplete = false;
    /**
     * Last height measure spec seen, so a height is reported only when the spec changes.
     */
    private int curSpec=0;
    /**
     * Marks a view that runs a form without showing it. It stays invisible, it does not show the
     * progress bar or close itself, and it gets HTTP results through a pendingCallBack script
     * instead of the prompt.
     */
    public Boolean isBGProcess=false;


    /**
     * The context is cast to PageHolder, so any other Context type throws ClassCastException here.
     * Settings are applied right after loadUrl within the same constructor call.
     */
    public WvCustom(Context context,String Par,String FormID,String RecID,String FormGuid,String designSection,String callingFormGuid,String DispType,String autocreate,String layoutMode,Boolean  _isBGProcess) {
        super(context);

        layout= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        httpHandler=new HTTPHandler(this);
        this.thisWv=this;
        this.isBGProcess=_isBGProcess;
        this.callingFormGuid=callingFormGuid;
        this.ParName    =Par;
        this.FormID 	=FormID;
        this.RecID 		=RecID;
        this.FormGuid   =FormGuid;
        this.DesignSection=designSection;
        // Holder set before loadUrl because the URL reads pageHolder.IMEI.
        this.pageHolder =(PageHolder) context;
        this.DispType =DispType;
        this.setLayoutParams(layout);
        this.setBackgroundColor(Color.TRANSPARENT);

        if (isBGProcess) this.setVisibility(View.INVISIBLE);

        // The designSection parameter is added only when non-empty, so the page sees it as absent
        // rather than blank.
        String designSectionStr = (designSection.length() > 0 ? "&designSection=" + designSection :"");
        // All forms load the same asset page; which form to build travels only in the query
        // string, for example
        // parName=P&formID=F&recID=1&formGuid=G&displayType=D&takeShot=&layoutMode=L&isBGProcess=false&IMEI=....
        this.loadUrl("file:///android_asset/www/pageholder.html"+"?parName=" + Par + "&formID=" + FormID + "&recID=" + RecID + "&formGuid=" + FormGuid + designSectionStr + "&displayType=" + DispType+ "&takeShot=" +autocreate + "&layoutMode=" +layoutMode+ "&isBGProcess=" +this.isBGProcess.toString() + "&IMEI=" +pageHolder.IMEI );


        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);

        // Remote inspection of page content is switched on only for debuggable builds on Android
        // 4.4 or later, where the static method exists.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Pages loaded from file URLs may still read files (setAllowFileAccess), but their scripts
        // cannot reach other file URLs or any origin through these two cross-origin paths.
        webSettings.setAllowUniversalAccessFromFileURLs (false);
        this.getSettings().setAllowFileAccessFromFileURLs(false);

        // This client carries the bridge: prompt() calls and console output from the page both
        // arrive there.
        this.setWebChromeClient(new BridgeWCClient());

        // Software layer type for this view, set after the client so it covers the whole life of
        // the view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Reports content height to the holder in density-independent units. For example, a height
     * spec of 1200 px at density 2.0 gives 600, sent as setBodyHeight(this, 600). curSpec is
     * updated even before LoadComplete, so a spec seen before loading is not re-sent until it
     * changes again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.curSpec != heightMeasureSpec) {
            this.curSpec=heightMeasureSpec;

            if (LoadComplete) {
                final float scale = pageHolder.getResources().getDisplayMetrics().density;

                Float height = View.MeasureSpec.getSize(heightMeasureSpec) / scale;

                this.pageHolder.setBodyHeight(this,Math.round(height));
            }

        }

    }
    /**
     * Routes a table command by its method field. Only select and insert produce a return value;
     * delete and update return "". Invalid JSON leaves execCommand empty, so no branch matches and
     * "" is returned.
     */
    public String execMethod(String message) {
        MyUtils mutl=pageHolder.mutl;
        String execCommand="",result="";


        try {
            JSONObject obj = new JSONObject(message);
            execCommand=obj.getString("method");
        } catch (Exception e) {
            mutl.pLog("Error Invalid message:" + e.getMessage()+ ": " + message );
        }
        if (execCommand.equals("select")) {
            result=runSelect(message);
        }
        if (execCommand.equals("insert")) {
            result=runInsert(message);
        }

        if (execCommand.equals("delete")) {
            runDelete(message);
        }
        if (execCommand.equals("update")) {
            runUpdate(message);
        }
        return result;
    }
    /**
     * Builds javascript:setForm('guid','id','rec') from the message and runs it on this view.
     * Values are placed between single quotes exactly as received. A missing key is logged and
     * nothing is run.
     */
    public void setInit(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            String initScript="javascript:setForm('" + obj.getString("formGuid") + "','" + obj.getString("formID") + "','" + obj.getString("recID") + "')";
            pageHolder.runScript(initScript, this);
        } catch (Exception e) {
            pageHolder.mutl.pLog("Error Init :" + e.getMessage()+ ": " + message );
        }
    }
    /**
     * The whereStatement field is handed to rawSql as the statement to execute, the same way
     * runInsert hands it a full insert. After that the table is reopened with no filter before
     * execBPData runs for it.
     */
    private void runDelete(String message) {
        MyUtils mutl=pageHolder.mutl;
        try {
            JSONObject obj = new JSONObject(message);
            String tableID=obj.getString("tableID");
            String whereStatement=obj.getString("whereStatement");
            ParTB parT=new ParTB(pageHolder,ParName,FormID);
            parT.getFromData=true;
            parT.rawSql(tableID,whereStatement,false);
            if (tableID.equals("DT_1035")) parT.refreshBP(null);
            mutl.pLog("delete:" + tableID + ":" + whereStatement);
            parT.openByWhere(tableID,"","","");
            parT.bpE.execBPData(ParName,tableID);


        } catch (Exception e) {
            mutl.pLog("Error runDelete:" + e.getMessage()+ ":" + message );
        }
    }
    /**
     * Here whereStatement is a JSON array of statements. For example, ["update ...","update ..."]
     * gives two rawSql calls, each followed by execBPData. An exception on one item ends the loop,
     * so later statements are skipped after the earlier ones have already run.
     */
    private void runUpdate(String message) {
        MyUtils mutl=pageHolder.mutl;
        try {
            String whereStatement="";
            JSONObject obj = new JSONObject(message);
            String tableID=obj.getString("tableID");
            String whereStatements=obj.getString("whereStatement");
            JSONArray objN=new JSONArray(whereStatements);
            ParTB parT=new ParTB(pageHolder,ParName,FormID);
            parT.getFromData=true;
            for (int i=0; i < objN.length();i++) {
                whereStatement=objN.getString(i);
                parT.rawSql(tableID, whereStatement, false);
                if (tableID.equals("DT_1035")) parT.refreshBP(null);
                parT.bpE.execBPData(ParName,tableID);
            }



        } catch (Exception e) {
            mutl.pLog("Error runUpdate Invalid:" + e.getMessage()+ ":" + message );
        }
    }
    /**
     * Inserts or updates one row. The whereStatement object maps column names to values, and
     * mutl.Q formats each value for SQL. Returns the rec_id used, or "" if anything throws.
     */
    public String runInsert(String message) {
        String retRecID="";
        MyUtils mutl=pageHolder.mutl;
        try {
            JSONObject obj = new JSONObject(message);
            String tableID=obj.getString("tableID");
            JSONObject whereStatement=obj.getJSONObject("whereStatement");
            String subSelect=obj.getString("subSelect");

            ParTB parT=new ParTB(pageHolder,ParName,FormID);
            parT.getFromData=true;
            // The id defaults to the row count plus one, so 7 rows give 8. A subSelect such as
            // "12" replaces it, while "" and "0" keep the default.
            Integer recID=parT.getRecCount(tableID) + 1;
            if ((subSelect.length() > 0) && (!subSelect.equals("0")))  recID = Integer.valueOf(subSelect);
            String sColumns="rec_id";
            String sValues=recID.toString();
            String sSet="";
            // Builds the column list, the value list and the update set clause in the same pass,
            // so they stay in the same key order. For {"F_1":"a"} with id 8 they become
            // "rec_id,F_1", "8,Q(a)" and ",F_1=Q(a)".
            Iterator<String> iterator = whereStatement.keys();
            while(iterator.hasNext()){
                String currentKey = iterator.next();
                String currentValue = whereStatement.getString(currentKey);
                sColumns+="," + currentKey;
                sValues+="," + mutl.Q(currentValue);
                sSet += "," + currentKey + "=" + mutl.Q(currentValue);
            }
            String sInsert="insert into " + tableID + " (" + sColumns + ") values(" + sValues + ")";

            parT.openByWhere(tableID, "rec_id=" + recID.toString(), "", "");
            // isAfterLast is false only when the cursor holds at least one row with that rec_id,
            // which turns the statement into an update. With an empty key object sSet is "", so
            // substring(1) throws and the call returns "".
            if (!parT.db_rs.isAfterLast()) { //RecID exists
                sInsert="update " + tableID + " set " + sSet.substring(1)  + " where rec_id=" + recID.toString();
            }
            // The lookup cursor is closed before the write runs through the same ParTB.
            parT.DBClose();

            parT.rawSql(tableID, sInsert, false);
            if (tableID.equals("DT_1035")) parT.refreshBP(null);

            parT.bpE.execBPData(ParName, tableID);
            retRecID= recID.toString();

        } catch (Exception e) {
            mutl.pLog("Error runInsert Invalid:" + e.getMessage()+ ":" + message );
        }
        return retRecID;
    }
    /**
     * Runs a query, returns its rows as a JSON array of string-valued objects and also pushes them
     * into the page by script. getBoolean throws when addFields or getFromData is missing, so such
     * messages end in the catch and return "".
     */
    public String runSelect(String message) {

        MyUtils mutl=pageHolder.mutl;
        String retVal="";
        try {
            JSONObject obj = new JSONObject(message);
            String tableID=obj.getString("tableID");
            String whereStatement=obj.getString("whereStatement");
            String subSelect=obj.getString("subSelect");
            String order=obj.getString("order");
            String resultCatcher=obj.getString("resultCatcher");
            String postExecute=obj.getString("postExecute");
            // Set before the query runs, so the flag stays on even if the query then fails.
            if (postExecute.contains("processSection")) this.LoadComplete=true;

            Boolean addFields  = obj.getBoolean("addFields");

            ParTB parT=new ParTB(pageHolder,ParName,FormID);

            parT.getFromData=obj.getBoolean("getFromData");

            String aResultCatcher="";
            JSONArray ajDat= new JSONArray();

            // The length test guarantees at least 11 characters, so substring(0,7) cannot go out
            // of range. A text such as "select * from DT_3" is run as a full query; a filter such
            // as "rec_id=5" is passed to openByWhere.
            if (whereStatement.trim().length() > 10 ) {
                if (whereStatement.toUpperCase().substring(0,7).equals("SELECT ")) {
                    parT.openDB( tableID,whereStatement, false);
                } else {
                    parT.openByWhere(tableID, whereStatement, subSelect, order);
                }
            } else parT.openByWhere(tableID, whereStatement, subSelect, order); //set the db_rs

            // For DT_1001 with no filter a placeholder row is put first. Its text uses unquoted
            // keys and single quotes, which the org.json parser accepts.
            if ((tableID.equals("DT_1001")) && (whereStatement.trim().length() == 0)) {
                StringBuilder jObj=new StringBuilder("{");
                jObj.append("rec_id:").append(0).append(",");
                jObj.append("F_").append("1").append(":'").append("none").append("',");
                jObj.append("F2:'").append("none").append("'");
                jObj.append("}");
                ajDat.put(new JSONObject(jObj.toString()));
            }

            parT.db_rs.moveToFirst();

            while(!parT.db_rs.isAfterLast() ) {
                JSONObject jObj = new JSONObject();
                // Each column is read as a string through retValueString, so numbers reach the
                // page as strings.
                for(int i=0 ; i < parT.db_rs.getColumnCount(); i++){
                    String columnName = parT.db_rs.getColumnName(i);
                    String curData=parT.retValueString(columnName);
                    jObj.put(columnName, curData);
                }

                ajDat.put(jObj);
                parT.db_rs.moveToNext();
            }
            parT.DBClose();

            // With resultCatcher "rows" and postExecute "go()", this runs
            // javascript:(function(){rows=[...]; go(); }()). Either part is left out when empty.
            if (resultCatcher.length() > 0) aResultCatcher=resultCatcher + "=" + ajDat.toString() +"; ";
            String aPostExecute =	"";
            if (postExecute.length() > 0) aPostExecute=postExecute + "; ";
            String runFuncObj = "javascript:(function(){" + aResultCatcher + aPostExecute + "}()) ";
            pageHolder.runScript(runFuncObj, this);
            retVal=ajDat.toString();


        } catch (Exception e) {
            mutl.pLog("Error runSelect Invalid:" + e.getMessage()+ ":" + message );
        }
        return retVal;
    }
    /**
     * Runs execMethod off the UI thread and discards its return value; the page gets the data only
     * through the resultCatcher script that runSelect runs.
     */
    private class AsyncExec extends AsyncTask<Integer, Integer, String> {
        String message;
        @Override
        protected String doInBackground(Integer... pParams) {
            execMethod(message);
            return null;
        }
    }
    /**
     * Performs the blocking POST on a worker thread. Background views get the result as
     * pendingCallBack(JSON.parse(...)) on the page; other views get it by confirming the stored
     * jPrompt, which must have been set by a waiting call. The progress bar is hidden in both
     * cases.
     */
    private class RunHTTPPost extends AsyncTask<Integer, Integer, String> {
        String message;
        @Override
        protected String doInBackground(Integer... pParams) {
            String result=pageHolder.mutl.HTTPPostNow(message);
            if (isBGProcess) {
                pageHolder.mutl.pLog("bgproc");
                pageHolder.runScript("javascript:pendingCallBack(JSON.parse("+ pageHolder.mutl.QJson(result) + "))", thisWv);
            } else {
                pageHolder.mutl.pLog("not bgproc");
                jPrompt.confirm(result);
            }
            pageHolder.hidePB();
            return null;
        }
    }

    private class BridgeWCClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String promptText, String message, JsPromptResult jPromptTmp) {
            MyUtils mutl=pageHolder.mutl;

            if("-select-insert-delete-update".indexOf(mutl.getJsonFieldString("bridge",message,"method")) < 0) {

                String ret= runFixedFunc(message);
                // For "waitforresult" the prompt is kept unanswered in jPrompt. Any other string,
                // including "", is returned to the page at once.
                if (ret.equals("waitforresult")) {
                    jPrompt=jPromptTmp; //confirmed later when the result arrives
                    return true;
                } else {
                    jPromptTmp.confirm(ret);
                    return true;
                }
            }
            String result="";

            String resultCatcher=mutl.getJsonFieldString("bridge",message,"resultCatcher");
            // With a result catcher, the prompt is released at once with no value and the query
            // runs in the background; the data arrives later through the catcher script.
            if (resultCatcher.length() >0) {
                jPromptTmp.confirm();
                AsyncExec asyncExec = new AsyncExec();
                asyncExec.message=message;
                asyncExec.execute();
                return true;
            } else {
                result=execMethod(message);
            }

            // An empty result is sent as "{}" so the page always receives parseable JSON from this
            // path.
            if (result.length() == 0) result="{}";
            jPromptTmp.confirm(result);
            return true;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            String errrMsg = String.format("%s @ %d: %s",
                    cmsg.message(), cmsg.lineNumber(), cmsg.sourceId().replace("file:///android_asset/www/",""));
            pageHolder.mutl.pLog("console: " + errrMsg);
            return true;
        }


    }
    /**
     * Compares the method name exactly and case-sensitively against each action in turn; the first
     * match decides the reply. "waitforresult" tells the caller to hold the prompt for a later
     * answer. Actions that match nothing end with "".
     */
    private String runFixedFunc(String message) {

        MyUtils mutl=pageHolder.mutl;
        String method=mutl.getJsonFieldString("bridge",message,"method"),result="";
        // Extra logging only for the form with id 3040.
        if (this.FormID.equals("3040")) mutl.pLog("Back PRocess:" + method);
        if (method.equals("showlog")) { pageHolder.showLog(); return result;}
        if (method.equals("reg")) return pageHolder.serverConnector.manageReg(message,this);
        // The progress bar is not shown for background views, though hidepbar below hides it for
        // any view.
        if (method.equals("showpbar")) {if(!isBGProcess) pageHolder.pbar.setVisibility(View.VISIBLE); return "";}
        if (method.equals("hidepbar")) {pageHolder.pbar.setVisibility(View.GONE); return "";}
        if (method.equals("animatenow")) {
            pageHolder.animate(this,DispType);
            return "";
        }
        if (method.equals("checkguide")) return pageHolder.goGuideMarker(message);
        if (method.equals("appendtogrid")) { appendToGrid(message); return "";}

        if (method.equals("templates")) return new MATemplates(this).translateTemplates(message);

        if (method.equals("summation")) return summation(message);

        if (method.equals("zoomimage")) { mutl.zoomImage(message); return "";}

        if (method.equals("randomrecord")) return randomRecord(message);
        if (method.equals("tableimport")) { tableImport(message); return "";}

        if (method.equals("closeform")) {
            if (!this.isBGProcess) {
                pageHolder.closeForm(this.FormGuid);
            } else pageHolder.mutl.pLog("Close halt");
            return "";
        }

        if (method.equals("runactionpage")) {
            mutl.pLog(message);
            pageHolder.BPE.manualExec(message,this.ParName);
            return "";
        }

        if (method.equals("reloadapp")) { pageHolder.reloadapp(this.ParName); return "";}
        if (method.equals("closecallingform")) { pageHolder.closeForm(this.callingFormGuid); return "";}
        if (method.equals("runscripttocalling")) { pageHolder.runScriptToCallingForm(this.callingFormGuid,message); return "";}
        if (method.equals("killapp")) { pageHolder.killapp(this.ParName); return "";}
        if (method.equals("requestbuild")) { requestBuild(); return "";}
        if (method.equals("shareapp")) { shareApp(); return "";}

        if (method.equals("runform")) { runform(message); return "";}

        if (method.equals("setvariable")) return setVariable(message);
        if (method.equals("uploadfile")) return uploadFile(message);

        if (method.equals("takeapicture")) { takeapicture(message); return "waitforresult";}

        if (method.equals("timesnap")) { timesnap(message); return "waitforresult";}

        if (method.equals("reloadcaller")) { pageHolder.reloadCaller(this.callingFormGuid,this); return "";}
        if (method.equals("reloadmyviews")) { pageHolder.reloadByForm("1002"); return "";}

        if (method.equals("httpreq")) { httpHandler.translatehttp(message); return "";}
        if (method.equals("httpget")) { httpGet(message); return "waitforresult";}
        // For background views the call is not awaited: no later name matches httpexport, so the
        // method falls through to the final return "".
        if (method.equals("httpexport")) { httpExport(message); if (!this.isBGProcess) return "waitforresult";}
        if (method.equals("httpexportupdate")) { httpExportUpdate(message); return "done";}
        if (method.equals("sendsms")) return pageHolder.sendSMSNow(message);

        if (method.equals("screenshot")) { pageHolder.takeScreenshot(this.ParName,this.FormID); return ""; }
        if (method.equals("exporttocsv")) { return exportToCSV(message); }

        if (method.equals("geolocation")) { return getGeoLocation(message);}
        if (method.equals("clips")) { return clips(message);}
        if (method.equals("callalert")) { return displayAlert(message);}
        if (method.equals("eventSetSound")) {pageHolder.eventSetSound(message); return "";}
        if (method.equals("runurl")) {runUrl(message); return "Ok";}
        if (method.equals("eventInAppBillingProcess")) {pageHolder.eventInAppBillingProcess(message); return "waitforresult";}
        if (method.equals("eventValidateStorage")) {return validateStorageAmount(message);}

        return "";
    }
    /**
     * Opens WvActivity with the url under the "Url" extra. A message that fails to parse leaves
     * url empty, and the activity is still started.
     */
    private void runUrl(String message)	{
        String url=""; String events="";

        pageHolder.mutl.pLog("here");
        try {
            JSONObject httpJSON = new JSONObject(message);
            if (httpJSON.has("url")) url=httpJSON.getString("url");
            if (httpJSON.has("events")) events=httpJSON.getString("events");

        } catch (JSONException e) {
            pageHolder.mutl.pLog(e.getMessage());
        }
        pageHolder.mutl.pLog("here 1:" + url);
        Intent intent=new Intent(pageHolder,WvActivity.class);
        intent.putExtra("Url",url);
        pageHolder.startActivity(intent);

    }
    /**
     * Copies rows between tables with one INSERT ... SELECT. For example, fields
     * [{"field":"F_1","value":"F_3"}], source "7", table "9", filter "F_2>0" and maxRecords "5"
     * give INSERT INTO DT_9 (F_1) SELECT F_3 FROM DT_7 WHERE F_2>0 LIMIT 5.
     */
    private void tableImport(String message) {
        String source="",table="",filter="",maxRecords="";
        JSONArray fields = null;
        Boolean randomize=false;

        try {
            JSONObject httpJSON = new JSONObject(message);
            source=    (httpJSON.has("source") ? httpJSON.getString("source"):"");
            table=    	(httpJSON.has("table") ? httpJSON.getString("table"):"");
            if (httpJSON.has("fields")) fields=httpJSON.getJSONArray("fields");
            filter=    	(httpJSON.has("filter") ? httpJSON.getString("filter"):"");
            randomize=	(httpJSON.has("randomize") ? httpJSON.getBoolean("randomize"):false);
            maxRecords=(httpJSON.has("maxRecords") ? httpJSON.getString("maxRecords"):"");
        } catch (JSONException e) { }
        String sqlInsert="INSERT INTO DT_" + table + " (";
        String sql="SELECT ";
        String fld="";
        // a field that cannot be read is left out
        for (int i = 0; i < fields.length(); i++){
            try {
                fld=fields.getJSONObject(i).getString("field").trim();
                String val=fields.getJSONObject(i).getString("value").trim();
                // The comma depends on whether any field has been added yet, so an entry that
                // cannot be read leaves no stray separator.
                String sep=(sqlInsert.endsWith("(") ? "" : ",");
                sql+=sep + val;
                sqlInsert+=sep + fld;
            }
            catch (JSONException e) { }
        }
        sql+=" FROM DT_" + source;
        if (filter.length() > 0 ) sql+=" WHERE " + filter;
        if (randomize) sql+= " ORDER BY RANDOM()";
        if (maxRecords.length() > 0 ) sql+=  " LIMIT " + maxRecords;
        ParTB partb = new ParTB(this.pageHolder,this.ParName,this.FormID);

        sqlInsert=sqlInsert + ") " + sql;
        pageHolder.mutl.pLog("SQL:" + sqlInsert);

        partb.rawSql(table, sqlInsert, false);
        partb.bpE.execBPData(this.ParName,table);

        // Imported rows carry no rec_id, so each takes its SQLite rowid; rows that already had an
        // id are left as they are.
        partb.rawSql(table, "UPDATE DT_" + table + " SET rec_id=rowid WHERE rec_id IS null", false);
        partb.bpE.execBPData(this.ParName,table);

    }

    /**
     * Returns a JSON array with at most one object, {"value":"<rec_id>"}, picked at random from
     * the filtered table, or "[]" when no row matches.
     */
    private String randomRecord(String message)	{
        String table="",filter="";
        try {
            JSONObject httpJSON = new JSONObject(message);
            table=(httpJSON.has("table") ? httpJSON.getString("table"):"");
            filter=(httpJSON.has("filter") ? httpJSON.getString("filter"):"");
        } catch (JSONException e) { }

        JSONObject jObj;
        JSONArray ajDat= new JSONArray();
        ParTB parT=new ParTB(this.pageHolder,this.ParName,this.FormID);

        String sql="SELECT rec_id as value FROM DT_" + table;
        if (filter.length() > 0 ) sql+=" WHERE " + filter;
        sql+=" ORDER BY RANDOM() LIMIT 1 " ;
        parT.openDB(table, sql, false);

        String columnName="";

        parT.db_rs.moveToFirst();
        while(!parT.db_rs.isAfterLast() ) {
            jObj = new JSONObject();
            for(int i=0 ; i < parT.db_rs.getColumnCount();i++){
                columnName = parT.db_rs.getColumnName(i);
                String curData=parT.retValueString(columnName);
                try {
                    jObj.put(columnName, curData);
                } catch (JSONException e) {}
            }
            ajDat.put(jObj);
            parT.db_rs.moveToNext();
        }
        parT.DBClose();

        return ajDat.toString();
    }
    /**
     * Aggregates one field. Type 13 is SUM, 14 AVG, 15 MAX, 16 MIN and 17 COUNT. For example, type
     * "13", field "4" and table "9" give SELECT SUM(F_4) as value FROM DT_9. Any other code leaves
     * the function name empty, so the query selects the plain column and returns one object per
     * row.
     */
    private String summation(String message) {
        String sumType="",table="", field="",filter="";
        try {
            JSONObject httpJSON = new JSONObject(message);
            table=(httpJSON.has("table") ? httpJSON.getString("table"):"");
            field=(httpJSON.has("field") ? httpJSON.getString("field"):"");
            sumType=(httpJSON.has("type") ? httpJSON.getString("type"):"");
            filter=(httpJSON.has("filter") ? httpJSON.getString("filter"):"");
        } catch (JSONException e) { }
        String sFieldType="";
        switch (Integer.parseInt(sumType)) {
            case 16: sFieldType="MIN"; break;
            case 15: sFieldType="MAX"; break;
            case 14: sFieldType="AVG"; break;
            case 13: sFieldType="SUM"; break;
            case 17: sFieldType="COUNT"; break;
        }
        JSONArray ajDat= new JSONArray();
        ParTB parT=new ParTB(this.pageHolder,this.ParName,this.FormID);

        String sql="SELECT " +sFieldType+"(F_" + field + ") as value FROM DT_" + table;
        if (filter.length() > 0 ) sql+=" WHERE " + filter;

        pageHolder.mutl.pLog("Sum Filter is:"  + sql);


        parT.openDB(table, sql, false);

        String columnName="";

        parT.db_rs.moveToFirst();
        while(!parT.db_rs.isAfterLast() ) {
            JSONObject jObj = new JSONObject();
            for(int i=0 ; i < parT.db_rs.getColumnCount();i++){
                columnName = parT.db_rs.getColumnName(i);
                String curData=parT.retValueString(columnName);
                // An aggregate over no rows yields NULL, which reaches here as blank and is sent
                // as "0".
                if (curData.trim().length() == 0)  curData="0";
                try {
                    jObj.put(columnName, curData);
                } catch (JSONException e) {}
            }
            ajDat.put(jObj);
            parT.db_rs.moveToNext();
        }
        parT.DBClose();

        return ajDat.toString();
    }
    /**
     * Only type 1 is acted on; it asks the open form with the given formID to append to grid
     * gridID.
     */
    private void appendToGrid(String message) {
        String formID=  pageHolder.mutl.getJsonFieldString("appendtogrid",message,"gridID");
        Integer type=   pageHolder.mutl.getJsonFieldInteger("appendtogrid",message,"type");
        if (type==1) {
            String fromFormID=pageHolder.mutl.getJsonFieldString("appendtogrid",message,"formID");
            findAndAppendToGrid(fromFormID,formID);
        }
    }
    /**
     * Only the first open form with a matching FormID is scripted. gridID is placed into the call
     * unquoted, so it must be a valid JavaScript expression such as a number.
     */
    private void findAndAppendToGrid(String fromFormID,String gridID) {
        //see in the list of open forms
        for (int i = 0; i < pageHolder.guidCollections.size(); i++) {
            if (pageHolder.guidCollections.get(i).FormID.compareTo(fromFormID) == 0) {
                pageHolder.runScript("javascript:appendGridNow(" + gridID + ") ", pageHolder.guidCollections.get(i));
                break;
            }
        }
    }
    /**
     * Two clipboard slots kept on pageHolder, so one view can read what another stored. Type 0
     * stores an object, 1 reads it back, 2 stores an event, 3 reads it back, and other types
     * return "".
     */
    private String clips(String message) {
        Integer clipType= pageHolder.mutl.getJsonFieldInteger("bridge",message,"cliptype");
        if (clipType==0) {
            pageHolder.clipObject=pageHolder.mutl.getJsonFieldString("bridge",message,"clipvalue");
            return "";
        }
        if (clipType==1) return pageHolder.clipObject;

        if (clipType==2) {
            pageHolder.clipEvent=pageHolder.mutl.getJsonFieldString("bridge", message, "clipvalue");
            return "";
        }
        if (clipType==3) return pageHolder.clipEvent;

        return "";
    }
    /**
     * Compares free external storage in whole megabytes with the requested limit. For example,
     * 256000 free blocks of 4096 bytes give 1,048,576,000 / 1,048,576 = 1000 MB, so a limit of
     * "500" returns "true". A missing limit stays "0" and gives "true".
     */
    private String validateStorageAmount(String message) {
        String StorageLimit="0";
        try {
            JSONObject httpJSON = new JSONObject(message);
            StorageLimit = httpJSON.getString("storageLimit");
        } catch (Exception e) {}

        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        long blockSize = statFs.getBlockSizeLong();
        long availBlocks = statFs.getAvailableBlocksLong();
        long total = (availBlocks*blockSize)/(1024*1024);

        if (Long.parseLong(StorageLimit) <=  total) {
            return "true";
        } else {
            return "false";
        }

    }
    /**
     * Uses only the last known network location, with no new fix. When none is cached, the null
     * location throws inside the try and {lat:0,lng:0} is returned. The text uses unquoted keys,
     * not strict JSON.
     */
    private String getGeoLocation(String message	) {
        String geoLoc="{lat:0,lng:0}";
        LocationManager manager = (LocationManager) pageHolder.getSystemService(Context.LOCATION_SERVICE);
        Location l = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        try {
            geoLoc="{lat:" +l.getLatitude() + ",lng:" + l.getLongitude() + "}";

        } catch(Exception e) {}
        return geoLoc;
    }
    /**
     * Opens an email chooser with this package file attached through a file URI.
     */
    private void requestBuild() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String 	to    = "build@requests.example";

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ParName));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Build Request");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Requesting Build " );

        pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    /**
     * Same chooser as requestBuild, with no recipient and with the package path, minus
     * mutl.parPath, as the body.
     */
    private void shareApp() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String 	to    = "",
                subject= "Share App",
                body =  ParName.replace(pageHolder.mutl.parPath, "")	;


        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ParName));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    /**
     * Writes Content to a file under exportPath and offers it by email. It returns the full path
     * on success and "" on any failure. The email keys are read before the file is written, so a
     * message missing one of them writes nothing.
     */
    private String exportToCSV(String message) {
        String fileTemp="";
        try {
            JSONObject httpJSON=new JSONObject(message);
            String content=httpJSON.getString("Content");
            String fileName=httpJSON.getString("FileName");
            fileTemp=pageHolder.mutl.exportPath + fileName;
            // The canonical-path check rejects names that resolve outside the export folder, such
            // as "../x.csv"; the IOException lands in the catch below.
            if (!isInsideFolder(pageHolder.mutl.exportPath, new File(fileTemp))) {
                throw new IOException("Invalid file name: " + fileName);
            }

            String 	to    = httpJSON.getString("Email"),
                    subject= httpJSON.getString("Subject");
            String  cc    = httpJSON.getString("CC");
            String  bcc    = httpJSON.getString("BCC");
            String  body  = httpJSON.getString("Body");
            File csvFile = new File(fileTemp);
            FileWriter fWriter = new FileWriter(csvFile);	;

            fWriter.append(content);
            fWriter.flush();
            fWriter.close();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileTemp));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{cc});
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});

            pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));

        } catch (Exception e) {
            pageHolder.mutl.pLog("Error runform:" + e.getMessage());
            fileTemp="";
        }
        return fileTemp;
    }
    /**
     * Opens another form with this view as its caller. A package name without a slash becomes a
     * file in parPath, so "Shop" becomes parPath + "Shop.makeapp". An empty formID takes the
     * package's start page from getSysParams and falls back to "1002"; an empty recID becomes "1".
     */
    private void runform(String message) {
        //open the current form and set the values of the bridge

        String parName="",
                formID="",
                recID="",
                designSection="",
                dispType="",
                layoutMode="";

        Boolean isbgproc=false;
        try {
            JSONObject httpJSON = new JSONObject(message);
            parName=httpJSON.getString("parName");
            formID=httpJSON.getString("formID");
            recID=httpJSON.getString("recID");
            dispType=httpJSON.getString("DisplayType");
            layoutMode=httpJSON.getString("layoutMode");
            isbgproc=(httpJSON.has("isbgproc") ?  httpJSON.getString("isbgproc").equals("true"):false);

            // When the form with id 1031 opens Templates, this view is remembered as the template
            // caller.
            if (parName.equals("Templates") && this.FormID.equals("1031")) {
                pageHolder.wvTemplateCaller=this;
            }

            if (parName.contains("/") == false) parName=pageHolder.mutl.parPath + parName + ".makeapp";

            if (formID.equals("1022")) {
                ParTB parTB=new ParTB(pageHolder,parName,"1022");
                parTB.getSysParams();
                parTB.DBClose();
            }

            // For an empty formID or "1002", the package's store is created if needed and
            // registered in dbConnDict before its system parameters are read.
            if ((formID.length() == 0) || (formID.equals("1002"))) {
                pageHolder.createIfNone	(parName);
                pageHolder.dbConnDict.addToDict(parName,"");

                ParTB parTB=new ParTB(pageHolder,parName,"1001");
                String initPage=parTB.getSysParams();
                if (formID.length() == 0) formID=initPage;

                parTB.DBClose();
            }
            if (formID.length() == 0)	formID="1002";
            if (recID.length() == 0) 	recID="1";
            designSection=(httpJSON.has("designSection") ? httpJSON.getString("designSection"):"");
            // takeShot is "ok" whenever the key is present, whatever its value.
            String takeShot=(httpJSON.has("takeShot") ? "ok":"");

            pageHolder.newForm(parName,formID,recID,designSection,this.FormGuid,dispType,takeShot,layoutMode,isbgproc);

        } catch (Exception e) {
            pageHolder.mutl.pLog("Error runform:" + e.getMessage());
        }

    }
    /**
     * With getVar "true", returns all shared variables as one JSON object. Otherwise it stores
     * value under VariableName with every single quote removed, so "it's" is stored and returned
     * as "its". A missing getVar key throws and returns "".
     */
    public String setVariable(String message) {
        String value="";
        String varName="";
        String result="";

        try {
            JSONObject httpJSON = new JSONObject(message);
            String getVar=httpJSON.getString("getVar");
            if (getVar.equals("true"))  return 	new JSONObject(pageHolder.varCollections).toString();
            value=httpJSON.getString("value");
            varName=httpJSON.getString("VariableName");

            value=value.replace("'", "");
            pageHolder.varCollections.put(varName,value);
            result=value;
        } catch (Exception e) { pageHolder.mutl.pLog("Error runform:" + e.getMessage()); }

        return result;
    }
    /**
     * Code 105 saves the base64 data at once and returns "ok". Code 104 opens a file picker and
     * any other code, including a missing one, opens an image picker; both return "waitforresult"
     * and the pick comes back through pageHolder's activity result under the same code.
     */
    private String uploadFile(String jsonString)	{
        int requestCode=0;
        String fileName= "",data="";
        try {
            final JSONObject obj=new JSONObject(jsonString);
            requestCode=obj.getInt("requestCode");
            data=(obj.has("data") ? obj.getString("data") : "");
            if (obj.has("filename")) fileName=obj.getString("filename");
        }
        catch (Exception e) {}


        Intent intent = new Intent();

        if (requestCode==104) {
            intent.setType("file/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            pageHolder.startActivityForResult(intent, requestCode);


        } else if ( requestCode==105) {
            saveFile(fileName,data);
            return "ok";
        } else {
            pageHolder.mutl.pLog("default");
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            pageHolder.startActivityForResult(intent, requestCode);
        }
        return "waitforresult";
    }

    /**
     * Decodes base64 data into a file under tempPath after checking that the resolved path stays
     * in that folder, then shows the saved path in an alert. Invalid names and write errors are
     * only logged.
     */
    private void saveFile(String fileName,String data)	 {
        String requestedName=fileName;
        fileName=pageHolder.mutl.tempPath + fileName;
        try {
            if (!isInsideFolder(pageHolder.mutl.tempPath, new File(fileName))) {
                pageHolder.mutl.pLog("preview file error: invalid file name " + requestedName);
                return;
            }
        } catch (IOException e) {
            pageHolder.mutl.pLog("preview file error:" + e.getMessage());
            return;
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);

        try {

            BufferedOutputStream binaryOut = new BufferedOutputStream(new FileOutputStream(fileName));
            binaryOut.write(bytes);
            binaryOut.flush();
            binaryOut.close();
        } catch(Exception e) {
            pageHolder.mutl.pLog("preview file error:" + e.getMessage());
            return;
        }
        pageHolder.showDalert("File Saved to:",fileName, false);
    }
    /**
     * Compares canonical paths with a trailing separator. With base /a/b, the file /a/b/../c.txt
     * resolves to /a/c.txt and fails, and /a/bc fails because the prefix is "/a/b/". A null base
     * is treated as "", which resolves to the working directory.
     */
    private static boolean isInsideFolder(String base, File file) throws IOException {
        String basePath = new File(base == null ? "" : base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    /**
     * The message is parsed first, so invalid JSON is only logged and neither the progress bar nor
     * the request is started.
     */
    private void httpGet(String message) {
        try {
            JSONObject httpJSON = new JSONObject(message);
            if (!this.isBGProcess) pageHolder.pbar.setVisibility(View.VISIBLE);
            httpExec(message);
        } catch (Exception e) { pageHolder.mutl.pLog("http get error: " + e.getMessage());}
    }

    /**
     * Marks exported rows as synced. Filter "F_2='a'", SyncStat "5" and TargetTable "9" give
     * update DT_9 set F_5 = 'true' where (F_2='a') and  ((F_5 <>'true' and F_5 <>'1') or F_5 is
     * null).
     */
    private void httpExportUpdate(String message) {
        try {
            JSONObject httpJSON = new JSONObject(message).getJSONObject("params");
            String 	sTargetTable=httpJSON.getString("TargetTable"),
                    sFilter=httpJSON.getString("Filter"),
                    sSyncStat=httpJSON.getString("SyncStat");

            ParTB parT=new ParTB(pageHolder,ParName, FormID);

            if (sFilter.trim().length() > 0) 	sFilter= "(" + sFilter + ") and ";
            sFilter+= " ((F_" + sSyncStat + " <>'true' and F_" + sSyncStat + " <>'1') or F_" + sSyncStat + " is null)";
            pageHolder.mutl.pLog(sFilter);
            parT.rawSql(sTargetTable,"update DT_" + sTargetTable + " set F_" + sSyncStat.trim() + " = 'true' where " + sFilter,false);
        } catch (Exception e) { pageHolder.mutl.pLog("http get error: " + e.getMessage());}
    }
    /**
     * Collects rows and posts them. Each row becomes an object with makeapp_rec_id plus one key
     * per Fields entry, the value of F_<Field> stored under its Value name. The rows go in
     * params.payload as [{"Key":"Records","Value":[...]},{"Key":"table","Value":APITable}]. Unlike
     * httpExportUpdate, the unsynced condition is added only when SyncStat is given.
     */
    private void httpExport(String message) {
        try {
            JSONObject httpJSON = new JSONObject(message);
            JSONObject attributes=httpJSON.getJSONObject("params");

            if (!this.isBGProcess) { pageHolder.pbar.setVisibility(View.VISIBLE);}

            JSONArray toPassData= new JSONArray();
            String 	sTargetTable=attributes.getString("TargetTable"),
                    sFilter=attributes.getString("Filter"),
                    sSyncStat=attributes.getString("SyncStat"),
                    sAPITable=attributes.getString("APITable");
            JSONArray aDescAttr= attributes.getJSONArray("Fields");

            JSONObject jObjRow,jObj;
            String value="";
            ParTB parT=new ParTB(pageHolder,ParName, FormID);

            if (sSyncStat.trim().length() > 0) {
                if (sFilter.trim().length() > 0) 	sFilter= "(" + sFilter + ") and ";
                sFilter+= " ((F_" + sSyncStat + " <>'true' and F_" + sSyncStat + " <>'1') or F_" + sSyncStat + " is null)";
            }
            pageHolder.mutl.pLog(sTargetTable + ":" + sFilter);
            parT.openByWhere("DT_" + sTargetTable, sFilter, "", "");

            parT.db_rs.moveToFirst();
            while(!parT.db_rs.isAfterLast() ) {
                jObjRow = new JSONObject();
                jObjRow.put("makeapp_rec_id",parT.RecID());
                for (int i=0; i < aDescAttr.length(); i++) {
                    jObj=aDescAttr.getJSONObject(i);
                    String fld=jObj.getString("Value");
                    value=parT.retValueString("F_" + jObj.getString("Field")).trim();
                    if (pageHolder.mutl.isValidDate(value)) {
                        pageHolder.mutl.pLog("Before:" + value);
                        pageHolder.mutl.pLog("After:" + value);
                    }

                    jObjRow.put(fld,value);

                }
                toPassData.put(jObjRow);
                parT.db_rs.moveToNext();
            }
            parT.DBClose();

            JSONArray jArr = new JSONArray();

            jObj=new JSONObject();
            jObj.put("Key","Records");
            jObj.put("Value",toPassData);
            jArr.put(jObj);

            jObj=new JSONObject();
            jObj.put("Key","table");
            jObj.put("Value",sAPITable);
            jArr.put(jObj);

            attributes.put("payload",jArr);

            httpJSON.put("params",attributes);
            httpExec(httpJSON.toString());

        } catch (Exception e) { pageHolder.mutl.pLog("http Export error: " + e.getMessage());}
    }
    /**
     * A new task is built for each call because an AsyncTask instance can be executed only once.
     */
    public void httpExec(String message) {
        RunHTTPPost httpPost=new RunHTTPPost();
        httpPost.message=message;
        httpPost.execute();
    }
    /**
     * Creates an empty file named after the current time under imgPath and asks the camera to
     * write there. The path is kept in pageHolder.imageFileReciever so the result under request
     * code 103 can find it; the extra keys after EXTRA_OUTPUT are passed unchanged.
     */
    private void takeapicture(String message) {
        String imagePathname=pageHolder.mutl.imgPath + pageHolder.mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss")+ ".jpg";
        pageHolder.mutl.pLog("Pic Output:" + imagePathname);
        File  imageFile = new File(imagePathname);
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            pageHolder.mutl.pLog("Take a Pic Error:" + e.getMessage());
            pageHolder.mutl.pLog("Take a Pic Error File:" + imagePathname+ "'");}

        Uri uri = Uri.fromFile(imageFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.putExtra("camerasensortype", 2);
        cameraIntent.putExtra("autofocus", true);
        cameraIntent.putExtra("fullScreen", true);
        cameraIntent.putExtra("showActionIcons", true);

        pageHolder.mutl.pLog("pic here");


        pageHolder.imageFileReciever=imagePathname; //for retrieval
        pageHolder.startActivityForResult(cameraIntent,103);
    }
    private void timesnap(String message) {
        pageHolder.runTimeSnap(message);

    }
    /**
     * Fills pageHolder's own intent with the output file and the capture options and starts it
     * under request code 103. Timer is lowered by one when positive: "3" gives shotDelay 2, while
     * "" and "1" both give 0. An empty Rotation becomes 0.
     */
    private void timesnap2(String message) {
        String Output  =  pageHolder.mutl.imgPath + pageHolder.mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
        File  imageFile = new File(Output);
        String Timer="";
        String Rotation="";
        String CustomSize="";

        try {
            JSONObject obj = new JSONObject(message);
            Timer=obj.getString("Timer");
            Rotation=obj.getString("Rotation");
            CustomSize=obj.getString("CustomSize");
        } catch (Exception e) {}

        try {
            imageFile.createNewFile();
        } catch (IOException e) {}

        Uri uri = Uri.fromFile(imageFile);
        Intent intent=pageHolder.getIntent();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (Rotation.length() == 0) Rotation="0";
        Integer iTimer=0;
        if (Timer.length() == 0) Timer="1";
        iTimer=Integer.valueOf(Timer);
        if (iTimer >0) iTimer-=1;
        intent.putExtra("outputFile", Output);
        intent.putExtra("shotDelay", iTimer);
        intent.putExtra("Rotation", Integer.valueOf(Rotation));
        intent.putExtra("CustomSize", CustomSize);

        pageHolder.imageFileReciever=Output; //for retrieval

        pageHolder.mutl.pLog("Log 2:" + pageHolder.imageFileReciever);

        pageHolder.startActivityForResult(intent,103);
    }
    /**
     * With withyesno true the dialog waits for an answer and "waitforresult" holds the prompt;
     * with false the dialog is shown and "true" is returned at once. If title, msg or withyesno is
     * missing, no dialog is shown and "true" is returned.
     */
    private String displayAlert(String message) {
        String Title="",Msg="";
        Boolean waitResult=true;
        String result="true";
        try {
            JSONObject httpJSON = new JSONObject(message);
            Title=httpJSON.getString("title");
            Msg=httpJSON.getString("msg");
            waitResult=httpJSON.getBoolean("withyesno");

            if (waitResult) result="waitforresult";

            pageHolder.showDalert(Title,Msg, waitResult);
        } catch (Exception e) {
        }
        return result;
    }
}
