/*
 * Calls an XML web service and turns its replies into maps. runAPI posts form-encoded parameters
 * to the domain plus a path and parses the reply into a DOM document. checkException reads that
 * document for an error or success marker. execute and getListMap both build on these two, and
 * getMap builds on getListMap.
 */
package org.alnotro.tools.openapi;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * @업무명 : API 호출 Util 
 * @클래스 : OpenAPI.java
 */
public class OpenAPI {

	private String domain;
	public OpenAPI(String domain){
		this.domain=domain;
	}
	
	/**
	 * If an error element exists anywhere, the text of the first message element is thrown;
	 * otherwise that text is returned only when a success element exists, else the empty string.
	 */
	public String checkException(Document doc) throws OpenAPIException{
		Element root = doc.getDocumentElement();		
		
		NodeList errorNodeList= root.getElementsByTagName("error");
		if(errorNodeList .getLength()>0){
			String errMsg = root.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();			
			throw new OpenAPIException("", errMsg);
		}
		
		String result="";
		NodeList successNodeList= root.getElementsByTagName("success");
		if(successNodeList .getLength()>0){
			result = root.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
		}
		
		return result;
	}
	
	public Document runAPI(String uri,String method,Map param)throws Exception{
		URL url = new URL(this.domain + uri);
		
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		// The request always goes out as POST; the caller's method string is only sent as the
		// _rest_type form field.
		uc.setRequestMethod("POST");
		uc.setDoOutput(true);
		
		String parameter = URLEncoder.encode("_rest_type", "UTF-8") + "=" + URLEncoder.encode(method, "UTF-8");
		
		// Every key and value in param is cast to String, so a non-String entry ends the call with
		// a ClassCastException before anything is sent.
		Iterator iter = param.keySet().iterator();
		while (iter.hasNext()) {
			String key=(String)iter.next();
			String value=(String)param.get(key);
			parameter += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		}
		
		OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream());
        wr.write(parameter);
        wr.flush();
        wr.close();
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 외부 엔티티 및 외부 DTD 로딩 차단
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        
        InputStream in = uc.getInputStream();
        Document doc;
        try {
            doc = db.parse(in);
        } finally {
            in.close();
        }
        
		return doc;
	}

	/**
	 * Returns true or throws; the catch only rethrows, so an OpenAPIException reaches the caller
	 * unchanged.
	 */
	public boolean execute(Map param,String apiName)throws Exception{
		Document doc = runAPI(apiName,"POST",param);
		try {
			this.checkException(doc);
			return true;
		} catch (OpenAPIException e) {
			throw e;
		}
	}
	
	public List<Map> getListMap(Map param,String apiName,String rootTagName,String keyTagName)throws Exception{
		Document doc = runAPI(apiName,"GET",param);
		
		this.checkException(doc);
		List<Map> result = new ArrayList<Map>();
		
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName(rootTagName);		
		
		// Each element named rootTagName is scanned over its direct children only, and the results
		// of all such elements go into one list.
		for(int i=0;i<list.getLength();i++){
			Node categoryNode = list.item(i);
			NodeList nodeList = categoryNode.getChildNodes();		
			
			Map m = null;
			for(int j=0;j<nodeList.getLength();j++){
				Node n = nodeList.item(j);
				String nodeName=n.getNodeName();
				
				if(keyTagName.equals(nodeName)){
					m = new HashMap();
					Text t = (Text)n.getFirstChild();
					m.put(nodeName, t.getData());
					
					result.add(m);
				} else {
					// Children that come before any key are dropped, and whitespace text nodes
					// between elements are skipped.
					if(m==null) continue;
					if("#text".equals(nodeName)) continue;
					
					Text t = (Text)n.getFirstChild();

					// An empty element such as <title/> has no child text and is stored as the
					// empty string.
					if(t==null) m.put(nodeName, "");
					else m.put(nodeName, t.getData());
				}
			}
		}	
		return result;
	}
	
	public Map getMap(Map param,String apiName,String rootTagName,String keyTagName)throws Exception{
		List<Map> result = getListMap(param,apiName,rootTagName,keyTagName);		
		// If no record matched, an empty map is returned instead of null.
		if(result.size()==0) return new HashMap();
		return result.get(0);
	}
}
