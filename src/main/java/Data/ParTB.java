/*
 * Runs queries for one data path against SQLite databases. Each table is read either from the
 * shared core database or from the path's own data database. Every query method reuses the single
 * CustomCursor db_rs, so each open replaces the previous result and its position. Before a query
 * runs, handleRemoteMakeApp may send it to another database file listed in DT_1001, or tryRemote
 * may switch the cursor to HTTP. tryRemote decides this from DT_1026 settings cached in the
 * hosting PageHolder. getSysParams and checkCore bring the data database's tables and columns up
 * to the core schema when the stored version is lower than the application's.
 */
package Data;

import Mappers.TableSMap;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvebex.DBConnDict;
import com.quadano.makeapp.BackProcess;
import com.quadano.makeapp.MakeApp;
import com.quadano.makeapp.MyUtils;
import com.quadano.makeapp.PageHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParTB {
    private Activity thisActivity;
    /**
     * Shared by every method here. Helpers such as checkSettings and checkInRemoteTables also open
     * queries on it, so they replace the caller's current result.
     */
    public  CustomCursor db_rs = new CustomCursor();
    /**
     * The three flags feed getDBConn. getFromCore and forceData override the per-form choice, and
     * forceData is applied last, so it wins over the others.
     */
    public Boolean getFromCore=false;
    public Boolean getFromData=false;
    public Boolean forceData=false;
    private MyUtils mutl = new MyUtils();
    private String formID;
    private String dataPath;
    private DBConnDict dbConnDict;
    private int coreVersion;
    public BackProcess bpE;
    private Boolean isMakeApp=false;
    /**
     * Ids in this list are always read from the core database. The commas on both sides make
     * contains match whole ids only, so ",100," does not match ",1006,".
     */
    private String coreOnly = ",1006,1007,1009,1015,1018,1019,1020,1021,1022,1023,1024,1027,1028,1033,1034,";

    public ParTB(Activity pHolder, String dPath, String pID){
      this.dataPath=dPath;
      this.formID = pID;
      this.thisActivity=pHolder;
      MakeApp myApp= (MakeApp)pHolder.getApplicationContext();
      dbConnDict = myApp.dbConnDict;
      coreVersion=myApp.coreVersion;
      bpE=myApp.bpE;

      // For the core path itself, construction stops here: no connection is added, and db_rs gets
      // neither an activity nor a logger.
      if (dPath.equals(mutl.dbCoreKey)){return;}

      // The path must be registered in the connection dictionary before checkSettings asks it for
      // a connection.
      dbConnDict.addToDict(dPath,"");
      db_rs.thisActivity=pHolder;
      db_rs.mutl=mutl;



      checkSettings(dPath);
    }

    /**
     * Returns the first DT_1026 row of a path as JSON text and caches it in the PageHolder. It
     * returns "" when there is no PageHolder, when the open throws, or when the table has no rows.
     * Empty results are not cached, so they are queried again on the next call.
     */
    private String checkSettings(String sQPath){
        if (!thisActivity.getClass().getName().contains("PageHolder")){
            return "";
        }
        PageHolder pHolder=(PageHolder)thisActivity;

       if (pHolder.parSettings.containsKey(sQPath)){
           return pHolder.parSettings.get(sQPath);
       }
        SQLiteDatabase db_conn = (SQLiteDatabase)dbConnDict.getFromDict(sQPath);
        String strSQL="Select * from DT_1026";

        try {
            db_rs.openRS("DT_1026",db_conn,strSQL);
        }catch (Exception ex){
            return "";
        }
        db_rs.moveToFirst();
        if (db_rs.isAfterLast()){
            db_rs.close();
            return "";
        }
        int Ln = db_rs.getColumnCount();
        JSONObject retJObj = new JSONObject();
        for (int i=0;i<Ln;i++){
            String colName=db_rs.getColumnName(i);
            String data = db_rs.getString(i);

            // A NULL column is stored as "". A value of 100 or more characters, such as a
            // 150-character one, is left out.
            if (data==null){data="";}
            // long values are left out of the cached settings
            if (data.length() <100){
                try {
                    retJObj.put(colName, data);
                }catch (Exception ex){
                }
            }
        }

        String params = retJObj.toString();
       pHolder.parSettings.put(sQPath,params);


        // The settings query replaced db_rs, so callers reopen their own query after this returns.
        db_rs.close();
        return params;
    }


    /**
     * Reads the stored schema version F_133 from whatever row db_rs holds; a cursor at the end
     * gives version 0. When that version is below coreVersion, each DT_ table in the core is
     * created in the data database or given its missing columns, and the new version is written.
     * For example, stored 3 and app 5 leads to a sync followed by F_133=5.
     */
    private void checkCore(){
        String curCoreName = mutl.dbCoreKey;


        int dbCoreVersion = 0;

        if (!db_rs.isAfterLast()){
            if (db_rs.getColumnIndex("F_133") >= 0) {
                dbCoreVersion = retValueInt("F_133");
            }
        }

        if (dbCoreVersion < coreVersion){
            mutl.pLog("Checking Core");

            SQLiteDatabase db_conn = (SQLiteDatabase)dbConnDict.getFromDict(dataPath);
            SQLiteDatabase dbCore = (SQLiteDatabase)dbConnDict.getFromDict(curCoreName);

            db_rs.openRS("DT_1026",dbCore,
                "SELECT name FROM sqlite_master WHERE type="+
                "'table' AND name like 'DT_%'");
            db_rs.moveToFirst();
            while(!db_rs.isAfterLast()){
                // substring(3) removes the "DT_" prefix, so "DT_1035" becomes "1035".
                String Tbs = retValueString("name").substring(3);
                ccCoreTB(Tbs,db_conn,dbCore);
                db_rs.moveToNext();
            }

            db_rs.openRS("DT_1026",db_conn,"Select * from DT_1026");

            String strSQL;
            // A fresh local cursor sits before its first row, so isAfterLast is true here only
            // when DT_1026 is empty.
            if (db_rs.isAfterLast()){
                // The app name is the last path segment without its suffix; for example,
                // "/data/shop.makeapp" gives "shop".
                int sPos = dataPath.lastIndexOf("/");
                String AppName = dataPath.substring(sPos+1);

                strSQL = "Insert into DT_1026 (rec_id,F_133,F_106) " +
                        "values(1," + coreVersion + ",'" + AppName.replace(".makeapp","") + "')";
            }else{
                // The update has no where clause, so it sets the version on every DT_1026 row.
                strSQL = "Update DT_1026 set "+
                        " F_133=" + coreVersion;
            }
            db_conn.execSQL(strSQL);
        }
    }

    /**
     * Returns F_110 from the first DT_1026 row, or "1002" when the table is missing or empty. A
     * missing table is first created from the core's column list. forceData stays true after this
     * returns, until getCoreVersion or make1026 clears it.
     */
    public String getSysParams() {
        forceData=true;
        SQLiteDatabase db_conn = getDBConn("1026",false);
        db_rs.openRS("DT_1026",db_conn,
            "SELECT name FROM sqlite_master WHERE type="
            + "'table' AND upper(name)='DT_1026'");
        db_rs.moveToFirst();

        String retVal="";
        if (!db_rs.isAfterLast()){
            db_rs.openRS("DT_1026",db_conn,"Select * from DT_1026");
            db_rs.moveToFirst();
            if (!db_rs.isAfterLast()){
                retVal = retValueString("F_110");
            }else{
                retVal="1002";}
        }else{
            make1026();
            retVal="1002";
        }
        // After make1026, db_rs holds the core DT_1026 row, so checkCore reads its version from
        // that row.
        checkCore();

        db_rs.close();

        refreshBP(db_conn);
        return retVal;
    }

    /**
     * Rebuilds the shared collection. Entries from other data paths are kept and this path's
     * entries are dropped, then one entry is added per DT_1035 row in F_149 order. Entries that
     * cannot be read, and rows whose fields fail, are skipped.
     */
    public void refreshBP(SQLiteDatabase db_conn){
        if (db_conn==null){
            db_conn=getDBConn("1026",false);
        }
        JSONArray newArr = new JSONArray();
        String strSQL = "Select * from DT_1035" +
                         " order by F_149";
        db_rs.openRS("DT_1035",db_conn,strSQL);

        for (int i=0;i<bpE.BPCollection.length();i++){
            try {
                JSONObject curJObj = bpE.BPCollection.getJSONObject(i);

                String curParname = curJObj.getString("parname");
                if (!curParname.equals(dataPath)) {
                    newArr.put(curJObj);
                }
            }catch (Exception ex){

            }
        }

        db_rs.moveToFirst();
        while(!db_rs.isAfterLast()){
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("parname", dataPath);
                jobj.put("rec_id", RecID());
                jobj.put("type", retValueInt("F_145"));
                jobj.put("param", retValueString("F_150"));
                jobj.put("formid", retValueString("F_165"));

                newArr.put(jobj);
            }catch (Exception ex){
            }
            db_rs.moveToNext();
        }

        // Assigning a new array replaces the collection in one step instead of changing the old
        // one.
        bpE.BPCollection=newArr;
    }

    /**
     * Reads F_133 from the core database's DT_1026 and leaves getFromCore set to true for later
     * calls.
     */
    public int getCoreVersion(){
        getFromCore=true;
        forceData=false;
        SQLiteDatabase db_conn = getDBConn("1026",true);
        db_rs.openRS("DT_1035",db_conn,"Select * from DT_1026");
        db_rs.moveToFirst();
        int nVer = retValueInt("F_133");
        db_rs.close();
        return nVer;
    }

    /**
     * Creates DT_1026 in the data database with every core DT_1026 column typed as text. For
     * example, core columns rec_id and F_133 give "CREATE TABLE DT_1026 (rec_id text ,F_133 text
     * )". The flags are switched so the read uses the core and rawSql uses the data database. At
     * the end db_rs is left on the core row for checkCore.
     */
    private void make1026(){
        mutl.pLog("Make 1026");

        getFromCore=true;
        forceData=false;
        SQLiteDatabase db_connCore = getDBConn("1026",true);
        db_rs.openRS("DT_1035",db_connCore,"Select * from DT_1026");
        db_rs.moveToFirst();

        String strCols="";
        for (int i=0;i<db_rs.getColumnCount();i++){
            strCols+="," + db_rs.getColumnName(i) + " text ";
        }
        // substring(1) removes the leading comma from the built column list.
        strCols= "CREATE TABLE DT_1026 ("+strCols.substring(1)+")";

        getFromCore=false;

        forceData=true;
        rawSql("DT_1026",strCols,false);
        db_rs.openRS("DT_1035",db_connCore,"Select * from DT_1026");
        db_rs.moveToFirst();
    }

    public void DBClose(){
        db_rs.close();
    }

    public String retValueString(String pField){
        pField=pField.trim();
        int pos = db_rs.getColumnIndex(pField);

        // A NULL value is returned as "", so callers never get null from this method.
        String ret = db_rs.getString(pos);
        if (ret==null){ret="";}
        return ret;
    }

    public Integer retValueInt(String pField){
        pField=pField.trim();
        int pos = db_rs.getColumnIndex(pField);

        // Reads through db_rs.getInt, so in remote mode the value must be numeric text.
        Integer ret = db_rs.getInt(pos);
        if (ret==null){ret=0;}
        return ret;
    }

    /**
     * Returns 0 when the cursor is past its last row, and otherwise the current row's rec_id.
     */
    public Integer RecID(){
        Integer ret=0;
        if (!db_rs.isAfterLast()){
            ret = retValueInt("rec_id");
        };
        return ret;
    }

    /**
     * Builds "Select *" followed by any extra select fields. The where text is ignored when its
     * trimmed length is 2 or less, or when it is exactly four quote characters. An order clause
     * shorter than 3 characters is ignored. With DESC or ASC the whole clause is upper-cased and
     * NOCASE is added; for example, "name desc" becomes "NAME  COLLATE NOCASE DESC". Without
     * either, "name" becomes "name COLLATE NOCASE ASC".
     */
    public void openByWhere(String parTB, String WhereStr, String selectFields, String orderBy){
        String strSelect="";
        if (selectFields.length()>0){
            strSelect="," + selectFields;
        }
        String strSQL  = "Select *" + strSelect + " from " + parTB;

        if (WhereStr.trim().length()>2){
            if (!WhereStr.trim().equals("''''")){
                strSQL = "Select *" + strSelect + " from " + parTB +
                        " where " + WhereStr;
            }
        }

        if (orderBy.length()>2){
            String strDesc="";
            if (orderBy.toUpperCase().contains("DESC")){
                strDesc = orderBy.toUpperCase();
                strDesc = strDesc.replace("DESC","");
                strDesc=strDesc+" COLLATE NOCASE DESC ";
            }else{
                if (orderBy.toUpperCase().contains("ASC")){
                    strDesc=orderBy.toUpperCase();
                    strDesc = strDesc.replace("ASC","");
                    strDesc = strDesc + " COLLATE NOCASE ASC ";
                }else{
                    strDesc=orderBy + " COLLATE NOCASE ASC ";
                }
            }
            strSQL +=  " order by " + strDesc ;
        }
        openDB(parTB,strSQL,false);
    }
    /**
     * Returns the highest rec_id, not the number of rows. On an empty table, max still yields one
     * row whose value is NULL.
     */
    public Integer getRecCount(String parTB){
        Integer rCount=0;
        openDB(parTB,"Select max(rec_id) as latestRec from " + parTB,false);
        if (db_rs.isAfterLast()){
            rCount=0;
        }else{
            rCount = retValueInt("latestRec");
        }
        return rCount;
    }

    /**
     * Routes the statement the same way openDB does but returns no rows. The getFromCore parameter
     * hides the field of the same name; errors are logged and not rethrown.
     */
    public void rawSql(String parTB, String strSQL, Boolean getFromCore){
        SQLiteDatabase db_conn = getDBConn(parTB, getFromCore);
        try {
            db_rs.isRemoteData=false;
            TableSMap tblSM = handleRemoteMakeApp(parTB,strSQL);
            if (tblSM!=null){
                db_conn = (SQLiteDatabase)dbConnDict.getFromDict(tblSM.FilePath);
                strSQL = tblSM.newSql;
            }else{
                tryRemote(parTB);
            }
            db_rs.execSQL(parTB,db_conn,strSQL);
        } catch(Exception ex){
            mutl.pLog("rawSql check Error:" + ex.getLocalizedMessage());
        }
    }

    /**
     * Decides per table whether the cursor goes remote. Table ids below 3000 always stay local.
     * The F_169 setting picks the mode: "remoteall" sends every table remote, and "remotetable"
     * decides from the table's DT_1001 F_171 value. For a remote table, the URL comes from F_170
     * and the app name from F_167.
     */
    private  void tryRemote(String parTB){
        isMakeApp=false;
        String tNum = parTB.replace("DT_","");
        // Integer.valueOf throws for a table name that is not numeric after removing "DT_". The
        // calls in openDB and rawSql sit inside try blocks that catch it.
        if (Integer.valueOf(tNum) <3000){
            return;
        }

        String pSettings = checkSettings(dataPath);
        if (pSettings.length()==0){
            return;
        }

        String dType = mutl.getJsonFieldString("tryRemote:",pSettings,"F_169");

        if (dType.length()==0){
            return;}

        if (dType.equals("none")){
            return;}

        if (dType.equals("remoteall")){
            db_rs.isRemoteData=true;
        }

        if (dType.equals("remotetable")){

            TableSMap dt2 = checkInRemoteTables(parTB);
            db_rs.isRemoteData = dt2.DataType.equals("REMOTE");
        }

        if (db_rs.isRemoteData){
            String remoteURL= mutl.getJsonFieldString("tryRemote:",pSettings,"F_170");
            if (remoteURL.length()==0){
                return;
            }
            db_rs.svrurl=remoteURL;

            String AppName=mutl.getJsonFieldString("tryRemote:",pSettings,"F_167");
            if (AppName.length()==0){
                return;
            }
            db_rs.appID=AppName;
        }
    }


    /**
     * Reads the DT_1001 row whose rec_id is the table number, giving the type (upper-cased F_171),
     * the file path (F_172) and the target table id (F_173). A result is cached under "path-name"
     * only when a row exists. The name is used as given, so "DT_3005" and "3005" are cached under
     * different keys.
     */
    public TableSMap checkInRemoteTables(String tNum){
        TableSMap dt2=new TableSMap();
        if (!thisActivity.getClass().getName().contains("PageHolder")){
            return dt2;
        }
        PageHolder pHolder=(PageHolder) thisActivity;

        String dName = dataPath + "-" + tNum;
        if (pHolder.tableSettings.containsKey(dName)){
            return pHolder.tableSettings.get(dName);
        }
        SQLiteDatabase dt2Conn = (SQLiteDatabase)dbConnDict.getFromDict(dataPath);
        String strSQL = "Select * from DT_1001 where rec_id="+ tNum.replace("DT_","");
        db_rs.openRS("DT_1001",dt2Conn,strSQL);
        db_rs.moveToFirst();
        if (db_rs.isAfterLast()){return dt2;}
        dt2.DataType = retValueString("F_171").toUpperCase();
        dt2.FilePath = retValueString("F_172");
        dt2.tableID = retValueString("F_173");
        pHolder.tableSettings.put(dName,dt2);
        return dt2;
    }

    private TableSMap handleRemoteMakeApp(String parTB, String strSQL){

        String dTB = parTB;
        // for DT_1002 the target table number follows " F_3" in the SQL
        int iStart = strSQL.indexOf(" F_3");
        if (iStart > 1){
            if (parTB.equals("DT_1002")){
                dTB = "DT_" + strSQL.substring(iStart).replace(" F_3","").replace("=","").trim();

            }
        }
        TableSMap tblSet = checkInRemoteTables(dTB);
        // Only a MAKEAPP table with a non-empty file path is redirected. A bare file name gets the
        // parPath prefix and the suffix added.
        if (!tblSet.DataType.equals("MAKEAPP")){
            return null;
        }
        if (tblSet.FilePath.length()==0){
            return null;
        }
        if (!tblSet.FilePath.contains("/")){
            tblSet.FilePath = mutl.parPath + tblSet.FilePath+".makeapp";
        }

        String parTBID = tblSet.tableID;
        // For DT_1002 every occurrence of the table number is replaced by the target id, so with
        // tableID 12 the example becomes "where F_3=12". For other tables the table name is
        // replaced, so "DT_3005" becomes "DT_12".
        if (parTB.equals("DT_1002")){
            tblSet.newSql = strSQL.replace(dTB.replace("DT_",""),parTBID);
        }else{
            tblSet.newSql = strSQL.replace(parTB, "DT_" + parTBID);
        }
        // Registers the redirected file so the caller's getFromDict lookup can return its
        // connection.
        dbConnDict.addToDict(tblSet.FilePath,"");
        return tblSet;
    }

    /**
     * isRemoteData is reset first, so each query starts out local. A redirect to another file
     * takes precedence, and tryRemote runs only when there is none. If the error is not a missing
     * table, db_rs keeps its previous result, and moveToFirst still runs on it.
     */
    public void openDB(String parTB, String strSQL, Boolean getFromCore){
       SQLiteDatabase db_Conn = getDBConn(parTB,getFromCore);

        try {
            db_rs.isRemoteData=false;

            TableSMap tblSM = handleRemoteMakeApp(parTB,strSQL);
            if (tblSM!=null){
                db_Conn = (SQLiteDatabase)dbConnDict.getFromDict(tblSM.FilePath);
                strSQL = tblSM.newSql;
            }else{
                tryRemote(parTB);
            }
            db_rs.openRS(parTB,db_Conn,strSQL);
        }
        catch (Exception ex){
            mutl.pLog("openDB  Error" + ex.getLocalizedMessage());
            if (handleErr(ex.getLocalizedMessage(),db_Conn,parTB,strSQL)){
                // a missing table reads as no rows
                db_rs.openRS(parTB,db_Conn,"SELECT NULL WHERE 0");
            }
        };
        db_rs.moveToFirst();
    }

    /**
     * Chooses which database a table is read from. For formID above 2000 the data database is used
     * unless fromCore is set, and for 2000 or below the core is used unless fromData is set; for
     * example, "2500" reads data and "1500" reads core. The getFromCore parameter then forces the
     * core, and forceData finally forces the data database, even for core-only ids.
     */
    private SQLiteDatabase getDBConn(String parTB,Boolean getFromCore){
        String tabID = parTB.replace("DT_","");

        Boolean fromCore=this.getFromCore, fromData=getFromData;
        if (coreOnly.contains("," + tabID + ",")){
            fromCore=true;
            fromData=false;
        }

        SQLiteDatabase db_Conn;

        String curCoreName = mutl.dbCoreKey;
        String curDataName = dataPath;
        String getDataName;

        if (Integer.valueOf(formID) > 2000){
            getDataName = fromCore ? curCoreName:curDataName;
        }else{
            getDataName = fromData ? curDataName:curCoreName;
        }
        getDataName = getFromCore ? curCoreName:getDataName;
        getDataName = forceData ? curDataName:getDataName;

        db_Conn = (SQLiteDatabase)dbConnDict.getFromDict(getDataName);
        return db_Conn;
    }

    private String getColValue(Cursor rs, String strField){
        int colIndex = rs.getColumnIndex(strField);
        return rs.getString(colIndex);
    }

    /**
     * The where 1=0 query returns no rows and is used only to read both column lists. Each core
     * column missing from the data table is added as text, and failures are ignored. Columns that
     * exist only in the data table are left alone.
     */
    private void compareTB(String tbID, SQLiteDatabase dbData, SQLiteDatabase dbCore){
        String strSQL = "Select * from DT_" + tbID + " where 1=0";
        Cursor rDT = dbData.rawQuery(strSQL,null);
        Cursor rSYS = dbCore.rawQuery(strSQL,null);
        int lnSYS = rSYS.getColumnCount();
        for (int i=0; i<lnSYS; i++){
            String curCol = rSYS.getColumnName(i);
            if (rDT.getColumnIndex(curCol) < 0){
                String msg = "Modified : " + tbID  + " Add Column:" + curCol;
                mutl.pLog(msg);
                String strSQL2 = "Alter Table DT_" + tbID + " ADD COLUMN " + curCol + " text";
                try {
                    dbData.execSQL(strSQL2);
                }catch (Exception ex) {
                    ;
                }
            }
        }
        rDT.close();
        rSYS.close();
    }

    /**
     * Skips core-only ids and the core file itself. A table missing from the data database is
     * created from the core's stored CREATE statement; an existing table only gets its missing
     * columns.
     */
    private void ccCoreTB(String tbID, SQLiteDatabase dbData, SQLiteDatabase dbCore){
        if (coreOnly.contains("," + tbID + ",")){return;}

        if (dataPath.contains("systemcore.makeapp")){
            return;}

        String strSQL = "SELECT name,sql FROM sqlite_master WHERE type="+
                "'table' AND name='DT_" + tbID + "'";
        Cursor rDT = dbData.rawQuery(strSQL,null);
        Cursor rSYS = dbCore.rawQuery(strSQL,null);
        rDT.moveToFirst();
        rSYS.moveToFirst();

        if (rDT.isAfterLast()){
            String strSQL2 = getColValue(rSYS,"sql");
            String msg = "Created Core Table: " + tbID;
            mutl.pLog(msg);

            dbData.execSQL(strSQL2);
        }else{
         compareTB(tbID, dbData, dbCore);
        }
        rDT.close();
        rSYS.close();
    }

    /**
     * Only a "no such table" error counts as recoverable; openDB then substitutes an empty result.
     */
    private Boolean handleErr(String errStr, SQLiteDatabase dbData,String parTB,String origsql){
        if (errStr.contains("no such table")){
            return true;
        };

        return false;
    }

    public Boolean isFieldInRS(String strField){
        int pos = db_rs.getColumnIndex(strField);

        mutl.pLog("index:" + pos);

        // True when the current result has the column. In local mode the Cursor returns -1 for a
        // missing column.
        return pos>=0;
    }

}
