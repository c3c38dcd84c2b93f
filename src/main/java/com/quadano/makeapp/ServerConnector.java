/*
 * Handles registration requests coming from a web view: the JSON argument's "type" chooses between
 * sending a registration check to the server and saving the credentials of a finished enrolment.
 * The check is built in the params/header/payload JSON shape that MyUtils.HTTPPostNow reads and is
 * handed to the web view's httpExec. Its answer therefore arrives later through the web view
 * rather than as a return value. pageHolder must be assigned before any call.
 */
package com.quadano.makeapp;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnector {



    PageHolder pageHolder;


    public String manageReg(String arg, WvCustom wv){
       String retu ="";
        // A missing or unreadable type comes back as 0, so it is treated as a registration check.
        int type = pageHolder.mutl.getJsonFieldInteger("managereg", arg, "type");

        switch (type){
            case 0:
                regcheck(arg, wv);
                // Signals to the caller that the result will come through the web view later.
                return "waitforresult";
            case 1:
                enrollComplete(arg);
                break;
        }

        return retu;
    }


    /**
     * Fields missing from jsonIn are saved as empty strings; after saving, form "3003" of
     * MyApps.makeapp is opened.
     */
    private void enrollComplete(String jsonIn){
        String reguser ="";
        String regpwd ="";
        String regid = "";
        try {
            JSONObject json = new JSONObject(jsonIn);
            reguser =  json.getString("reguser");
            regpwd =  json.getString("regpwd");
            regid =  json.getString("regid");
        }catch (Exception ee){

        }
        pageHolder.setPrefs(reguser, regpwd, regid);


        pageHolder.newForm(pageHolder.mutl.parPath + "MyApps.makeapp", "3003", "1","","", "", "", "", false);
    }

    private void regcheck(String jsonIn, WvCustom wv){
        pageHolder.pbar.setVisibility(View.VISIBLE);
        JSONObject returnJson = new JSONObject();
        JSONObject params = new JSONObject();
        JSONArray payload = new JSONArray();
        JSONArray header = new JSONArray();

        String emailadd ="";
        String pwd ="";
        String request = "";



        try {
            JSONObject json = new JSONObject(jsonIn);
            emailadd =  json.getString("email");
            pwd =  json.getString("pwd");

            params.put("url", pageHolder.regServer + "/reg.php");
            //Add headers
            placeInJsonArray(header,"Content-Type", "application/json");
            placeInJsonArray(header,"x-baasbox-appcode", pageHolder.appcode);

            //Add payload
            placeInJsonArray(payload,"emailadd", emailadd);
            placeInJsonArray(payload,"pwd", pwd);
            placeInJsonArray(payload,"imei", pageHolder.IMEI);


            params.put("header", header);
            params.put("payload", payload);
            returnJson.put("params", params);
            request = returnJson.toString();

        }catch(Exception ee1){

        }
        // If building the request threw, request is still "" here and is passed to httpExec as is.
        wv.httpExec(request);

    }

    private void placeInJsonArray(JSONArray jsonArr, String key, String value){
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("Key", key);
            jobj.put("Value", value);
            jsonArr.put(jobj);
        } catch (Exception ee) {

        }
    }
}
