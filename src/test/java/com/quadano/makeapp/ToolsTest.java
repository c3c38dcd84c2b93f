/*
 * Asks the start form's bridge for table tools, variables and clips, and compares the answers. The
 * expected values depend on table 3005 holding the rows Matter, Energy and Forces, of which only
 * Energy (rec_id 2) and Forces (rec_id 3) have F_2 above 1.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.RecordsTest.insert;
import static com.quadano.makeapp.RecordsTest.select;
import static com.quadano.makeapp.TestApp.ask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Table tools, variables and clips. */
public class ToolsTest extends TestApp {
    @Test
    public void summationAnswersEachAggregateOfTheField() {
        String[][] expected = {{"16", "1"}, {"15", "3"}, {"14", "2"}, {"13", "6"}, {"17", "3"}};
        for (String[] type : expected) {
            // The aggregate code doubles as the failure message, so a failure names the code that
            // answered wrongly.
            assertEquals(type[0], "[{\"value\":\"" + type[1] + "\"}]",
                    ask(form, "{method:'summation', table:'3005', field:'2', type:'" + type[0] + "', filter:''}"));
        }
        // The same code 13 answers 5 here instead of the unfiltered 6, so the filter removes rows
        // before the aggregate is taken.
        assertEquals("[{\"value\":\"5\"}]",
                ask(form, "{method:'summation', table:'3005', field:'2', type:'13', filter:'F_2 > 1'}"));
    }

    @Test
    public void randomrecordAnswersARecordThatMatches() {
        assertEquals("[{\"value\":\"2\"}]", ask(form, "{method:'randomrecord', table:'3005', filter:\"F_1='Energy'\"}"));
        assertEquals("[]", ask(form, "{method:'randomrecord', table:'3005', filter:\"F_1='none'\"}"));
        Set<String> picked = new HashSet<>();
        // If draws are uniform, 30 of them miss one of the two records with a chance of 2 ×
        // 0.5^30, about 2 in a billion; the set must be exactly the answers for ids 2 and 3.
        for (int i = 0; i < 30; i++) picked.add(ask(form, "{method:'randomrecord', table:'3005', filter:'F_2 > 1'}"));
        assertEquals(new HashSet<>(Arrays.asList("[{\"value\":\"2\"}]", "[{\"value\":\"3\"}]")), picked);
    }

    @Test
    public void tableimportCopiesTheMatchingRowsAndNumbersThem() {
        insert(form, "DT_3100", "{F_1:'kept'}", "");
        // Imported rows are numbered after the existing rec_id 1, and F_2 * 10 is evaluated for
        // each source row, so Energy's 2 becomes 20.
        ask(form, "{method:'tableimport', source:'3005', table:'3100', fields:[{field:'F_1', value:'F_1'},"
                + " {field:'F_2', value:'F_2 * 10'}], filter:'F_2 > 1'}");
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"kept\",\"F_2\":\"\"},{\"rec_id\":\"2\",\"F_1\":\"Energy\",\"F_2\":\"20\"},"
                + "{\"rec_id\":\"3\",\"F_1\":\"Forces\",\"F_2\":\"30\"}]", select(form, "DT_3100", ""));

        // A field entry with no value leaves that column empty in the copies.
        ask(form, "{method:'tableimport', source:'3005', table:'3014', fields:[{field:'F_1', value:'F_1'}, {field:'F_2'}],"
                + " filter:'F_2 < 3'}");
        assertEquals("[{\"rec_id\":\"1\",\"F_1\":\"Matter\",\"F_2\":\"\"},{\"rec_id\":\"2\",\"F_1\":\"Energy\",\"F_2\":\"\"}]",
                select(form, "DT_3014", ""));
    }

    @Test
    public void appendtogridRunsInTheOpenFormOfThatFormID() {
        ask(form, "{method:'runform', parName:'hubphysicalscience', formID:'3006', recID:'', DisplayType:'', layoutMode:''}");
        // Though asked from the newly opened 3006 form, the call is loaded into the start form,
        // which is the open form with ID 3005.
        ask(TestApp.last(holder), "{method:'appendtogrid', gridID:'7', type:1, formID:'3005'}");
        assertEquals("javascript:appendGridNow(7) ", shadowOf(form).getLastLoadedUrl());
    }

    @Test
    public void variablesAndClipsAreKeptAndAnswered() throws Exception {
        assertEquals("12", ask(form, "{method:'setvariable', VariableName:'score', value:\"'12'\", getVar:'false'}"));
        ask(form, "{method:'setvariable', VariableName:'name', value:'Ann', getVar:'false'}");
        // With getVar true, the answer is a JSON object of all variables set so far.
        JSONObject all = new JSONObject(ask(form, "{method:'setvariable', getVar:'true'}"));
        assertEquals(2, all.length());
        assertEquals("12", all.getString("score"));
        assertEquals("Ann", all.getString("name"));

        // Cliptypes 0 and 2 store a clip and answer empty; cliptypes 1 and 3 read back what 0 and
        // 2 stored.
        assertEquals("", ask(form, "{method:'clips', cliptype:0, clipvalue:'object 1'}"));
        assertEquals("", ask(form, "{method:'clips', cliptype:2, clipvalue:'event 1'}"));
        assertEquals("object 1", ask(form, "{method:'clips', cliptype:1}"));
        assertEquals("event 1", ask(form, "{method:'clips', cliptype:3}"));
    }
}
