package org.alnotro.mytodo.database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackgroundJob implements Runnable {

	DbAdapter db;
	Map<String, String> todo;
	String method;

	/**
	 * constructor
	 * @param db
	 */
	public BackgroundJob(DbAdapter db){
		this.db = db;
	}
	
	/**
	 * set todo map
	 * @param todo
	 */
	public void setTodo(Map<String, String> todo){
		this.todo = copyMap(todo);
	}
	
	/**
	 * set method
	 * @param method
	 */
	public void setMethod(String method){
		this.method = method;
	}
	
	@Override
	public void run(){
		try{
			if("todo_update".equals(method)){
				db.updateTodo(todo);
			}else if("todo_delete".equals(method)){
				String id = todo.get("id");
				db.removeTodo(id);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shallow copy of every entry into a new HashMap.
	 */
	Map<String,String> copyMap(Map<String,String> m){
		Map<String,String> result = new HashMap<String,String>();
		
		Iterator<String> it = m.keySet().iterator();
		while (it.hasNext()) {
		    String key = it.next();
			String value = m.get(key);
			result.put(key, value);
		}
		return result;
	}
}
