/*
 * Tests the record methods insert, select, update and delete, each sent to the form as JSON
 * through ask. DT_3005 starts with rows 1 to 3, each with its rec_id repeated in F_2, as the
 * expected results show. select and insert build the requests that the tests share.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class RecordsTest extends TestApp {
    /**
     * whereStatement is put in double quotes so that the SQL can hold single-quoted strings. The
     * answer is the rows as a JSON array with every value as a string, for example rec_id "2".
     */
    static String select(WvCustom form, String table, String where) {
        return ask(form, "{method:'select', tableID:'" + table + "', whereStatement:\"" + where + "\", subSelect:'', order:'',"
                + " resultCatcher:'', postExecute:'', addFields:false, getFromData:true}");
    }

    /**
     * fields is a JSON object of field names and values. An empty recID inserts a row and answers
     * its new rec_id; a given recID updates that row and answers the same id.
     */
    static String insert(WvCustom form, String table, String fields, String recID) {
        return ask(form, "{method:'insert', tableID:'" + table + "', whereStatement:" + fields + ", subSelect:'" + recID + "'}");
    }

    @Test
    public void insertAnswersTheNewRecIdOrUpdatesTheGivenOne() {
        // Rows 1 to 3 already exist, so the new row gets rec_id 4.
        assertEquals("4", insert(form, "DT_3005", "{F_1:'Waves', F_2:'4'}", ""));
        // Only F_1 is given, so row 2 keeps its F_2 of 2.
        assertEquals("2", insert(form, "DT_3005", "{F_1:'Heat'}", "2"));
        // rec_id%2=0 picks the even rows, 2 and 4.
        assertEquals("[{\"rec_id\":\"2\",\"F_1\":\"Heat\",\"F_2\":\"2\"},{\"rec_id\":\"4\",\"F_1\":\"Waves\",\"F_2\":\"4\"}]",
                select(form, "DT_3005", "rec_id%2=0"));
    }

    @Test
    public void selectWithAResultCatcherRunsTheRowsIntoTheForm() {
        // With a resultCatcher the call answers null at once, and the rows come later as a script.
        assertNull(ask(form, "{method:'select', tableID:'DT_3005', whereStatement:'rec_id=1', subSelect:'', order:'',"
                + " resultCatcher:'rows', postExecute:'processSection()', addFields:false, getFromData:true}"));
        TestApp.runBackground();
        // The script sets the catcher variable to the rows and then runs postExecute.
        assertEquals("javascript:(function(){rows=[{\"rec_id\":\"1\",\"F_1\":\"Matter\",\"F_2\":\"1\"}]; processSection(); }()) ",
                shadowOf(form).getLastLoadedUrl());
    }

    @Test
    public void updateRunsEachStatementAndDeleteRemovesTheRows() {
        // Here whereStatement is an array, and each statement in it is run.
        ask(form, "{method:'update', tableID:'DT_3005', whereStatement:[\"update DT_3005 set F_1='A' where rec_id=1\","
                + " \"update DT_3005 set F_1='B' where rec_id=2\"]}");
        ask(form, "{method:'delete', tableID:'DT_3005', whereStatement:\"delete from DT_3005 where rec_id=3\"}");
        // Row 3 is gone, and an empty where selects every row.
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"A\",\"F_2\":\"1\"},{\"rec_id\":\"2\",\"F_1\":\"B\",\"F_2\":\"2\"}]",
                select(form, "DT_3005", ""));
    }

    @Test
    public void aTableLinkedToAnotherMakeappIsReadAndWrittenThere() {
        // A DT_1001 row with rec_id 3100 links table DT_3100 to DT_3018 of the makeapp named in
        // F_172.
        insert(form, "DT_1001", "{F_171:'MAKEAPP', F_172:'perc vault', F_173:'3018'}", "3100");
        // The first insert into the linked table gets rec_id 1 there.
        assertEquals("1", insert(form, "DT_3100", "{F_1:'linked'}", ""));
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"linked\",\"F_2\":\"\"}]", select(form, "DT_3100", ""));

        SQLiteDatabase vault = SQLiteDatabase.openDatabase(new MyUtils().parPath + "perc vault.makeapp", null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor rows = vault.rawQuery("select F_1 from DT_3018", null);
        rows.moveToFirst();
        assertEquals("linked", rows.getString(0));
        vault.close();
        // The hub's own DT_3100 stays empty, so the row was written only to the linked app.
        SQLiteDatabase hub = SQLiteDatabase.openDatabase(form.ParName, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, hub.rawQuery("select * from DT_3100", null).getCount());
        hub.close();
    }
}
