/*
 * Defines a change-listener contract: content arrives as a file name, as raw bytes or as folder
 * ids, and getType returns one of the three declared type strings.
 */
package com.ixtavan.ether.api;

public interface ChangedCallBack {
	
	public static final String TYPE_NORMARL="normal";
	public static final String TYPE_BYTES="bytes";
	public static final String TYPE_FOLDER="folder";
	
    public void fileChanged(String calledfilename);
    public void fileChanged(byte[] content);
    public void folderChanged(Object[] ids);
    public String getType();
    
}
