/*
 * Converts a JSON object holding a title and an "items" map into that title plus a list of
 * key/value GeneralInfo pairs.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CommonInfo implements Serializable{
	private static final long serialVersionUID = 3070711889973229001L;

	private String title = null;
	
	private List<GeneralInfo> list = null;

	public CommonInfo() {
		super();
	}

	public CommonInfo(JSONObject jo) {
		super();
		if (jo != null) {
			title = jo.optString("title");
			JSONObject items = jo.optJSONObject("items");
			// list stays null without an "items" object and is empty for {}. Entries follow the
			// order of the keys() iterator, and non-string values become strings through
			// optString.
			if(items!= null){
				list = new ArrayList<GeneralInfo>();
				Iterator<?>keys = items.keys();
				while(keys.hasNext()){
					String key = keys.next().toString();
					String value = items.optString(key);
					GeneralInfo info = new GeneralInfo(key, value);
					list.add(info);
				}
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<GeneralInfo> getList() {
		return list;
	}

	public void setList(List<GeneralInfo> list) {
		this.list = list;
	}
}
