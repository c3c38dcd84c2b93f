/*
 * Puts a local SQLite Cursor and rows fetched over HTTP behind one cursor-style API, and every
 * public method branches on isRemoteData. In remote mode, retFromWeb posts the SQL through the
 * hosting PageHolder, and populateDataArr stores each returned row as JSON text and builds the
 * column maps from the first row's keys. setCurrentRec then decodes the row at currentPos into
 * currentRec, keyed by column position. Callers set mutl, thisActivity, isRemoteData, svrurl and
 * appID before openRS, and call moveToFirst before reading, because remote rows are decoded only
 * on a move.
 */
package Data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.quadano.makeapp.MyUtils;
import com.quadano.makeapp.PageHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCursor {
    public MyUtils mutl;
    public  Activity thisActivity;
    /**
     * Picks the branch that every method takes, so it must keep the same value from openRS through
     * the reads and close. The local branch uses db_rs, which exists only after a local openRS.
     */
    public Boolean isRemoteData = false;
    /**
     * One serialized JSON object per remote row, kept in the order the server returned them.
     */
    private List<String> dataArr = new ArrayList<String>();
    /**
     * Set by a remote non-SELECT when the server reply was empty; execSQL resets it before each
     * call.
     */
    private Boolean updateStat = false;

    private Cursor db_rs;
    /**
     * These three maps describe remote rows. currentRec maps column position to value for the
     * current row, nameIndex maps column name to position, and posIndex maps position back to
     * name.
     */
    private HashMap<Integer,String> currentRec = new HashMap<>();
    private HashMap<String,Integer> nameIndex = new HashMap<>();
    private HashMap<Integer,String> posIndex = new HashMap<>();
    private int currentPos = 0;
    /**
     * Remote end-of-data flag. It is true when there are no rows or currentPos has passed the last
     * row.
     */
    private Boolean isEof = false;

    public String svrurl="";
    public String appID="";


    public CustomCursor(){

    }

    /**
     * In remote mode isEof is set here only when the result is empty. A non-empty result keeps the
     * old flag until moveToFirst calls setCurrentRec.
     */
    public void openRS(String parTB, SQLiteDatabase db_conn, String sql){
        if (isRemoteData){
            retFromWeb(sql);
        }else{
            db_rs = db_conn.rawQuery(sql,null);
        }
        if (isRemoteData) {
            if (dataArr.size() == 0) {
                isEof = true;
            }
        }
    }
    /**
     * A remote non-SELECT leaves dataArr untouched, so the emptiness check below sees the rows
     * left by the previous remote query.
     */
    public void execSQL(String parTB, SQLiteDatabase db_conn, String sql){
        if (isRemoteData){
            updateStat=false;
            retFromWeb(sql);
            if (updateStat){
                mutl.pLog("Update Failed:" + sql);
            }
        }else{
            db_conn.execSQL(sql);
        }
        if (isRemoteData) {
            if (dataArr.size() == 0) {
                isEof = true;
            }
        }
    }
    /**
     * Remote rows hold no database resource; they stay in memory until the next remote query
     * clears them.
     */
    public void close(){
        if (!isRemoteData){
            db_rs.close();
        }
    }

    public Boolean isAfterLast(){
        if (isRemoteData){
            return isEof;
        }else{
            return db_rs.isAfterLast();
        }
    }

    public String getString(int index){
        if (isRemoteData){
            return currentRec.get(index);
        }else{
            return db_rs.getString(index);
        }
    }

    public int getInt(int index){
        if (isRemoteData){
            // Integer.valueOf throws NumberFormatException for non-numeric text and for a column
            // missing from the row.
            return Integer.valueOf(currentRec.get(index));
        }else{
            return db_rs.getInt(index);
        }
    }

    public int getColumnIndex(String ColName){
        if (isRemoteData){
            // An unknown name makes nameIndex return null, and unboxing it to int throws. The
            // local Cursor returns -1 instead, so in remote mode only columns from the first row
            // may be asked for.
            return nameIndex.get(ColName);
        }else{
            return db_rs.getColumnIndex(ColName);
        }
    }

    public String getColumnName(int index){
        if (isRemoteData){
            return posIndex.get(index);
        }else{
            return db_rs.getColumnName(index);
        }
    }

    /**
     * The remote moves only change currentPos and re-decode; no network call happens here.
     */
    public void moveToFirst(){
        if (isRemoteData){
            currentPos=0;
            setCurrentRec();
        }else{
            db_rs.moveToFirst();
        }
    }

    public void moveToNext(){
        if (isRemoteData){
            currentPos++;
            setCurrentRec();
        }else{
            db_rs.moveToNext();
        }
    }

    /**
     * Assumes the end first and clears the flag only when currentPos names a stored row. For
     * example, with 3 rows and currentPos 3 it returns with isEof true, and currentRec still holds
     * the last decoded row.
     */
    private void setCurrentRec(){
        isEof = true;
        if (dataArr.size()==0){return;}
        if (currentPos >= dataArr.size()){return;}
        isEof=false;
        try{
            JSONObject jobj = new JSONObject(dataArr.get(currentPos));
            currentRec.clear();
            for(Iterator<String> iterator = jobj.keys(); iterator.hasNext();) {
                String key = iterator.next();
                // A key missing from the first row gets a null position. HashMap accepts a null
                // key, so all such keys share one entry.
                Integer iKey = nameIndex.get(key);
                currentRec.put(iKey,jobj.getString(key));
            }
        }catch (Exception ex){
            mutl.pLog("Error  setCurrentRec: " + ex.getMessage());
        }
    }
    /**
     * Remote column count is the number of keys in the first row, because posIndex is built only
     * from that row.
     */
    public int getColumnCount(){
        if (isRemoteData){
            return posIndex.size();
        }else{
            return db_rs.getColumnCount();
        }
    }

    /**
     * Runs only when the activity's class name contains PageHolder, and otherwise leaves the
     * previous rows. The request posted is
     * {"params":{"header":[{"Key":"Content-Type","Value":"application/json"}],"url":svrurl,"payload":[{"Key":"parName","Value":appID},{"Key":"sql","Value":sql}]}}.
     */
    private void   retFromWeb(String strSQL){
        if (!thisActivity.getClass().getName().contains("PageHolder")){
            return;
        }
        PageHolder pHolder = (PageHolder) thisActivity;
        if (pHolder.mutl.pHolder==null){
            mutl.pLog("no pholder");
            return;
        }

        try {
            JSONArray jch = new JSONArray();
            JSONArray jpar = new JSONArray();

            putKeyVal(jch,"Content-Type","application/json");

            putKeyVal(jpar,"parName",appID);
            putKeyVal(jpar,"sql",strSQL);

            JSONObject jparams = new JSONObject();
            JSONObject jvals = new JSONObject();

            jparams.put("header",jch);
            jparams.put("url",svrurl);

            jparams.put("payload",jpar);

            jvals.put("params",jparams);

            String strParams = jvals.toString();

            // The progress bar is hidden afterwards only if this call was the one that showed it,
            // so a bar the caller already showed stays visible.
            Boolean visStat=true;
            if (pHolder.pbar.getVisibility()!=View.VISIBLE){
                visStat=false;
                pHolder.showHidePbar(true);
            };

            String ret = pHolder.mutl.HTTPPostNow(strParams);

            if (!visStat){
                pHolder.showHidePbar(false);
            };

            // The SQL is treated as a row query only when its trimmed, upper-cased text starts
            // with SELECT; for example, "  select * from DT_3005" qualifies. Any other statement
            // takes the execute branch.
            if (strSQL.trim().toUpperCase().indexOf("SELECT")==0){
                if (ret.length() ==0){
                    pHolder.showDalert("Network Error:","Server Unavailable",false);
                    // Clearing the rows here makes the caller see an empty result instead of the
                    // previous query's rows.
                    populateDataArr("");
                    return;
                }
                // The reply must be an object with a "data" field. A parse failure falls to the
                // catch below and leaves the earlier rows in place.
                JSONObject newJobj = new JSONObject(ret);

                populateDataArr(newJobj.getString("data"));
            }else{
                updateStat = ret.length()==0;
                mutl.pLog("Exec SQL result:" + ret);
            };
        }catch (Exception ex){
            mutl.pLog("Error retfrom web:" + ex.getMessage());
        }
    }

    /**
     * Appends an object of the form {"Key":key,"Value":value}; the header and payload arrays are
     * built from these.
     */
    private void putKeyVal(JSONArray curArr,String key, String value){
        try{
            JSONObject newJOBJ = new JSONObject();
            newJOBJ.put("Key",key);
            newJOBJ.put("Value",value);
            curArr.put(newJOBJ);
        }catch (Exception ex){
            mutl.pLog("Error putkeyval");
        }
    }

    /**
     * All row and column state is cleared first, so each early return below leaves an empty result
     * with isEof set by the caller.
     */
    private void populateDataArr(String dataVals){

        dataArr.clear();

        posIndex.clear();
        nameIndex.clear();
        currentRec.clear();

        if (dataVals.length()==0){
            return;
        }

        // Looks for an error marker anywhere in the returned text. This path casts to PageHolder
        // without the class-name check that retFromWeb makes.
        int iPos=dataVals.indexOf("HTTP Post Error");
        if (iPos >=0){
            PageHolder pHolder=(PageHolder)thisActivity;
            pHolder.showDalert("Network Error","Cannot Connect to Server",false);
            return;
        }

        // The text "[]" means the query matched no rows.
        if (dataVals.equals("[]")){
            return;
        }
        try{
            JSONArray jArr = new JSONArray(dataVals);

            JSONObject fStr = null;
            fStr = jArr.getJSONObject(0);

            for (int i=0;i<jArr.length();i++){
                JSONObject jobj = jArr.getJSONObject(i);

                Iterator<String> iterator = jobj.keys();
                // column positions are taken from the first record's keys
                if (posIndex.size()==0){
                    // Positions follow the first row's key iteration order. For example,
                    // {"rec_id":"1","F_1":"a"} gives rec_id position 0 and F_1 position 1.
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Integer pos = posIndex.size();
                        posIndex.put(pos, key);
                        nameIndex.put(key, pos);
                    }
                }
                // The row is re-serialized and stored, so setCurrentRec parses it again on every
                // move. If parsing fails partway through, the rows added so far are kept.
                dataArr.add(jobj.toString());
            }
        }catch (Exception ex){
            mutl.pLog("Error populateDataArr: " + ex.getMessage());
        }
    }
}
