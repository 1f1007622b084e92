/*
 * Mutable holder for one emoji, filled through setters after the no-argument constructor; both
 * fields start null.
 */
package cn.pelbeno.sahuan.model;

/**
 * 一个表情：图片文件名与对应的文字标记（如 [smile]）
 */
public class ChatEmojiInfo {

	private String text = null;
	private String fileName = null;// "" 为空格，"delete.png" 为删除键

	public ChatEmojiInfo() {
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
