/*
 * Mutable pair of a local path and a multipart field name. The upload builds a File from filePath
 * and uses type as the part name, so both must be set before the upload runs.
 */
package cn.pelbeno.sahuan.model;

/**
 * 一个待上传的本地文件；type 是它在表单里的字段名（avatar、image、liveimg、video）
 */
public class UploadFile {

	private String filePath = null;
	private String type = null;

	public UploadFile() {
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
