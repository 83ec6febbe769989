/*
 * Holds a named group of ConfigNode objects keyed by each node's filename; setNode replaces any
 * node with the same filename, and getNodes returns the live map itself.
 */
package com.ixtavan.ether.bo;

import java.util.HashMap;
import java.util.Map;

public class ConfigApp {

	public ConfigApp(String name) {
		this.name=name;
	}
	private String name;

	private Map<String,ConfigNode> nodes=new HashMap<String,ConfigNode>();
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	public void setNode(ConfigNode node){
		nodes.put(node.getFilename(), node);
	}
	public ConfigNode getNode(String filename){
		return nodes.get(filename);
	}
	public Map<String, ConfigNode> getNodes() {
		return nodes;
	}

	
	
}
