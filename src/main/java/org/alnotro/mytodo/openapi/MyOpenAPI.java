package org.alnotro.mytodo.openapi;

import java.util.List;
import java.util.Map;

import org.alnotro.tools.openapi.OpenAPI;

/**
 * @패키지 : org.alnotro.mytodo.openapi
 * @클래스 : MyOpenAPI.java
 */
public class MyOpenAPI extends OpenAPI {
	
	/**
	 * Default base URL for the no-argument constructor; endpoint paths such as /sync/put are
	 * appended to it with no separator.
	 */
	public static String DOMAIN = "http://api.tasks.example";
	public MyOpenAPI(){
		this(DOMAIN);
	}
	
	public MyOpenAPI(String domain) {
		super(domain);
	}

	public void putSync(Map param) throws Exception {
    	this.execute(param, "/sync/put");
    }
    
    public List<Map> getTodoSync(Map param) throws Exception {
    	return this.getListMap(param, "/sync/get/todo", "todo", "id");
    }
    
    public List<Map> getCategorySync(Map param) throws Exception {
    	return this.getListMap(param, "/sync/get/category", "category", "category_code");
    }
}
