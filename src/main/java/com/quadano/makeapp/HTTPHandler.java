/*
 * Sends a JSON request to the server on a background task through the shared HTTP helper. For
 * requests whose "type" is 0, it turns each record in the reply into an insert on the owning web
 * view. It then reports a status object to the page's pendingCallBack script. Control runs from
 * translatehttp to RunHTTPPReq.doInBackground, then HTTPPostNow, then insertImport, which makes
 * one runInsert call per record and ends with a single runScript call.
 */
package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPHandler {
public WvCustom wv;
    public HTTPHandler(WvCustom mw){
        wv = mw;
    }

    /**
     * A new task is built on every call because an AsyncTask instance can be executed only once.
     * The message is stored on it before execute() so the background thread can read it.
     */
    public void translatehttp(String message){
        RunHTTPPReq httpReq = new RunHTTPPReq();
        httpReq.message=message;
        httpReq.execute();
    }

    private class RunHTTPPReq extends AsyncTask<Integer, Integer, String>{
    String message;

        protected String doInBackground(Integer... args) {
            // The progress bar is shown and hidden only when the web view is not running as a
            // background process.
            if(!wv.isBGProcess) wv.pageHolder.showHidePbar(true);
            String returnedMsg =  wv.pageHolder.mutl.HTTPPostNow(message);
            // Only requests with type 0 are imported. For any other type the reply is posted and
            // then dropped, and no callback is run. The task always returns null.
            if(wv.pageHolder.mutl.getJsonFieldInteger("managereg",message,"type").intValue() == 0){
                wv.pageHolder.mutl.pLog(returnedMsg);
                insertImport(message,returnedMsg);
            }
            if(!wv.isBGProcess) wv.pageHolder.showHidePbar(false);
            return null;
        }
    }

    /**
     * Removes every "NZST" occurrence before the text is handed to the date parser.
     */
    private String cleanDate(String original){
        return original.replace("NZST","");
    }

    /**
     * The status checks run in this order, and each later check overwrites the message set by an
     * earlier one. For example, an empty reply gives "Empty Server Response". A non-empty httpErr
     * on the helper replaces whatever message was set before it.
     */
    private void insertImport(String request, String respose){
        Boolean success = true;

        String message="";
        //pendingCallBack
        if(respose.equals("nonetwork")){
            message="Slow or No Network Connection";
            success=false;
        }
        else  message="Success";

        if(respose.length()==0){
            message="Empty Server Response";
            success=false;
        }

        if(wv.pageHolder.mutl.httpErr.length()>0){
            message=wv.pageHolder.mutl.httpErr;
            wv.pageHolder.mutl.pLog(message);
            success=false;
        }

        if(success){
        try{
        // The request must carry params.Fields, ReturnSource (the name of the array in the reply),
        // recid and TargetTable. If any key is missing, a JSONException is thrown and the catch
        // below sets stat to false.
        JSONObject jparams = new JSONObject(request).getJSONObject("params");
        JSONArray jFields = jparams.getJSONArray("Fields");
        JSONObject jResponse = new JSONObject(respose);
        JSONArray jRecords = jResponse.getJSONArray(jparams.getString("ReturnSource"));

        for(int i=0;i<jRecords.length();i++){
            JSONObject jExecRecord = new JSONObject();
            JSONObject jo = jRecords.getJSONObject(i);
            for(int j=0;j<jFields.length();j++){
                // A Value of "name@format" splits at the first "@". For example,
                // "start@TIMEINMILLIS" reads record key "start" and passes it to milliToHr.
                // "start@yyyy-MM-dd" instead strips "NZST" and parses the text with that format.
                String field = "F_"+jFields.getJSONObject(j).getString("Field").trim();
                String value = jFields.getJSONObject(j).getString("Value").trim();
                String val;
                int idx = value.indexOf("@");
                if(idx>=0){
                    String format = value.substring(idx+1);
                    value = value.substring(0,idx);
                    val = jo.getString(value);
                    if(format.equals("TIMEINMILLIS"))
                        val = wv.pageHolder.mutl.milliToHr(val);
                    else{
                        wv.pageHolder.mutl.pLog(val);
                        val = cleanDate(val);
                        val = wv.pageHolder.mutl.convertToDateTime(val,format);
                    }
                }
                else val = jo.getString(value);
                if(field.equals("F_3049")){
                    wv.pageHolder.mutl.pLog(value+":"+val);
                }
                jExecRecord.put(field,val);
            }
            JSONObject jFinalRecord = new JSONObject();
            String recID = "";
            // When recid is empty, subSelect is sent as an empty string. Otherwise it holds the
            // record's value under the key that recid names.
            if(jparams.getString("recid").length()>0)
               recID = jo.getString(jparams.getString("recid"));
            jFinalRecord.put("tableID","DT_"+jparams.getString("TargetTable"));
            jFinalRecord.put("whereStatement",jExecRecord);
            jFinalRecord.put("subSelect",recID);
            wv.runInsert(jFinalRecord.toString());
             }
            }
            catch(Exception e){
                wv.pageHolder.mutl.pLog("Insert Import Error:"+e.getMessage());
                success=false;
            }
        }
        JSONObject jReturnVal=new JSONObject();
        try{
        jReturnVal.put("stat",success);
        jReturnVal.put("msg",message);
        }catch(Exception e){
        }
        // This runs on every path, failure included, so the page always receives {"stat":...,
        // "msg":...}.
        wv.pageHolder.runScript("javascript:pendingCallBack("+jReturnVal.toString()+")", wv);
    }
}
