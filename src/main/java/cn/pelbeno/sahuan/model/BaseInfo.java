/*
 * Immutable pair of an id and a display value of any type, both fixed by the constructor.
 */
package cn.pelbeno.sahuan.model;

/**
 * 滚轮选择器的一项：id 与显示内容
 */
public class BaseInfo<T> {

	private String id;
	private T info;

	public BaseInfo(String id, T info) {
		this.id = id;
		this.info = info;
	}

	public String getId() {
		return id;
	}

	public T getInfo() {
		return info;
	}
}
