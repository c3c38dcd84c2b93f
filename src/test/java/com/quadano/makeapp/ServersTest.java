/*
 * Tests the methods that talk to a server: registration, httpget, httpreq, httpexport, templates
 * and remote app data. Each test runs against a StubServer that is started before it and stopped
 * after it. startServer points the holder's regServer at the stub, which is where relative URLs
 * such as makeappserver/exchange.php go. Answers and scripts stay unset until runBackground runs
 * the network work. postPerson puts person 7 on the stub, and httpreq then reads it back into
 * DT_3100.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.RecordsTest.insert;
import static com.quadano.makeapp.RecordsTest.select;
import static com.quadano.makeapp.TestApp.ask;
import static com.quadano.makeapp.TestApp.last;
import static com.quadano.makeapp.TestApp.prompt;
import static com.quadano.makeapp.TestApp.runBackground;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.webkit.JsPromptResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Registration, HTTP exchange, templates and remote data, against stubs/server.py. */
public class ServersTest extends TestApp {
    /**
     * Shared params for the stub's exchange endpoint: a relative url and a JSON Content-Type
     * header.
     */
    static final String EXCHANGE = "url:'makeappserver/exchange.php', header:[{Key:'Content-Type', Value:'application/json'}]";
    final MyUtils paths = new MyUtils();
    /**
     * A new stub for each test; its dir holds the files that it serves and receives.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Points the app at the stub's address.
        holder.regServer = server.address;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    /** httpget posting one person to the exchange; answers the server's JSON. */
    String postPerson() {
        // born and time are sent as text for httpreq to convert; 46800000 ms is 13 hours.
        JsPromptResult get = prompt(form, "{method:'httpget', params:{" + EXCHANGE + ", payload:[{Key:'table', Value:'people'},"
                + " {Key:'Records', Value:[{id:'7', born:'2026-03-04 15:30', time:'46800000'}]}]}}");
        // The prompt stays unanswered until the background request ends.
        assertNull(get.getStringResult());
        runBackground();
        return get.getStringResult();
    }

