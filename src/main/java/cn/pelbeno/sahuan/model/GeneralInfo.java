/*
 * Serializable set of three strings filled by the two-argument constructor or by setters; img
 * changes only through setImg and otherwise stays null. With no equals, two instances with the
 * same id are still different objects.
 */
package cn.pelbeno.sahuan.model;

import java.io.Serializable;

/**
 * 通用的 id / 内容 / 图片 三元组（标签、图标、人员、筛选条件等）
 */
public class GeneralInfo implements Serializable {

	private static final long serialVersionUID = -2519356082741368216L;
	private String id = null;
	private String content = null;
	private String img = null;

	public GeneralInfo() {
	}

	public GeneralInfo(String id, String content) {
		this.id = id;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
