/*
 * Dispatches JSON template commands from the web view by their numeric "type". Type 1 opens or
 * creates a local page template. Types 2 and 4 upload page and app templates, types 3 and 5
 * download them, and type 6 fetches a page template for the page script. Network work runs in
 * AsyncTask subclasses whose fields must be set before execute(). After an upload succeeds, the
 * server-assigned id is written back into table DT_3001 or DT_1026 through ParTB.rawSql.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.os.AsyncTask;

import java.io.File;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MATemplates {
    WvCustom wv;
    public MATemplates(WvCustom mw){
        wv=mw;
    }

    /**
     * Only type 1 returns a value, the page id. Every other type returns "" because its work is
     * asynchronous or handed to PageHolder. An unknown type does nothing. A missing key is logged
     * and also gives "".
     */
    public String translateTemplates(String message) {
        String ret="";
        try{
            JSONObject j = new JSONObject(message);
            switch(j.getInt("type")){
                case 1 :
                    ret = manageLocalPage(j.getString("pageid"),j.getString("recid"));
                    break;
                case 2 :
                    runUploadPage ul = new runUploadPage();
                    ul.pageID = j.getString("pageid");
                    ul.tNail = j.getString("tnail");
                    ul.pageName = j.getString("pageName");
                    ul.pageDesc = j.getString("pageDesc");
                    ul.execute();
                    break;
                case 3 :
                    // Page downloads are saved under the page id, while app downloads (type 5) are
                    // saved under the app name. The last argument is "2" for pages and "1" for
                    // apps.
                    String pageUrl = wv.pageHolder.regServer+"pagetemplates/"+j.getString("pageid")+".page";
                    String parName = wv.pageHolder.mutl.parPath+j.getString("pageid")+".makeapp";
                    wv.pageHolder.downloadFileNow(pageUrl, parName, j.getString("pageName"), "2");
                    break;
                case 4 :
                    runUploadAppTemplate apUl = new runUploadAppTemplate();
                    apUl.appID = j.getString("appid");
                    apUl.appName = j.getString("appName");
                    apUl.appDesc= j.getString("appDesc");
                    apUl.tNail=j.getString("tnail");
                    apUl.execute();
                    break;
                case 5 :
                    String appAddr = wv.pageHolder.regServer+"apptemplates/"+j.getString("appid")+".app";
                    String appl = wv.pageHolder.mutl.parPath+j.getString("appName")+".makeapp";
                    wv.pageHolder.downloadFileNow(appAddr, appl, j.getString("appName"), "1");

                    break;
                case 6 :
                    UsePageTemplate upt = new UsePageTemplate();
                    upt.pageID = j.getString("pageid");
                    upt.pageName = j.getString("pageName");
                    upt.pageDesc = j.getString("pageDesc");
                    upt.execute();
                    break;
            }
        }catch(Exception e){
            wv.pageHolder.mutl.pLog("translateTemplate Error:"+e.getMessage());
        }
        return ret;
    }

    /**
     * Appends {"Key":key,"Value":value} to the array; any error from put is swallowed.
     */
    private void placeInJsonArray(JSONArray j,String key,String value){
        try{
            JSONObject jobj = new JSONObject();
            jobj.put("Key",key);
            jobj.put("Value",value);
            j.put(jobj);
        }catch(Exception e){

        }
    }

    /**
     * Uploads the file currently open in the web view (wv.ParName) and then updates the same file
     * through ParTB. The reply must be JSON with an "appid". The update has no where clause, so
     * F_167 is set on every row of DT_1026. The method always returns "".
     */
    private String uploadAppTemplate(String appID,String tNail,String appName,String appDesc){
        File wFile = new File(wv.ParName);
        try {
            HttpClient client = new DefaultHttpClient();
            String postURL = wv.pageHolder.regServer+"uploadapptemplate.php";
            HttpPost post = new HttpPost(postURL);
            FileBody fileBody = new FileBody(wFile);
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart("app-file", fileBody);
            multipartEntity.addPart("regid",new StringBody(wv.pageHolder.getRegID()));
            multipartEntity.addPart("tnail",new StringBody(tNail));
            multipartEntity.addPart("appid",new StringBody(appID));
            multipartEntity.addPart("appname",new StringBody(appName));
            multipartEntity.addPart("appdesc",new StringBody(appDesc));
            post.setEntity(multipartEntity);
            HttpResponse resp = client.execute(post);
            String response = EntityUtils.toString(resp.getEntity());
             // An empty reply leaves the table unchanged. A reply that is not JSON throws and is
             // logged in the catch below.
             if(response.length()>0) {
                 JSONObject j = new JSONObject(response);
                 ParTB tm = new ParTB(wv.pageHolder, wv.ParName, wv.FormID);
                 tm.getFromData = true;
                 // quotes are doubled so the server value stays a single SQL literal
                 tm.rawSql("DT_1026", "update DT_1026 set F_167 ='" + j.getString("appid").replace("'", "''")+"'", false);
             }
        }
        catch(Exception e){
            wv.pageHolder.mutl.pLog("uploadAppTemplate Error"+ e.getMessage());
        }
        return "";
    }

    /**
     * Uploads the page file stored at pageTemplatePath + pageID + ".makeapp". On success, the
     * server's page id replaces the old id both in DT_3001 and in the file name.
     */
    private String uploadPageTemplate(String pageID,String tNail,String pageName,String pageDesc){
        String filePath = wv.pageHolder.mutl.pageTemplatePath + pageID + ".makeapp";
        File wFile = new File(filePath);
        try {
            HttpClient client = new DefaultHttpClient();
            String postURL = wv.pageHolder.regServer+"uploadpage.php";
            HttpPost post = new HttpPost(postURL);
            FileBody fileBody = new FileBody(wFile);
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart("page-file", fileBody);
            multipartEntity.addPart("regid",new StringBody(wv.pageHolder.getRegID()));
            multipartEntity.addPart("tnail",new StringBody(tNail));
            multipartEntity.addPart("pageid",new StringBody(pageID));
            multipartEntity.addPart("pagename",new StringBody(pageName));
            multipartEntity.addPart("pagedesc",new StringBody(pageDesc));
            post.setEntity(multipartEntity);
            HttpResponse resp = client.execute(post);
            String response = EntityUtils.toString(resp.getEntity());
            wv.pageHolder.mutl.pLog(response);
            if(response.length()>0) {
                JSONObject j = new JSONObject(response);
                ParTB tm = new ParTB(wv.pageHolder, wv.ParName, wv.FormID);
                tm.getFromData = true;
                // quotes are doubled so each value stays a single SQL literal
                tm.rawSql("DT_3001", "update DT_3001 set F_3005 ='" + j.getString("pageid").replace("'", "''")+"' where F_3005 ='" + pageID.replace("'", "''") + "'", false);
                 // The file is renamed to the new id so that manageLocalPage finds it there. For
                 // example, with local id "abc" and server id "42", abc.makeapp becomes
                 // 42.makeapp, and this happens only when the old file exists.
                 String nFilePath = wv.pageHolder.mutl.pageTemplatePath + j.getString("pageid") + ".makeapp";
                 File iOldFile = new File(filePath);
                 File iNewFile = new File(nFilePath);
                 if(iOldFile.exists()){
                     wv.pageHolder.mutl.pLog("new"+nFilePath);
                     iOldFile.renameTo(iNewFile);
                 }
            }
        }
        catch(Exception e){
            wv.pageHolder.mutl.pLog("uploadPageTemplate Error"+ e.getMessage());
        }
        return "";
    }

    /**
     * translateTemplates fills these fields before calling execute().
     */
    private class runUploadPage extends AsyncTask<Integer, Integer, String> {
        String pageID;
        String tNail;
        String pageName;
        String pageDesc;

        protected String doInBackground(Integer... args) {
            uploadPageTemplate(pageID,tNail,pageName,pageDesc);
            return null;
        }
    }

    private class runUploadAppTemplate extends AsyncTask<Integer, Integer, String> {
        String appID;
        String tNail;
        String appName;
        String appDesc;

        protected String doInBackground(Integer... args) {
            uploadAppTemplate(appID,tNail,appName,appDesc);
            return null;
        }
    }

    /**
     * Builds {"params":{"url":..., "header":[...], "payload":[{"Key":"pageid","Value":id}]}} and
     * posts it through HTTPPostNow. The reply goes to addFromTemplate on
     * pageHolder.wvTemplateCaller, not on this class's own web view.
     */
    private class UsePageTemplate extends AsyncTask<Integer, Integer, String> {
        String pageID;
        String pageName;
        String pageDesc;

        protected String doInBackground(Integer... args) {
            wv.pageHolder.showHidePbar(true);
            String ret="";
            JSONArray jHeaders = new JSONArray();
            JSONArray jPayload = new JSONArray();
            placeInJsonArray(jHeaders,"CONTENT-TYPE","application/json");
            placeInJsonArray(jHeaders,"acccept","application/json");
            placeInJsonArray(jPayload,"pageid",pageID);
            JSONObject jparams = new JSONObject();
            try{
                JSONObject jMain = new JSONObject();
                jMain.put("url","makeappserver/pagetemplate.php");
                jMain.put("header",jHeaders);
                jMain.put("payload",jPayload);
                jparams.put("params", jMain);
            }catch(Exception e){
                wv.pageHolder.mutl.pLog("UsePageTemplate Error"+ e.getMessage());
            }
            ret = wv.pageHolder.mutl.HTTPPostNow(jparams.toString());
            wv.pageHolder.showHidePbar(false);
            // The page name is passed through mutl.Q and the reply through mutl.QJson before both
            // are spliced into the script text.
            pageName = wv.pageHolder.mutl.Q(pageName);
            wv.pageHolder.mutl.pLog(pageName);
            wv.pageHolder.runScript("javascript:addFromTemplate(JSON.parse(" + wv.pageHolder.mutl.QJson(ret)+"),"+pageName+") ", wv.pageHolder.wvTemplateCaller);
            return null;
        }
    }

    /**
     * An empty pageID gets a new UUID, which is stored in F_3005 of the DT_3001 row whose rec_id
     * is recID. A UUID holds only hex digits and hyphens, so it needs no quote doubling. A
     * non-empty pageID is used as given. The page form is then opened in either case.
     */
    private String manageLocalPage(String pageID,String recID){
        String ret = pageID;
        if(ret.length()==0) {
            ret = UUID.randomUUID().toString();
            ParTB tm = new ParTB(wv.pageHolder, wv.ParName, wv.FormID);
            tm.getFromData = true;
            // quotes are doubled so the record id stays a single SQL literal
            tm.rawSql("DT_3001", "update DT_3001 set F_3005 ='" + ret+"' where rec_id='" + recID.replace("'", "''") + "'", false);
        }
        String filePath = wv.pageHolder.mutl.pageTemplatePath + ret + ".makeapp";
        File fil = new File(filePath);
        // The blank page asset is copied only when the file is absent, so an existing page keeps
        // its edits.
        if(!fil.exists()) wv.pageHolder.mutl.copyAssets("BlankPage.makeapp",ret + ".makeapp", wv.pageHolder.mutl.pageTemplatePath);
        wv.pageHolder.newForm(filePath, "1052", "1", "", wv.FormGuid, "", "", "",false);
        return ret;
    }
}
