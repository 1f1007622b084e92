/*
 * Every field starts null or 0 and changes only through setters, so a screen must check for null
 * before it reads info or infoList.
 */
package cn.pelbeno.sahuan.model;

import java.util.List;

/**
 * 控制器返回给界面的结果：单个对象或分页列表，以及服务器消息
 */
public class ResultInfo<T> {

	private T info = null;
	private List<T> infoList = null;
	private String message = null;
	private String status = null;
	/**
	 * Both page counts stay 0 when no paging data was set, so a caller can't tell that case apart
	 * from an empty result.
	 */
	private int totalPage = 0;
	private int totalCount = 0;

	public ResultInfo() {
	}

	public T getInfo() {
		return info;
	}

	public void setInfo(T info) {
		this.info = info;
	}

	public List<T> getInfoList() {
		return infoList;
	}

	public void setInfoList(List<T> infoList) {
		this.infoList = infoList;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
