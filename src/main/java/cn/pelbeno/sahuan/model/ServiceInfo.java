/*
 * Mutable envelope for one server answer. Its fields are set one by one, and toString turns them
 * back into a JSON object with the keys status, code, message and data; msg is written under
 * message.
 */
package cn.pelbeno.sahuan.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次请求的返回（status, code, message, data），由HttpResponse填写
 */
public class ServiceInfo {

	private String status = null;
	private String code = null;
	private String msg = null;
	private Object dataResponse = null;// JSONObject、JSONArray或外链页面文本

	public ServiceInfo() {
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getDataResponse() {
		return dataResponse;
	}

	public void setDataResponse(Object dataResponse) {
		this.dataResponse = dataResponse;
	}

	/**
	 * The whole result as the server's envelope JSON; the web-view bridge hands this text to
	 * page scripts.
	 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("status", status);
			jo.put("code", code);
			jo.put("message", msg);
			// JSONObject.put with a null value removes the key, so unset fields are absent from
			// the text, e.g. only status "ok" set gives {"status":"ok"}.
			jo.put("data", dataResponse);
		} catch (JSONException e) {
		}
		return jo.toString();
	}
}