    /** The text that a script hands to JSON.parse, read back. */
    static JSONObject parsed(String script) throws Exception {
        // loadUrl decodes percent escapes in javascript: URLs, so a raw % such as the one in 7%22)
        // would turn into a quote; the script must carry it some other way.
        assertFalse(script, script.contains("%"));
        // Takes the string literal from just after "JSON.parse(", which is 11 characters long, to
        // its closing quote, keeping both quotes.
        String literal = script.substring(script.indexOf("JSON.parse(") + 11, script.lastIndexOf("\")") + 1);
        // The literal is first read as a JSON string, which undoes its escapes, and that text is
        // then parsed as the object.
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    String httpreq() {
        // Fields maps server values into F_1 and F_2, with a format after @: born by date pattern,
        // time as milliseconds. recid names the server field that becomes rec_id, and TargetTable
        // 3100 is the table the rows go into.
        ask(form, "{method:'httpreq', type:0, params:{" + EXCHANGE + ", payload:[{Key:'table', Value:'people'}],"
                + " Fields:[{Field:'1', Value:'born@yyyy-MM-dd HH:mm'}, {Field:'2', Value:'time@TIMEINMILLIS'}],"
                + " ReturnSource:'people', recid:'id', TargetTable:'3100'}}");
        runBackground();
        // httpreq reports through a pendingCallBack script that the form loads, not through a
        // prompt answer.
        return shadowOf(form).getLastLoadedUrl();
    }

    @Test
    public void regPostsTheUserAndEnrollCompleteKeepsIt() throws Exception {
        // type 0 registers the user, and the answer holds emailadd and a regid.
        JsPromptResult reg = prompt(form, "{method:'reg', type:0, email:'ann@mail.test', pwd:'secret'}");
        runBackground();
        JSONObject answer = new JSONObject(reg.getStringResult());
        assertEquals("ann@mail.test", answer.getString("emailadd"));

        String regid = answer.getString("regid");
        // type 1 completes enrolment: the holder keeps the regid, and MyApps opens on form 3003.
        ask(form, "{method:'reg', type:1, reguser:'ann@mail.test', regpwd:'secret', regid:'" + regid + "'}");
        assertEquals(regid, holder.getRegID());
        assertEquals(paths.parPath + "MyApps.makeapp", last(holder).ParName);
        assertEquals("3003", last(holder).FormID);
    }

    @Test
    public void httpgetAnswersTheServersJson() throws Exception {
        // The stub answers the records that it holds under the table name, here person 7.
        assertEquals("7", new JSONObject(postPerson()).getJSONArray("people").getJSONObject(0).getString("id"));
    }

    @Test
    public void aBackgroundFormIsHandedTheServersAnswerAsData() throws Exception {
        // isbgproc true opens form 3006 as a background form, which is the last form in the
        // holder.
        ask(form, "{method:'runform', parName:'hubphysicalscience', formID:'3006', recID:'', DisplayType:'', layoutMode:'', isbgproc:'true'}");
        WvCustom background = last(holder);
        prompt(background, "{method:'httpget', params:{" + EXCHANGE + ", payload:[{Key:'table', Value:'people'},"
                + " {Key:'Records', Value:[{id:'7%22)'}]}]}}");
        runBackground();
        String script = shadowOf(background).getLastLoadedUrl();
        // A background form gets the answer as a pendingCallBack script rather than as a prompt
        // answer.
        assertTrue(script, script.startsWith("javascript:pendingCallBack(JSON.parse(\"") && script.endsWith("\"))"));
        assertEquals("7%22)", parsed(script).getJSONArray("people").getJSONObject(0).getString("id"));
    }

    @Test
    public void httpreqMapsTheRecordsIntoTheTableByTheirId() {
        // Puts person 7 on the stub so that httpreq has a record to fetch.
        postPerson();
        assertEquals("javascript:pendingCallBack({\"stat\":true,\"msg\":\"Success\"})", httpreq());
        // A second run must update row 7, not add a copy of it.
        httpreq();
        // born is stored in ISO form with a T, and time as a time of day.
        assertEquals("[{\"rec_id\":\"7\",\"F_1\":\"2026-03-04T15:30\",\"F_2\":\"13:00:00\"}]", select(form, "DT_3100", ""));
    }

    @Test
    public void httpreqWithoutANetworkTellsThePage() {
        // With no active network the callback carries stat false and this message.
        shadowOf((ConnectivityManager) holder.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"Slow or No Network Connection\"})", httpreq());
    }

    @Test
    public void httpexportSendsTheUnsyncedRowsUntilTheyAreMarked() throws Exception {
        // Row 1 has an empty F_2 and is not yet synced; row 2 has F_2 set to 1.
        insert(form, "DT_3100", "{F_1:'sent', F_2:''}", "");
        insert(form, "DT_3100", "{F_1:'synced', F_2:'1'}", "");
        // SyncStat '2' names F_2 as the sync flag; String.format fills Filter in at %s.
        String export = "{method:'httpexport', params:{" + EXCHANGE + ", TargetTable:'3100', Filter:\"%s\", SyncStat:'2',"
                + " APITable:'sales', Fields:[{Field:'1', Value:'item'}]}}";
        String filter = "F_1='synced' or F_1='sent'";
        JsPromptResult first = prompt(form, String.format(export, filter));
        runBackground();
        // Only row 1 is sent, as makeapp_rec_id 1 with its F_1 under item; row 2 is left out as
        // synced.
        assertEquals("[{\"makeapp_rec_id\":1,\"item\":\"sent\"}]",
                new JSONObject(first.getStringResult()).getJSONArray("sales").toString());

        // httpexportupdate marks the filtered rows: row 1's F_2 becomes "true", while row 2 keeps
        // 1.
        assertEquals("done", ask(form, "{method:'httpexportupdate', params:{TargetTable:'3100', Filter:\"" + filter + "\", SyncStat:'2'}}"));
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"sent\",\"F_2\":\"true\"},{\"rec_id\":\"2\",\"F_1\":\"synced\",\"F_2\":\"1\"}]",
                select(form, "DT_3100", ""));
        // An empty string leaves Filter empty for the second export.
        JsPromptResult second = prompt(form, String.format(export, ""));
        runBackground();
        assertEquals(1, new JSONObject(second.getStringResult()).getJSONArray("sales").length());
    }

    /** Templates type 2: uploads the local page template; answers the id that the server gave it. */
    String uploadPage(String local) throws Exception {
        // type 2 uploads the local page template, and the id that the server gives it lands in
        // F_3005 of DT_3001.
        ask(form, "{method:'templates', type:2, pageid:'" + local + "', tnail:'', pageName:'Page', pageDesc:'Desc'}");
        runBackground();
        return new JSONArray(select(form, "DT_3001", "")).getJSONObject(0).getString("F_3005");
    }

