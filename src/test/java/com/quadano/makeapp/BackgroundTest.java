/*
 * Checks that background processing opens forms as invisible background processes, either when a
 * watched table changes or when a form asks with runactionpage.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.RecordsTest.insert;
import static com.quadano.makeapp.TestApp.ask;
import static com.quadano.makeapp.TestApp.last;
import static com.quadano.makeapp.TestApp.runBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class BackgroundTest extends TestApp {
    /**
     * A background form is one with isBGProcess set and an INVISIBLE view.
     */
    static void assertBackgroundForm(WvCustom wv, String parName, String formID) {
        assertEquals(parName, wv.ParName);
        assertEquals(formID, wv.FormID);
        assertTrue(wv.isBGProcess);
        assertEquals(View.INVISIBLE, wv.getVisibility());
    }

    @Test
    public void aNewProcessOpensItsFormWhenItsTableChanges() {
        // Inserting into DT_3006 alone opens nothing; only the later insert into DT_3100 makes
        // runBackground add form 3110.
        insert(form, "DT_1035", "{F_145:'1', F_149:'1', F_150:'3100', F_165:'3110'}", "");
        insert(form, "DT_3006", "{F_1:'other table'}", "");
        runBackground();
        assertEquals(1, holder.guidCollections.size());

        insert(form, "DT_3100", "{F_1:'x'}", "");
        runBackground();
        assertEquals(2, holder.guidCollections.size());
        assertBackgroundForm(last(holder), form.ParName, "3110");
    }

    @Test
    public void runactionpageOpensTheFormByHand() {
        ask(form, "{method:'runactionpage', formID:'3111'}");
        runBackground();
        assertBackgroundForm(last(holder), form.ParName, "3111");
    }
}
