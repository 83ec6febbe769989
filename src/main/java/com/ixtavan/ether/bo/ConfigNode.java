package com.ixtavan.ether.bo;

/**
 * One config file: its name, its ZooKeeper node and the local file it is written to.
 */
public class ConfigNode {

	private String filename;

	private String zkPath;

	private String filePath;

	/**
	 * Callers pass null for data: the content is read from ZooKeeper when the file is written.
	 */
	public ConfigNode(String filename, String zkPath, String filePath, byte[] data) {
		this.filename = filename;
		this.zkPath = zkPath;
		this.filePath = filePath;
	}

	public String getFilename() {
		return filename;
	}

	public String getZkPath() {
		return zkPath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return "ConfigNode[filename=" + filename + ",zkPath=" + zkPath + ",filePath=" + filePath + "]";
	}
}