    @Test
    public void pageTemplatesAreMadeUploadedAndDownloaded() throws Exception {
        // Row 1 of DT_3001, with an empty F_3005, is the page that the template is made from.
        insert(form, "DT_3001", "{F_3005:''}", "");
        // type 1 writes a local template file named by the answer and opens it on form 1052.
        String local = ask(form, "{method:'templates', type:1, pageid:'', recid:'1'}");
        assertTrue(new File(paths.pageTemplatePath + local + ".makeapp").exists());
        assertEquals("1052", last(holder).FormID);
        assertEquals(paths.pageTemplatePath + local + ".makeapp", last(holder).ParName);

        String uploaded = uploadPage(local);
        // The stub keeps uploaded pages under pagetemplates with a .page ending.
        byte[] served = read(server.dir + "/pagetemplates/" + uploaded + ".page");
        // After the upload the local file carries the server's id with the same bytes, and the old
        // local name is gone.
        assertArrayEquals(read(paths.pageTemplatePath + uploaded + ".makeapp"), served);
        assertFalse(new File(paths.pageTemplatePath + local + ".makeapp").exists());

        // type 3 downloads the page into parPath as the id plus .makeapp and shows a Download
        // Complete dialog.
        ask(form, "{method:'templates', type:3, pageid:'" + uploaded + "', pageName:'Page'}");
        runBackground();
        assertArrayEquals(served, read(paths.parPath + uploaded + ".makeapp"));
        assertEquals("Download Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aPageTemplateReachesTheFormThatOpenedTemplates() throws Exception {
        insert(form, "DT_3001", "{F_3005:''}", "");
        String uploaded = uploadPage(ask(form, "{method:'templates', type:1, pageid:'', recid:'1'}"));
        // Form 1031 opens the Templates form 1032; the template is handed back to 1031, the
        // caller, not to 1032.
        ask(form, "{method:'runform', parName:'hubphysicalscience', formID:'1031', recID:'', DisplayType:'', layoutMode:''}");
        WvCustom caller = last(holder);
        ask(caller, "{method:'runform', parName:'Templates', formID:'1032', recID:'', DisplayType:'', layoutMode:''}");

        // type 6 fetches the page and runs addFromTemplate in the caller with the name Circuits.
        ask(last(holder), "{method:'templates', type:6, pageid:'" + uploaded + "', pageName:'Circuits', pageDesc:''}");
        runBackground();
        String script = shadowOf(caller).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:addFromTemplate(JSON.parse(\"") && script.endsWith("\"),'Circuits') "));
        JSONObject template = parsed(script);
        assertEquals(uploaded, template.getString("pageid"));
        // pagename keeps the uploaded name Page; Circuits is passed as the second argument
        // instead.
        assertEquals("Page", template.getString("pagename"));
        // The template carries its tables, such as DT_1026 whose first row holds form 1052 in
        // F_110.
        assertEquals("1052", template.getJSONObject("tables").getJSONArray("DT_1026").getJSONObject(0).getString("F_110"));
    }

    @Test
    public void appTemplatesAreUploadedAndDownloaded() throws Exception {
        // type 4 uploads the whole app, and the server's id lands in F_167 of DT_1026.
        ask(form, "{method:'templates', type:4, appid:'', appName:'hub', appDesc:'', tnail:''}");
        runBackground();
        String appid = new JSONArray(select(form, "DT_1026", "")).getJSONObject(0).getString("F_167");
        byte[] served = read(server.dir + "/apptemplates/" + appid + ".app");

        // type 5 downloads that app into parPath as appName plus .makeapp.
        ask(form, "{method:'templates', type:5, appid:'" + appid + "', appName:'Copy'}");
        runBackground();
        assertArrayEquals(served, read(paths.parPath + "Copy.makeapp"));
    }

    @Test
    public void aRemoteAppsRecordsAreTheServers() throws Exception {
        // The stub's copy of app7 in its remote folder keeps DT_3005's rows 1 to 3.
        new File(server.dir, "remote").mkdirs();
        String served = server.dir + "/remote/app7.makeapp";
        Files.copy(Paths.get("target/assets/hubphysicalscience.makeapp"), Paths.get(served));
        Files.copy(Paths.get("target/assets/hubphysicalscience.makeapp"), Paths.get(paths.parPath + "remote.makeapp"));
        SQLiteDatabase app = SQLiteDatabase.openDatabase(paths.parPath + "remote.makeapp", null, SQLiteDatabase.OPEN_READWRITE);
        // F_169 remoteall and F_170 send this app's data to data.php; the local DT_3005 is emptied
        // so that server rows can be told apart from local ones.
        app.execSQL("update DT_1026 set F_169='remoteall', F_170='makeappserver/data.php', F_167='app7'");
        app.execSQL("delete from DT_3005");
        app.close();
        ask(form, "{method:'runform', parName:'remote', formID:'', recID:'', DisplayType:'', layoutMode:''}");
        WvCustom remote = last(holder);

        // The served copy has rows 1 to 3, so the new row is 4.
        assertEquals("4", insert(remote, "DT_3005", "{F_1:'Light', F_2:'4'}", ""));
        ask(remote, "{method:'update', tableID:'DT_3005', whereStatement:[\"update DT_3005 set F_1='Heat' where rec_id=2\"]}");
        // rec_id<2 deletes only row 1.
        ask(remote, "{method:'delete', tableID:'DT_3005', whereStatement:\"delete from DT_3005 where rec_id<2\"}");
        assertEquals("[{\"rec_id\":\"2\",\"F_1\":\"Heat\",\"F_2\":\"2\"},{\"rec_id\":\"3\",\"F_1\":\"Forces\",\"F_2\":\"3\"},"
                + "{\"rec_id\":\"4\",\"F_1\":\"Light\",\"F_2\":\"4\"}]", select(remote, "DT_3005", ""));
        SQLiteDatabase local = SQLiteDatabase.openDatabase(paths.parPath + "remote.makeapp", null, SQLiteDatabase.OPEN_READONLY);
        // No row reached the local file.
        assertEquals(0, local.rawQuery("select * from DT_3005", null).getCount());
        local.close();

        // With the server gone, select answers an empty array and a Server Unavailable message is
        // shown.
        server.stop();
        assertEquals("[]", select(remote, "DT_3005", ""));
        assertEquals("Server Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
