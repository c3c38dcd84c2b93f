/*
 * Checks the alert dialog and how its yes/no buttons answer a waiting prompt, the log dialog, the
 * progress bar and the one-time guide marker. Yes/no prompts return a JsPromptResult that stays
 * empty until a button is clicked and the main looper has run.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.ask;
import static com.quadano.makeapp.TestApp.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dialogs, log, progress bar and guide. */
public class DialogsTest extends TestApp {
    @Test
    public void callalertShowsTheMessageAndWithYesNoAnswersTheChoice() {
        assertEquals("true", ask(form, "{method:'callalert', title:'Saved', msg:'All done', withyesno:false}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("All done", shadowOf(dialog).getMessage());

        // The yes/no alert leaves the prompt unanswered until a button is clicked.
        JsPromptResult yes = prompt(form, "{method:'callalert', title:'Delete?', msg:'Sure', withyesno:true}");
        assertNull(yes.getStringResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's answer is posted, so the main looper must run before the result can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", yes.getStringResult());
        JsPromptResult no = prompt(form, "{method:'callalert', title:'Delete?', msg:'Sure', withyesno:true}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", no.getStringResult());
    }

    @Test
    public void showlogShowsWhatWasLogged() {
        // A select without whereStatement fails and logs an error, which showlog then displays.
        ask(form, "{method:'select', tableID:'DT_3005'}");
        ask(form, "{method:'showlog'}");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Error runSelect Invalid:No value for whereStatement"));
    }

    @Test
    public void showpbarAndHidepbarShowAndHideTheProgressBar() {
        ask(form, "{method:'showpbar'}");
        assertEquals(View.VISIBLE, holder.pbar.getVisibility());
        ask(form, "{method:'hidepbar'}");
        assertEquals(View.GONE, holder.pbar.getVisibility());
    }

    @Test
    public void checkguideAnswersWhetherTheGuideWasShownAndMarksIt() {
        // Guides are marked per name: "intro" answers false then true, while "forms" starts again
        // at false.
        assertEquals("false", ask(form, "{method:'checkguide', guide:'intro'}"));
        assertEquals("true", ask(form, "{method:'checkguide', guide:'intro'}"));
        assertEquals("false", ask(form, "{method:'checkguide', guide:'forms'}"));
    }
}
