package org.alnotro.mytodo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alnotro.tools.Util;

/**
 * Database access helper for todo items and their categories.
 */
public class DbAdapter {

    private static final String DATABASE_CREATE_TODO = new StringBuffer()
    .append(" create table todo ( ")
    .append("    usr varchar(50) not null, ")
    .append("    id integer not null, ")
    .append("    seq integer not null, ")
    .append("    content text, ")
    .append("    start_date varchar(14), ")
    .append("    done_date varchar(14), ")
    .append("    remove_date varchar(14), ")
    .append("    expire_date varchar(8), ")
    .append("    category_code varchar(2), ")
    .append("    status varchar(1), ")
    .append("    mark varchar(1), ")
    .append("    edit_url varchar(200), ")
    .append("    alarm_time varchar(12), ")
    .append("    old_category_name varchar(30), ")
    .append("    memo text, ")
    .append("    unique (id), ")
    .append("    unique (seq) ")
    .append(" ) ")
    .toString();

    /**
     * category_code is both the category's key and its display position, since category lists are
     * sorted by it and moving a category swaps codes.
     */
    private static final String DATABASE_CREATE_CATEGORY = new StringBuffer()
    .append(" create table todo_category ( ")
    .append("    usr varchar(50) not null, ")
    .append("    category_code integer not null, ")
    .append("    category_name varchar(30), ")
    .append("    status varchar(1), ")
    .append("    unique (category_code) ")
    .append(" ) ")
    .toString();

    public static final String[] DATABASE_COLS_TODO = new String[] { 
    	"usr", "id", "seq", "content", "start_date", "done_date",
    	"remove_date", "expire_date", "category_code", "status", "mark", "edit_url",
    	"alarm_time", "old_category_name", "memo" };
    
    public static final String[] DATABASE_COLS_CATEGORY = new String[] { 
    	"usr", "category_code", "category_name", "status" };

