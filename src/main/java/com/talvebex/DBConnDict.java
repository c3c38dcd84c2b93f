package com.talvebex;

import android.database.sqlite.SQLiteDatabase;

public class DBConnDict extends DictionaryManager {

    private SQLiteDatabase.CursorFactory mFactory;
    public String lastSql = "";

    /**
     * Ignores dbFactory; dbPath is both the dictionary key and the file opened.
     */
    @Override
    public Object createNewInstance(String dbPath, Object dbFactory) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, mFactory, SQLiteDatabase.OPEN_READWRITE);
        db.rawQuery("PRAGMA temp_store=1", null);
        db.rawQuery("PRAGMA journal_mode=MEMORY ", null);
        db.rawQuery("PRAGMA synchronous = 0 ", null);
        db.rawQuery("PRAGMA shrink_memory", null);
        return db;
    }

    public void closeConnection(String dbPath) {
        SQLiteDatabase db = (SQLiteDatabase) getFromDict(dbPath);
        if (db != null) {
            db.releaseReference();
            db.close();
        }
        // The key is removed even when no database was stored under it.
        removeFromDict(dbPath);
    }
}
