/*
 * Keeps a local SQLite cache of reading history and drafts in one file, reached through a single
 * shared instance. init opens the file, creates the two tables and adds any missing columns. Write
 * methods wrap their statements in a transaction whose nesting is counted. Read methods render
 * their SQL with the bound values written inline, run it as a raw query and map the rows by column
 * position. BoundStatement wraps a compiled statement; when a change listener was set at compile
 * time, it queues the rendered SQL into a shared static list. The outermost endTransaction passes
 * that list to the listener on commit and empties it in every case; data methods return early
 * until init has succeeded.
 */
package com.lorsalix.coopnovels.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheDatabase {
    public final static boolean DEBUG = false;

    private static CacheDatabase instance = null;

    private SQLiteDatabase database = null;
    /**
     * Counts nested beginTransaction calls. Only the call that raises it from 0 to 1 opens a real
     * SQLite transaction, and only the call that brings it back to 0 ends one.
     */
    private AtomicInteger transactionDepth = new AtomicInteger(0);
    /**
     * Set by the first markTransactionSuccessful inside an outermost transaction and reset only
     * when a new outermost transaction begins. One success mark from any nested level therefore
     * commits the whole transaction.
     */
    private boolean transactionSuccessful = false;
    /**
     * Guards the depth counter and pendingUpdates inside begin and end. It is reentrant, so the
     * same thread can nest calls.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Copied into each BoundStatement when it is compiled. Its presence is what makes
     * execute(true) queue the SQL text.
     */
    private ChangeListener listener = null;
    private Object tag = null;
    /**
     * Static, so it is shared by the single instance, and every data method checks it first.
     */
    private static boolean initialized = false;
    /**
     * Static and shared by all statements. BoundStatement.execute fills it, and only the outermost
     * endTransaction drains it.
     */
    private static List<String> pendingUpdates = new ArrayList<String>();

    private static final int DB_VERSION = 1;

    private final String[][] legacyColumns = new String[][] {
    };

    /**
     * Each row holds a table, a column and a type. Row position i becomes bit 1<<i in the mask
     * init passes to migrateHisCover, so row 0 (his_cover) pairs with that method's 0x01 test.
     * Appending a row adds a new bit that needs a matching back-fill.
     */
    private final String[][] newColumns = new String[][] {
            {"history", "his_cover", "TEXT"}
    };

    /**
     * Receives the database, the shared list of pending SQL and the database's tag.
     */
    private static abstract class ChangeListener {
        public abstract void onChange(CacheDatabase pDatabase, List<String> lstSQLs, Object tag);
    }

    /**
     * Wraps one compiled statement and mirrors every bound value into a sorted map, so the SQL
     * text can later be rebuilt with the values inlined.
     */
    private static class BoundStatement {
        private CacheDatabase owner = null;
        private SQLiteStatement statement = null;
        private ChangeListener listener = null;
        private Object tag = null;
        /**
         * Sorted by parameter index, which buildSql relies on. Binding the same index again
         * overwrites its entry.
         */
        private TreeMap<Integer, Object> bindings = new TreeMap<Integer, Object>();
        private String sql = null;

        public void setOwner(CacheDatabase pDatabase) {
            owner = pDatabase;
        }

        public CacheDatabase getOwner() {
            return owner;
        }

        public void setStatement(SQLiteStatement pStatement) {
            statement = pStatement;
        }

        public SQLiteStatement getStatement() {
            return statement;
        }

        public void setListener(ChangeListener pListener) {
            listener = pListener;
        }

        public ChangeListener getListener() {
            return listener;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getSql(){
            return this.sql;
        }

        /**
         * Sets the value on the compiled statement and records it under the same index. Both steps
         * are needed for execute and buildSql to agree.
         */
        public void bindString(int index, String string) {
            statement.bindString(index, string);
            bindings.put(index, string);
        }

        public void bindLong(int index, long value) {
            statement.bindLong(index, value);
            bindings.put(index, value);
        }

        public void bindDouble(int index, double value) {
            statement.bindDouble(index, value);
            bindings.put(index, value);
        }

        public void bindBlob(int index, byte[] value) {
            statement.bindBlob(index, value);
            bindings.put(index, value);
        }

        /**
         * The statement runs in every case. Its SQL text is queued only when a listener was
         * attached at compile time and the caller passes true. The text then waits in
         * pendingUpdates until the next outermost endTransaction.
         */
        public void execute(boolean triggerOnChange) {
            statement.execute();
            if (listener != null && triggerOnChange) {
                String strSQL = buildSql();
                if (strSQL != null && !strSQL.isEmpty()) {
                    pendingUpdates.add(strSQL);
                }
            }
        }

        /**
         * Clears both stores, so a statement that is reused does not render stale values.
         */
        public void clearBindings() {
            statement.clearBindings();
            bindings.clear();
        }

        /** Returns the SQL text with every bound value written in place of its '?'. */
        public String buildSql() {
            String strSql = this.sql;
            StringBuffer buffer = new StringBuffer(strSql);
            // Entries come out in ascending index order, and each one replaces the leftmost '?'
            // still left. Value k lands on the k-th placeholder only when indexes 1 to k-1 are
            // also bound. Example: "user_id = ? AND article_id = ?" with 1="u1" and 2="O'Hara"
            // becomes "user_id = 'u1' AND article_id = 'O''Hara'".
            for(Map.Entry<Integer, Object> entry : bindings.entrySet()) {
                Integer index = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String ) {
                    int start = buffer.indexOf("?");
                    int end = start + 1;
                    // Strings are wrapped in single quotes, and each embedded quote is doubled, as
                    // SQL literals require.
                    buffer = buffer.replace(start, end, "'"+((String)value).replace("'", "''")+"'");
                } else if (value instanceof Long) {
                    int start = buffer.indexOf("?");
                    int end = start + 1;
                    buffer = buffer.replace(start, end, String.valueOf((Long)value));
                } else if (value instanceof Double) {
                    int start = buffer.indexOf("?");
                    int end = start + 1;
                    buffer = buffer.replace(start, end, String.valueOf((Double)value));
                } else if (value instanceof byte[]) {
                    // Byte arrays are written as uppercase hex with no surrounding quotes.
                    String str = AppUtils2.bytesToHexUpper((byte[])value);
                    int start = buffer.indexOf("?");
                    int end = start + 1;
                    buffer = buffer.replace(start, end, str);
                }
            }
            return buffer.toString();
        }
    }

    private CacheDatabase() {

    }

    /**
     * Creates the shared instance on first use. The method is synchronized, so concurrent first
     * calls still produce one object.
     */
    public static synchronized CacheDatabase getInstance() {
        if (instance == null) {
            instance = new CacheDatabase();
        }
        return instance;
    }

    /**
     * Steps run in a fixed order: create the directory, open the file, create the tables, add
     * missing columns, back-fill them, then install the listener. If the file cannot be opened,
     * initialized stays false. A failure at any later step is only logged, but initialized is
     * still set to true at the end.
     */
    public synchronized void init() {
        // A call after a successful init does nothing. After release, init runs in full again.
        if (isInitialized()) {
            return;
        }

        File dir = new File(AppUtils2.DATA_DIR);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.error("TAG", "Create work dir failed!");
            }
        }

        try {
            // openOrCreateDatabase creates the file if it is absent. An exception here leaves
            // initialized false, so every data method stays a no-op.
            this.openDatabase(AppUtils2.DATA_DIR + "combine.db");
        } catch (Exception e) {
            Logger.error("TAG", "Open combine database failed!");
            return;
        }

        // Bitmask of the columns added during this run.
        int migrateColumns = 0;
        try {
            try {
                beginTransaction();

                // last_read_time is the primary key, so two history rows cannot share a read time.
                // This column order, plus his_cover appended later at position 11, fixes the
                // cursor indexes 0 to 11 that the readers use.
                String hisSQL = "CREATE TABLE IF NOT EXISTS history(" +
                        "last_read_time VARCHAR(32) PRIMARY KEY NOT NULL," +
                        "user_id VARCHAR(32) NOT NULL," +
                        "article_id VARCHAR(32) NOT NULL," +
                        "author_id VARCHAR(32) NOT NULL," +
                        "author_name VARCHAR(32) NOT NULL," +
                        "author_header TEXT NOT NULL," +
                        "article_create_time VARCHAR(32) NOT NULL," +
                        "title VARCHAR(32) NOT NULL," +
                        "type INTEGER NOT NULL," +
                        "state INTEGER NOT NULL," +
                        "section_index INTEGER NOT NULL" +
                        ");";
                execSql(hisSQL);

                String draftsSQL = "CREATE TABLE IF NOT EXISTS drafts(" +
                        "time VARCHAR(32) PRIMARY KEY NOT NULL," +
                        "title VARCHAR(32)," +
                        "content TEXT," +
                        "cover VARCHAR(32)," +
                        "otherInfo VARCHAR(32)," +
                        "user_id VARCHAR(32) NOT NULL," +
                        "article_id VARCHAR(32) NOT NULL," +
                        "section_index INTEGER NOT NULL" +
                        ");";
                execSql(draftsSQL);

                int currentField = -1;
                // This CREATE TABLE has no his_cover column, so the ALTER also runs on a freshly
                // created file. Example: hasColumn returns false for row 0, the column is added,
                // and migrateColumns becomes 1<<0 = 1.
                for(String[] item : newColumns) {
                    currentField++;
                    ///表是否有这个列，如果没有，就添加之
                    if(!hasColumn(instance, item[0], item[1])) {
                        execSql("Alter table " + item[0] + " add column " + item[1] + " " + item[2] +";");
                        migrateColumns |= 1<<currentField;
                    }
                }

                // Reached only if every statement succeeded. Otherwise endTransaction rolls back
                // the CREATE and ALTER statements together.
                markTransactionSuccessful();
            } finally {
                endTransaction();
            }
            // The back-fill runs after the schema transaction has closed, in its own transaction.
            // It runs before setListener, so its UPDATE is not queued.
            if (migrateColumns > 0) {
                migrateHisCover(-1, migrateColumns);
            }
        } catch (Exception e) {
            Logger.error("TAG", "Init combine database failed!");
        }
        // The tag and listener set here are copied into every statement compiled from now on.
        setTag(this);
        setListener(new ChangeListener() {
            @Override
            public void onChange(CacheDatabase database, List<String> pendingChanges, Object userTag) {
                if(pendingChanges != null && !pendingChanges.isEmpty()) {
                    return;
                }
            }
        });
        initialized = true;
        Logger.error("TAG", "Initialize");
    }

    /**
     * Closes the file and clears the flag, so data calls return early until init runs again.
     */
    public synchronized void release() {
        if (!isInitialized()) {
            return;
        }
        closeDatabase();
        initialized = false;
        Logger.error("TAG", "Release");
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public ChangeListener getListener() {
        return listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Closes any handle that is already open, so only one connection is held.
     */
    public void openDatabase(String fileName) {
        if (isOpen()) {
            closeDatabase();
        }

        database = SQLiteDatabase.openOrCreateDatabase(fileName, null);
    }

    public void closeDatabase() {
        if (!isOpen()) {
            return;
        }
        database.close();
        database = null;
    }

    public boolean isOpen() {
        if (database == null) {
            return false;
        } else {
            return true;
        }
    }

    public BoundStatement compileStatement(String strSQL) {
        // The listener and tag are captured as they are now. Changing them later does not affect
        // statements already compiled.
        SQLiteStatement statement = database.compileStatement(strSQL);

        if (statement == null) {
            return null;
        }

        BoundStatement boundStatement = new BoundStatement();
        boundStatement.setOwner(this);
        boundStatement.setListener(listener);
        boundStatement.setStatement(statement);
        boundStatement.setTag(tag);
        boundStatement.setSql(strSQL);

        return boundStatement;
    }

    private void execSql(String strSQL) {
        database.execSQL(strSQL);
    }

    /**
     * Takes no selection arguments, because callers pass SQL text already rendered by buildSql.
     */
    public Cursor rawQuery(String strSQL) {
        return database.rawQuery(strSQL, null);
    }

    private void beginTransaction() {
        try {
            lock.lock();
            if (transactionDepth.getAndIncrement() == 0) {
                // Only the outermost call opens an Android transaction. Nested calls just raise
                // the depth.
                database.beginTransaction();
                transactionSuccessful = false;
            }
        }
        finally{
            lock.unlock();
        }
    }

    /**
     * Android's endTransaction commits only if setTransactionSuccessful was called in that
     * transaction; otherwise it rolls back. Queued SQL reaches the listener only on commit and is
     * discarded on rollback. Inner calls return early and leave the list untouched.
     */
    private void endTransaction() {
        try {
            lock.lock();
            if (transactionDepth.decrementAndGet() != 0) {
                return;
            }

            if (database != null) {
                database.endTransaction();

                if (transactionSuccessful) {
                    if (listener != null) {
                        if (pendingUpdates != null && !pendingUpdates.isEmpty()) {
                            listener.onChange(this, pendingUpdates, tag);
                        }
                        pendingUpdates.clear();
                    }
                } else {
                    if(pendingUpdates != null) {
                        pendingUpdates.clear();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * setTransactionSuccessful is called at most once per outermost transaction, however many
     * levels mark success.
     */
    private void markTransactionSuccessful() {
        if (!transactionSuccessful) {
            database.setTransactionSuccessful();
            transactionSuccessful = true;
        }
    }

    /**
     * Deletes any row for the same user and article, then inserts the new one, in one transaction,
     * so reading an article again leaves a single row. A null item throws only after init; before
     * init the call silently returns.
     */
    public synchronized void createHistory(HistoryItem history) {
        if(!isInitialized()) {
            return;
        }

        if(history == null) {
            throw new InvalidParameterException("createHistory's parameter history is null!");
        }

        try {
            beginTransaction();

            try {
                String userid = history.getUserid();

                BoundStatement bs = compileStatement("DELETE FROM history WHERE user_id = ? AND article_id = ?;");
                bs.bindString(1, userid);
                bs.bindString(2, history.getArticleid());
                bs.execute(true);

                bs = compileStatement("INSERT INTO history(last_read_time, user_id,article_id,author_id,author_name,author_header,article_create_time,title,type,state,section_index,his_cover) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
                bs.bindString(1, history.getLastreadtime());
                bs.bindString(2, userid);
                bs.bindString(3, history.getArticleid());
                bs.bindString(4, history.getAuthorid());
                bs.bindString(5, history.getAuthorname());
                bs.bindString(6, history.getAuthorheader());
                bs.bindString(7, history.getArticlecreatetime());
                bs.bindString(8, history.getTitle());
                bs.bindLong(9, history.getType());
                bs.bindLong(10, history.getState());
                bs.bindLong(11, history.getSectionIndex());
                bs.bindString(12, history.getHisCover());
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "createHistory cause exception!");
            }
        }
        finally {
            endTransaction();
            Logger.error("TAG", "CreateHistory");
        }
    }

    public synchronized void deleteHistory(String userid, List<String> articleIds) {
        if(!isInitialized()) {
            return;
        }

        if (null == articleIds || articleIds.size() == 0) {
            return;
        }

        try {
            beginTransaction();

            try {
                StringBuilder builder = new StringBuilder();

                // user_id is bound, but the article ids are inlined as quoted literals with their
                // quotes doubled. Example: ["a1","b'2"] gives "IN ('a1','b''2');". The last
                // element closes the list, which is why the empty-list check above returns first.
                builder.append("DELETE FROM history WHERE user_id = ? and article_id IN (");
                for (int i = 0; i < articleIds.size(); i++) {
                    builder.append("'");
                    builder.append(String.valueOf(articleIds.get(i)).replace("'", "''"));
                    builder.append("'");
                    builder.append(i < articleIds.size() - 1 ? "," : ");");
                }

                Logger.error("TAG", "DeleteSQL: " + builder.toString());
                BoundStatement bs = compileStatement(builder.toString());
                bs.bindString(1, userid);
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "deleteContact cause exception!");
            }
        }
        finally {
            endTransaction();
            Logger.error("TAG", "DeleteHistory");
        }
    }

    /**
     * Removes every user's history in one transaction.
     */
    public synchronized void deleteAllHistory() {
        if(!isInitialized()) {
            return;
        }

        try {
            beginTransaction();

            try {
                BoundStatement bs = compileStatement("DELETE FROM history;");
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "deleteAllHistory cause exception!");
            }
        }
        finally {
            endTransaction();
            Logger.error("TAG", "DeleteAllHistory");
        }
    }

    /**
     * Returns the user's rows, newest read first. A null userid throws at equals inside the try
     * block, so the result is an empty list.
     */
    public synchronized List<HistoryItem> getHistory(String userid) {
        List<HistoryItem> lstHistory = new ArrayList<HistoryItem>();

        if (!isInitialized()) {
            return lstHistory;
        }

        Cursor cursor = null;
        try {
            // "-1" uses literal SQL with no binding; any other id is bound and then inlined.
            // Either way the compiled statement is never executed: only its rendered text goes to
            // rawQuery.
            BoundStatement bs = compileStatement(userid.equals("-1") ? "SELECT * FROM history WHERE user_id = '-1' ORDER BY last_read_time DESC;"
                    : "SELECT * FROM history WHERE user_id = ? ORDER BY last_read_time DESC;");
            if (!userid.equals("-1")) {
                bs.bindString(1, userid);
            }

            cursor = rawQuery(bs.buildSql());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        HistoryItem history = new HistoryItem();

                        // Positions follow the table's creation order, with his_cover at 11.
                        history.setLastreadtime(cursor.getString(0));
                        history.setUserid(cursor.getString(1));
                        history.setArticleid(cursor.getString(2));
                        history.setAuthorid(cursor.getString(3));
                        history.setAuthorname(cursor.getString(4));
                        history.setAuthorheader(cursor.getString(5));
                        history.setArticlecreatetime(cursor.getString(6));
                        history.setTitle(cursor.getString(7));
                        history.setType(cursor.getInt(8));
                        history.setState(cursor.getInt(9));
                        history.setSectionIndex(cursor.getInt(10));
                        history.setHisCover(cursor.getString(11));

                        lstHistory.add(history);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error("TAG", "getHistory cause exception!");
            // A failure in the middle of the read discards the rows already read, so callers get
            // an empty list rather than a partial one.
            lstHistory.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lstHistory;
    }

    /**
     * Moves the old id to the new one in history.author_id, history.user_id and drafts.user_id. If
     * either id is "-1", nothing changes.
     */
    public synchronized void replaceUserId(String newId, String oldId) {
        if(!isInitialized()) {
            return;
        }
        try{
            if (newId.equals("-1") || oldId.equals("-1")) {
                return;
            }

            // These updates run outside beginTransaction, so each one commits on its own; a
            // failure after the first leaves the earlier updates in place. Their queued SQL waits
            // for the next outermost endTransaction to deliver or clear it.
            BoundStatement bs = compileStatement("UPDATE history SET author_id = ? WHERE author_id = ? ");
            bs.bindString(1, newId);
            bs.bindString(2, oldId);

            bs.execute(true);

            bs = compileStatement("UPDATE history SET user_id = ? WHERE user_id = ? ");
            bs.bindString(1, newId);
            bs.bindString(2, oldId);

            bs.execute(true);

            bs = compileStatement("UPDATE drafts SET user_id = ? WHERE user_id = ? ");
            bs.bindString(1, newId);
            bs.bindString(2, oldId);

            bs.execute(true);
        } catch (Exception e) {
            Logger.error("TAG", "getHistory cause exception!");
        }
    }

    /**
     * Each matching row overwrites item, so with several rows the loop ends on the last one in
     * descending order, the oldest last_read_time. Returns null when nothing matches or on error.
     */
    public synchronized HistoryItem getHistoryByArticle(String userid, String articleid) {
        if (!isInitialized()) {
            return null;
        }

        HistoryItem item = null;
        Cursor cursor = null;
        try {
            BoundStatement bs = compileStatement("SELECT * FROM history WHERE user_id = ? AND article_id = ? ORDER BY last_read_time DESC;");
            bs.bindString(1, userid);
            bs.bindString(2, articleid);

            cursor = rawQuery(bs.buildSql());

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        item = new HistoryItem();

                        item.setLastreadtime(cursor.getString(0));
                        item.setUserid(cursor.getString(1));
                        item.setArticleid(cursor.getString(2));
                        item.setAuthorid(cursor.getString(3));
                        item.setAuthorname(cursor.getString(4));
                        item.setAuthorheader(cursor.getString(5));
                        item.setArticlecreatetime(cursor.getString(6));
                        item.setTitle(cursor.getString(7));
                        item.setType(cursor.getInt(8));
                        item.setState(cursor.getInt(9));
                        item.setSectionIndex(cursor.getInt(10));
                        item.setHisCover(cursor.getString(11));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error("TAG", "getHistory cause exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Removes the earlier draft for the same article when an article id is given, otherwise the
     * draft with the same time, then inserts. A null title, cover, otherInfo or article id is
     * stored as "".
     */
    public synchronized void createDrafts(DraftBean draft) {
        if(!isInitialized()) {
            return;
        }

        if(draft == null) {
            throw new InvalidParameterException("createDrafts's parameter history is null!");
        }

        try {
            beginTransaction();

            try {
                if (!TextUtils.isEmpty(draft.getArticleId())) {
                    BoundStatement bs = compileStatement("DELETE FROM drafts WHERE user_id = ? AND article_id = ?;");
                    bs.bindString(1, draft.getUserId());
                    bs.bindString(2, draft.getArticleId());
                    bs.execute(true);
                }else{
                    BoundStatement bs = compileStatement("DELETE FROM drafts WHERE user_id = ? AND time = ?;");
                    bs.bindString(1, draft.getUserId());
                    bs.bindString(2, draft.getTime());
                    bs.execute(true);
                }

                BoundStatement bs = compileStatement("INSERT INTO drafts(time,title,content,cover,otherInfo,user_id,article_id,section_index) VALUES(?,?,?,?,?,?,?,?);");
                // time, content and userId are bound as given. Android's bindString rejects null
                // with IllegalArgumentException, which is caught, so the transaction rolls back.
                bs.bindString(1, draft.getTime());
                bs.bindString(2, draft.getTitle() == null ? "" : draft.getTitle());
                bs.bindString(3, draft.getContent());
                bs.bindString(4, draft.getCover() == null ? "" : draft.getCover());
                bs.bindString(5, draft.getOtherInfo() == null ? "" : draft.getOtherInfo());
                bs.bindString(6, draft.getUserId());
                bs.bindString(7, draft.getArticleId() == null ? "" : draft.getArticleId());
                bs.bindLong(8, draft.getSectionIndex());
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "createDrafts cause exception!");
            }
        } finally {
            endTransaction();
            Logger.error("TAG", "createDrafts");
        }
    }

    /**
     * Deletes by time alone, across all users. The times are inlined as quoted literals, as in
     * deleteHistory.
     */
    public synchronized void deleteDrafts(List<String> times) {
        if(!isInitialized()) {
            return;
        }

        if (null == times || times.size() == 0) {
            return;
        }

        try {
            beginTransaction();

            try {
                StringBuilder builder = new StringBuilder();

                builder.append("DELETE FROM drafts WHERE time IN (");
                for (int i = 0; i < times.size(); i++) {
                    builder.append("'");
                    builder.append(String.valueOf(times.get(i)).replace("'", "''"));
                    builder.append("'");
                    builder.append(i < times.size() - 1 ? "," : ");");
                }

                BoundStatement bs = compileStatement(builder.toString());
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "deleteAllDrafts cause exception!");
            }
        } finally {
            endTransaction();
            Logger.error("TAG", "deleteAllDrafts");
        }
    }

    public synchronized void deleteAllDrafts() {
        if(!isInitialized()) {
            return;
        }

        try {
            beginTransaction();

            try {
                BoundStatement bs = compileStatement("DELETE FROM drafts;");
                bs.execute(true);

                markTransactionSuccessful();
            } catch (Exception e) {
                Logger.error("TAG", "deleteDrafts cause exception!");
            }
        } finally {
            endTransaction();
            Logger.error("TAG", "deleteDrafts");
        }
    }

    /**
     * Returns the user's drafts, newest time first. A null userid makes bindString throw inside
     * the try block, so the result is an empty list.
     */
    public synchronized List<DraftBean> getDrafts(String userid) {
        List<DraftBean> lstDrafts = new ArrayList<>();

        if (!isInitialized()) {
            return lstDrafts;
        }

        Cursor cursor = null;
        try {
            BoundStatement bs = compileStatement("SELECT * FROM drafts WHERE user_id = ? ORDER BY time DESC;");
            bs.bindString(1, userid);

            cursor = rawQuery(bs.buildSql());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DraftBean draft = new DraftBean();

                        draft.setTime(cursor.getString(0));
                        draft.setTitle(cursor.getString(1));
                        draft.setContent(cursor.getString(2));
                        draft.setCover(cursor.getString(3));
                        draft.setOtherInfo(cursor.getString(4));
                        draft.setUserId(cursor.getString(5));
                        draft.setArticleId(cursor.getString(6));
                        draft.setSectionIndex(cursor.getInt(7));

                        lstDrafts.add(draft);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error("TAG", "getDrafts cause exception!");
            lstDrafts.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lstDrafts;
    }

    /**
     * As in getHistoryByArticle, the last row read wins, which is the earliest time among the
     * matches. index is bound as a long and inlined without quotes.
     */
    public synchronized DraftBean getDraft(String userid, String arctId, int index) {
        if (!isInitialized()) {
            return null;
        }

        DraftBean draft = null;
        Cursor cursor = null;
        try {
            BoundStatement bs = compileStatement("SELECT * FROM drafts WHERE user_id = ? AND article_id = ? AND section_index = ? ORDER BY time DESC;");
            bs.bindString(1, userid);
            bs.bindString(2, arctId);
            bs.bindLong(3, index);

            cursor = rawQuery(bs.buildSql());

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        draft = new DraftBean();

                        draft.setTime(cursor.getString(0));
                        draft.setTitle(cursor.getString(1));
                        draft.setContent(cursor.getString(2));
                        draft.setCover(cursor.getString(3));
                        draft.setOtherInfo(cursor.getString(4));
                        draft.setUserId(cursor.getString(5));
                        draft.setArticleId(cursor.getString(6));
                        draft.setSectionIndex(cursor.getInt(7));

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error("TAG", "getDrafts cause exception!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return draft;
    }

    /**
     * "limit 0" returns no rows, but the cursor still carries the column names, and getColumnIndex
     * gives -1 for a missing column. Any exception, such as a missing table, yields false. The
     * table name goes into the SQL text as is; init passes names from newColumns.
     */
    public boolean hasColumn(CacheDatabase database, String pTableName, String pColName){
        Cursor cur = null;
        boolean hasColumn = false;
        try{
            cur = database.rawQuery("select * from " + pTableName + " limit 0");
            if (cur != null && cur.getColumnIndex(pColName) != -1){
                hasColumn = true;
            }
        }catch (Exception e) {
        } finally {
            if(cur != null){
                cur.close();
            }
        }

        return hasColumn;
    }

    /**
     * Bit 0x01 corresponds to newColumns row 0. Every existing row gets his_cover '-1', so rows
     * written before the column existed have a value. Errors are swallowed, and endTransaction
     * rolls the update back.
     */
    public void migrateHisCover(long userid, long migrateColumns) {
        long hisCover = 0x01;
        if((hisCover&migrateColumns) != 0) {
            try {
                this.beginTransaction();
                BoundStatement pBoundStatement = this.compileStatement("UPDATE history SET his_cover = '-1';");
                pBoundStatement.execute(true);
                this.markTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                this.endTransaction();
            }
        }
    }

};