    private static final String DATABASE_NAME = "mytodo_data";
    private static final String DATABASE_TABLE_TODO = "todo";
    private static final String DATABASE_TABLE_CATEGORY = "todo_category";
    /**
     * Raising this number makes onUpgrade run on devices holding an older database.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Both handles are null until open is called.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_TODO);
            db.execSQL(DATABASE_CREATE_CATEGORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops both tables and recreates them, so every stored row is lost on a
            // version change.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS todo");
            db.execSQL("DROP TABLE IF EXISTS todo_category");
            onCreate(db);
        }
    }

    private final Context mCtx;

    private static final String TAG = "DbAdapter";

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new instance
     * of the database. If it cannot be created, throw an exception to signal
     * the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        // getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
        // older, before returning.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }
    
    // ################## Category ####################
	public long _createCategory(Map category)
	{
		ContentValues cv = new ContentValues();		
		for (Iterator ki = category.keySet().iterator(); ki.hasNext();) {
			String key = (String) ki.next();
			String value = (String) category.get(key);
			cv.put(key, value);
		}
	    return mDb.insert(DATABASE_TABLE_CATEGORY, null, cv);
	}
	public Cursor _getCategories()
	{
	    // Sorted by category_code, which is the display order that updateCategory relies on to
	    // find first, last and neighbouring categories.
	    Cursor mCursor = mDb.query(true, DATABASE_TABLE_CATEGORY, DATABASE_COLS_CATEGORY,
	            null, null, null, null, "category_code", null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	public Cursor _getCategory(String categoryCode)
	{
	    Cursor mCursor = mDb.query(true, DATABASE_TABLE_CATEGORY, DATABASE_COLS_CATEGORY,
	            "category_code=?", new String[] {categoryCode}, null, null, "category_code", null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	/**
	 * The row to change is matched by the category_code entry of the same map, so the code itself
	 * is not changed by this call.
	 */
	public boolean _updateCategory(Map category)
	{
		ContentValues cv = new ContentValues();		
		for (Iterator ki = category.keySet().iterator(); ki.hasNext();) {
			String key = (String) ki.next();
			String value = (String) category.get(key);
			cv.put(key, value);
		}
	    return mDb.update(DATABASE_TABLE_CATEGORY, cv, "category_code=?", 
	    		new String[] {(String)category.get("category_code")}) > 0;		
	}
	/**
	 * Over an empty table max returns one row holding null, which addCategory treats as no
	 * categories yet.
	 */
	public Cursor _getNextCategoryCode()
	{
	    Cursor mCursor = mDb.rawQuery("select max(category_code) from todo_category", null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	public boolean _deleteCategory(String categoryCode)
	{
	    return mDb.delete(DATABASE_TABLE_CATEGORY, "category_code=?", new String[] {categoryCode}) > 0;
	}
	public boolean _deleteTodoByCategory(String categoryCode, String categoryName)
	{
	    return mDb.delete(DATABASE_TABLE_TODO, "category_code=?", new String[] {categoryCode}) > 0;
	}
	public void _moveCategory(int before, int after)
	{
		mDb.beginTransaction();
		try
		{
			ContentValues cv = new ContentValues();
	    	cv.put("category_code", "99");
	    	mDb.update(DATABASE_TABLE_CATEGORY, cv, "category_code=?", 
		    		new String[] {""+before});	
	    	mDb.update(DATABASE_TABLE_TODO, cv, "category_code=?", 
		    		new String[] {""+before});
			
			cv = new ContentValues();
	    	cv.put("category_code", ""+before);
	    	mDb.update(DATABASE_TABLE_CATEGORY, cv, "category_code=?", 
		    		new String[] {""+after});
	    	mDb.update(DATABASE_TABLE_TODO, cv, "category_code=?", 
		    		new String[] {""+after});
			
			cv = new ContentValues();
	    	cv.put("category_code", ""+after);
	    	mDb.update(DATABASE_TABLE_CATEGORY, cv, "category_code=?", 
		    		new String[] {"99"});
	    	mDb.update(DATABASE_TABLE_TODO, cv, "category_code=?", 
		    		new String[] {"99"});	    	
			
	    	mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}
	
	
	// ################## Todo ########################
	
	public boolean _updateTodo(Map todo)
	{
		ContentValues cv = new ContentValues();		
		for (Iterator ki = todo.keySet().iterator(); ki.hasNext();) {
			String key = (String) ki.next();
			String value = (String) todo.get(key);
			cv.put(key, value);
		}
	    return mDb.update(DATABASE_TABLE_TODO, cv, "id=?", 
	    		new String[] {(String)todo.get("id")}) > 0;
	}
	
	/**
	 * Only status T (open) and D (done) items are listed, in seq order; that order is what the fr
	 * and to positions of addTodo and updateTodo index into.
	 */
	public Cursor _getTodoList(String categoryCode) {    	
        Cursor mCursor = mDb.query(true, DATABASE_TABLE_TODO, DATABASE_COLS_TODO,
                "category_code = ? and status in ('T', 'D')", new String[] {categoryCode}, null, null, "seq", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;		
	}
	
	public Cursor _getTodo(String id)
	{
        Cursor mCursor = mDb.query(true, DATABASE_TABLE_TODO, DATABASE_COLS_TODO,
                "id = ?", new String[] {id}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
	}
	
	public long _createTodo(Map todo)
	{
		ContentValues cv = new ContentValues();		
		for (Iterator ki = todo.keySet().iterator(); ki.hasNext();) {
			String key = (String) ki.next();
			String value = (String) todo.get(key);
			cv.put(key, value);
		}
	    return mDb.insert(DATABASE_TABLE_TODO, null, cv);
	}
	
	/**
	 * Returns one row holding the next free id and the next free seq; both are null when the table
	 * is empty.
	 */
	public Cursor _getNextTodoId()
	{
	    Cursor mCursor =
	        mDb.rawQuery("select max(id)+1, max(seq)+1 from todo", null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}

	/**
	 * Moves the item with id frid from seq frseq to seq toseq, shifting the items between them by
	 * one. fr and to are only compared to choose the direction; toid is not used. Seq 0 parks the
	 * moved row so the unique seq constraint is not hit. The shifts match on seq alone, so rows of
	 * any category within the range move too.
	 */
	public void _moveTodo(int fr, int to, int frseq, int frid, int toseq, int toid)
	{
		mDb.beginTransaction();
		try
		{
	    	mDb.execSQL("update todo set seq='0' where id='"+frid+"'");
	    	if (fr < to)
	    	{
	    		// Ascending order frees each target seq before it is reused. Example: frseq=3,
	    		// toseq=8 gives 3→0, then 4→3 up to 8→7, then the parked row →8.
	    		for(int seq = frseq + 1; seq < toseq+1; seq++)
	    			mDb.execSQL("update todo set seq='"+(seq-1)+"' where seq='"+seq+"'");	    				
	    	}
	    	else if (fr > to)
	    	{
	    		// Descending order is needed for the same reason. Example: frseq=9, toseq=3 gives
	    		// 9→0, then 8→9 down to 3→4, then the parked row →3.
	    		for(int seq = frseq - 1; seq > toseq-1; seq--)
	    			mDb.execSQL("update todo set seq='"+(seq+1)+"' where seq='"+seq+"'");	    				
	    	}
	    	mDb.execSQL("update todo set seq='"+toseq+"' where id='"+frid+"'");	    				
			
	    	mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}
	
    // ########## Manager ##################

	public List<Map> getCategoryList()
	{
		List<Map> result = new ArrayList();
		
		Cursor c = _getCategories();
		// _getCategories already moved to the first row; this second moveToFirst also gives false
		// for an empty result, leaving the list empty.
		if (c.moveToFirst())
		{
			do {
				Map m = new HashMap();
				for (int i = 0; i < DATABASE_COLS_CATEGORY.length; i++)
				{
					String colName = DATABASE_COLS_CATEGORY[i];
					String colValue = c.getString(c.getColumnIndex(colName));
					m.put(colName, colValue);
				}
				result.add(m);
			} while (c.moveToNext());				
		}
		c.close();
		return result;
	}
	public String getUser()
	{
		// Fixed owner value written into the usr column of every row this class inserts.
		return "android";
	}
	/**
	 * The new code is one past the current maximum. Example: max 3 gives "4", and an empty table
	 * gives "1". New categories therefore sort last.
	 */
	public long addCategory(String categoryName) {		
		Cursor c = _getNextCategoryCode();
		String nextCategoryCode = "1";
		if (c.moveToFirst())
		{
			String maxCategoryCode = c.getString(0);
			if (maxCategoryCode != null && !"".equals(maxCategoryCode))
				nextCategoryCode = ""+(Integer.parseInt(maxCategoryCode) + 1);					
		}
		c.close();
		
		Map category = new HashMap();
		category.put("category_code", nextCategoryCode);
		category.put("category_name", categoryName);
		category.put("status", "N");
		category.put("usr", getUser());
		
		return _createCategory(category);		
	}
	public Map getCategory(String categoryCode) {
		Cursor c = _getCategory(categoryCode);
		Map category = new HashMap();
		if (c.moveToFirst())
		{
			for (int i = 0; i < DATABASE_COLS_CATEGORY.length; i++)
			{
				String colName = DATABASE_COLS_CATEGORY[i];
				String colValue = c.getString(c.getColumnIndex(colName));
				category.put(colName, colValue);
			}
		}
		c.close();
		return category;
	}
	public void removeCategory(String categoryCode) {
		// The name is read before the delete, while the category row still exists.
		String categoryName = (String)getCategory(categoryCode).get("category_name");
		_deleteCategory(categoryCode);
		_deleteTodoByCategory(categoryCode, categoryName);
	}
	/**
	 * A non-empty categoryDirect reorders the category instead of renaming it. 1 swaps it with the
	 * next category in code order and -1 with the previous one. Moving the last category forward
	 * or the first one back does nothing.
	 */
	public void updateCategory(String categoryCode, String categoryName, String categoryDirect)
	{
		if (categoryDirect != null && !"".equals(categoryDirect))
		{
			int firstCategoryCode = 1;
			int lastCategoryCode = 1;
			
			List<Map> categoryList = getCategoryList();
		    if (categoryList != null && categoryList.size() > 0)
		    {
		    	Map firstCategory = categoryList.get(0);
		    	Map lastCategory = categoryList.get(categoryList.size() - 1);		    	
		    	firstCategoryCode = Integer.parseInt((String)firstCategory.get("category_code"));
		    	lastCategoryCode  = Integer.parseInt((String)lastCategory.get("category_code"));
		    }
			
			int before = Integer.parseInt(categoryCode);
			int direct = Integer.parseInt(categoryDirect);
		    // Both bound checks must pass before the neighbour lookup, since it reads the element
		    // at i+1 or i-1 of the list.
		    if ((!(before == lastCategoryCode && direct == 1) && !(before == firstCategoryCode && direct == -1)))
		    {
		    	Map afterCategory = null;
		    	int after = -1;
		    	
		    	if (direct == 1)
		    	{
		    		for(int i = 0; i < categoryList.size(); i++)
		    		{
		    			Map curCategory = categoryList.get(i);
		    			String curCategoryCode = (String)curCategory.get("category_code");
				    	if (before == Integer.parseInt(curCategoryCode))
				    	{
				    		// Example: codes 1, 2, 4 and categoryCode 2 with direct 1 gives
				    		// after=4, so the two categories swap codes 2 and 4.
				    		afterCategory = categoryList.get(i+1);
				    		break;
				    	}		    	
		    		}
		    	}
		    	else
		    	{
		    		for(int i = 0; i < categoryList.size(); i++)
		    		{
		    			Map curCategory = categoryList.get(i);
		    			String curCategoryCode = (String)curCategory.get("category_code");
				    	if (before == Integer.parseInt(curCategoryCode))
				    	{
				    		afterCategory = categoryList.get(i-1);
				    		break;
				    	}		    	
		    		}
		    	}
		    	if (afterCategory != null)
		    	{
			    	after = Integer.parseInt((String)afterCategory.get("category_code"));		
			    	_moveCategory(before, after);		    		
		    	}
		    }
		}
		else
		{
			// The rename path reads the whole row, so _updateCategory rewrites every column with
			// its current value except the name.
			Map category = getCategory(categoryCode);
			category.put("category_name", categoryName);
			_updateCategory(category);
		}
	}	
	public List getTodoList(String categoryCode)
	{
		List result = new ArrayList();
		Cursor c = _getTodoList(categoryCode);
		if (c.moveToFirst())
		{
			do {
				Map m = new HashMap();
				for (int i = 0; i < DATABASE_COLS_TODO.length; i++)
				{
					String colName = DATABASE_COLS_TODO[i];
					String colValue = c.getString(c.getColumnIndex(colName));
					m.put(colName, colValue);
				}
				result.add(m);
			} while (c.moveToNext());				
		}
		c.close();
		return result;
	}
	/**
	 * Takes the larger of the next id and the next seq, so one number is free in both columns.
	 * Example: max id 7 and max seq 9 gives 10. On an empty table parseInt of null throws, the
	 * exception is swallowed, and the result is 1.
	 */
	public int getNextTodoId()
	{
		try
		{
			Cursor c = _getNextTodoId();
			if (c.moveToFirst())
			{
				String maxId = c.getString(0);
				String maxSeq = c.getString(1);
				c.close();
				
				int max_id = Integer.parseInt(maxId);
				int max_seq = Integer.parseInt(maxSeq);
				
				return Math.max(max_id, max_seq);
			}
			c.close();
		}
		catch(Exception e) {}
		
		return 1;
	}
	/**
	 * The new item gets id and seq equal to the next free number, so it sorts last in its
	 * category. It is then moved from the last list position to position 0, which makes the newest
	 * item show first.
	 */
	public void addTodo(String categoryCode, String content, String alarmTime, String mark) throws Exception
	{
		Map todo = new HashMap();
		
		int nextTodoId = getNextTodoId();

		todo.put("usr", getUser());
		todo.put("id", ""+nextTodoId);
		todo.put("seq", ""+nextTodoId);
		todo.put("content", content);
		todo.put("status", "T");
		todo.put("mark", mark);
		todo.put("category_code", categoryCode);		
		// Dates use the fourteen-character format that fits the varchar(14) date columns.
		todo.put("start_date", Util.getUTCDate("yyyyMMddHHmmss"));
		todo.put("expire_date", "");
		todo.put("alarm_time", alarmTime);		
		_createTodo(todo);
		
		List todoList = getTodoList(categoryCode);
		// The list contains the row just inserted because its status is T, so it has at least one
		// element here.
		int fr = todoList.size()-1;
		int to = 0;
		Map frTodo = (Map)todoList.get(fr);
		Map toTodo = (Map)todoList.get(to);
		
		int frseq = Integer.parseInt((String)frTodo.get("seq"));
		int frid = Integer.parseInt((String)frTodo.get("id"));
		int toseq = Integer.parseInt((String)toTodo.get("seq"));
		int toid = Integer.parseInt((String)toTodo.get("id"));
		_moveTodo(fr, to, frseq, frid, toseq, toid);		
	}
	/**
	 * Returns an empty map when no row has this id; callers that read fields from it then get
	 * null.
	 */
	public Map getTodo(String id)
	{
		Cursor c = _getTodo(id);
		Map todo = new HashMap();
		if (c.moveToFirst())
		{
			for (int i = 0; i < DATABASE_COLS_TODO.length; i++)
			{
				String colName = DATABASE_COLS_TODO[i];
				String colValue = c.getString(c.getColumnIndex(colName));
				todo.put(colName, colValue);
			}
		}
		c.close();
		return todo;
	}
	/**
	 * param carries the edited fields plus optional fr, to and category entries naming list
	 * positions for a reorder.
	 */
	public void updateTodo(Map param)
	{
		String id = (String)param.get("id");
		String content = Util.nvl((String)param.get("content"));
		String expireDate = Util.nvl((String)param.get("expire_date"));
		String alarmTime = Util.nvl((String)param.get("alarm_time"));
		String doneDate = Util.nvl((String)param.get("done_date"));
		String mark = Util.nvl((String)param.get("mark"));		
		String _fr = Util.nvl((String)param.get("fr"));
		String _to = Util.nvl((String)param.get("to"));
		String category = Util.nvl((String)param.get("category"));
		
		Map todo = getTodo(id);
		todo.put("content", content);
		todo.put("expire_date", expireDate);
		todo.put("alarm_time", alarmTime);
		todo.put("mark", mark);
		// A done date marks the item done (D); an empty one reopens it (T).
		if (!"".equals(doneDate))
		{
			todo.put("done_date", doneDate);
			todo.put("status", "D");
		}
		else
		{
			todo.put("done_date", "");
			todo.put("status", "T");
		}
		
		// When all three reorder entries are present, only the order changes. The field values set
		// above are written only by the _updateTodo call in the other branch.
		if (!"".equals(_fr) && !"".equals(_to) && !"".equals(category))
		{
			int fr = Integer.parseInt(_fr);
			int to = Integer.parseInt(_to);
			
			List todoList = getTodoList(category);
			// fr and to are positions in the category's T/D list as ordered by seq, not ids or seq
			// values.
			Map frTodo = (Map)todoList.get(fr);
			Map toTodo = (Map)todoList.get(to);
			
			int frseq = Integer.parseInt((String)frTodo.get("seq"));
			int frid = Integer.parseInt((String)frTodo.get("id"));
			int toseq = Integer.parseInt((String)toTodo.get("seq"));
			int toid = Integer.parseInt((String)toTodo.get("id"));
			_moveTodo(fr, to, frseq, frid, toseq, toid);
		}
		else
		{
			_updateTodo(todo);				
		}
	}
	public void removeTodo(String id)
	{		
		mDb.delete(DATABASE_TABLE_TODO, "id=?", new String[] {id});
	}
	
	/**
	 * Unlike the per-category overload, this returns rows of every category and status, ordered by
	 * seq.
	 */
	public List getTodoList()
	{
	    Cursor mCursor = mDb.query(true, DATABASE_TABLE_TODO, DATABASE_COLS_TODO,
	            null, null, null, null, "seq", null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    
		List result = new ArrayList();
		
		if (mCursor.moveToFirst())
		{
			do {
				Map m = new HashMap();
				for (int i = 0; i < DATABASE_COLS_TODO.length; i++)
				{
					String colName = DATABASE_COLS_TODO[i];
					String colValue = mCursor.getString(mCursor.getColumnIndex(colName));
					m.put(colName, colValue);
				}
				result.add(m);
			} while (mCursor.moveToNext());				
		}
		mCursor.close();
		
		return result;
	}
	
	
	public void clearCategory()
	{
	    mDb.delete(DATABASE_TABLE_CATEGORY, null, null);
	}
	public void clearTodo()
	{
	    mDb.delete(DATABASE_TABLE_TODO, null, null);
	}
	
	/**
	 * Sets usr on each caller-supplied map before inserting it, so the caller's maps are changed.
	 * Each map must follow the key and value rules of _createCategory.
	 */
	public void insertCategory(List categories)
	{
		for(int i = 0; i < categories.size(); i++)
		{
			Map category = (Map)categories.get(i);
			category.put("usr", getUser());
			_createCategory(category);
		}
	}
	/**
	 * Inserts rows in list order; each map supplies its own id and seq, and a row that breaks a
	 * unique constraint makes insert return -1, which is only logged.
	 */
	public void insertTodo(List todolist)
	{
		for(int i = 0; i < todolist.size(); i++)
		{
			Map todo = (Map)todolist.get(i);
			todo.put("usr", getUser());
			long result = _createTodo(todo);
			Log.d("mytag", "result:["+result+"]");
		}
	}
}
