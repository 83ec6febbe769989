/*
 * Names one application in a chain by app name, instance and type; instance and type start at the
 * defaults from EtherConstants and are kept when a setter gets null or an empty string.
 */
package com.ixtavan.ether.dto;

import com.ixtavan.ether.constant.EtherConstants;

public class AppModel {
	private String appName;
	private String instance;
	private String type;

	public AppModel() {
		this.instance = EtherConstants.PARENT_INSTANCE;
		this.type = EtherConstants.BASE_TYPE;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setInstance(String instance) {
		if (instance != null && !instance.isEmpty()) {
			this.instance = instance;
		}
	}

	public String getInstance() {
		return instance;
	}

	public void setType(String type) {
		if (type != null && !type.isEmpty()) {
			this.type = type;
		}
	}
	
	public String getType() {
		return type;
	}
}
