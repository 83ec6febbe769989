/*
 * Shared constants for the configuration client: node and root names, the default instance and
 * version, the type labels, the charset name, auth identifiers, retry and timing values and a
 * buffer size limit.
 */
package com.ixtavan.ether.constant;

public class EtherConstants {
	/**
	 *  控制根节点
	 */
	public static final String CONTROL_ROOT="control";
	public static final String PROFILE_ROOT="profile";
	
	public static final String PARENT_ROOT="parent";
	/**
	 * AppModel uses this as its instance until a non-blank one is set.
	 */
	public static final String PARENT_INSTANCE="default";
	public static final String DEFAULT_VERSION="1.0.0";
	public static final String CURRENT_VERSION_NODE="current_version";
	public static final String TRIGGER_UPDATE_NODE="trigger_update";
	
	public static final String ONLINE_TYPE="online";
	public static final String BASE_TYPE="base";
	
	public static final String ZK_PATH_SEPARATOR="/";
	public static final String CHARSET="UTF-8";
	public static final String RD_AUTH_ID="read:CHANGE_ME";
	public static final String OP_AUTH_ID="write:CHANGE_ME";
	
	public static final int INIT_CONNECT_TIMES= 10;
	
	/**
	 * Milliseconds, kept as a boxed Long.
	 */
	public static final Long SCHEDULE_INTERVAL=600000L; //10 min
	
	public static final String WHITE_LIST_NODE = "white_list";
	
	public static final String KEY_TYPE_NODEPATH = "nodepath";
	
	/**
	 * 最大缓冲区长度， 2 * 1024 * 1024
	 */
	public static final int BUFFER_LENGTH_MAX = 2 * 1024 * 1024;
	
	public static final String APP_SPLITTER = "#";
}
