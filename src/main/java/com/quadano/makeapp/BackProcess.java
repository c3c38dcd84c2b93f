/*
 * Runs stored background actions by asking pageHolder to build a form, either by matching entries
 * in BPCollection against a page name and table key, or from a form id inside a JSON string. Both
 * entry points push the work onto an AsyncTask so the caller's thread returns at once.
 * runActionPage is the shared step that turns one matched entry into a newForm call.
 */
package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackProcess {
    private MyUtils mutl = new MyUtils();
    public PageHolder pageHolder = new PageHolder();
    public JSONArray BPCollection = new JSONArray();

    /**
     * Background scan of BPCollection; pName and tbID must be set before execute is called.
     */
    private class ExecBPDataAsyc extends AsyncTask<Integer, Integer, String> {
        String pName;
        String tbID;

        @Override
        protected String doInBackground(Integer... params) {
            // Strips the table prefix so that "DT_12" is compared as "12" against each entry's
            // param.
            String tbKey = tbID.replace("DT_", "");
            for (int bpi = 0; bpi < BPCollection.length(); bpi++) {
                // A bad entry is logged and skipped, and the loop goes on with the next one.
                try {
                    JSONObject curel = BPCollection.getJSONObject(bpi);
                    if (curel.getString("parname").equals(pName)) {
                        if (curel.getString("param").equals(tbKey)) {
                            // Only entries whose type is 1 trigger a form run.
                            if (curel.getInt("type") == 1)
                            {
                                runActionPage(curel);

                            }
                        }
                    }
                } catch (Exception ex) {
                    mutl.pLog("execbpdata page error:" + ex.getMessage());
                }
            }

            return null;
        }

    }

    public void execBPData(String pName,
                           String tbID) {

        ExecBPDataAsyc task = new ExecBPDataAsyc();
        task.pName = pName;
        task.tbID = tbID;
        task.execute();

    }


    private class ManualExecAsync extends AsyncTask<Integer, Integer, String> {
        String pName;
        String fID;

        @Override
        protected String doInBackground(Integer... params) {
            pageHolder.newForm(pName, fID, "1", "", "", "", "", "", true);
            return null;
        }
    }

    /**
     * Reads formID from jsonVal on the calling thread, then opens that form under parName in the
     * background.
     */
    public void manualExec(String jsonVal,
                           String parName) {

        String formID = pageHolder.mutl.getJsonFieldString("runActionPage", jsonVal, "formID");

        ManualExecAsync execute = new ManualExecAsync();
        execute.pName = parName;
        execute.fID = formID;
        execute.execute();
        mutl.pLog("manual fire");

    }

    public void runActionPage(JSONObject JSONCont) {
        String formID = "";
        String parName = "";

        mutl.pLog("Background Process Triggered:" + JSONCont.toString());

        // If either key is missing, the error is logged and newForm still runs with the values
        // read so far.
        try {
            formID = JSONCont.getString("formid");
            parName = JSONCont.getString("parname");

        } catch (Exception ex) {
            mutl.pLog("runaction page error:" + ex.getMessage());
        }
        pageHolder.newForm(parName, formID, "1", "", "", "", "", "", true);

    }

}
