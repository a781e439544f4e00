/*
 * The root serializable configuration: server settings plus four string-keyed maps for allowed
 * hosts, denied hosts, users and groups. Cm either serializes the whole object as one XML file or
 * writes each map entry to its own file, with the key as the file name. Every map starts empty,
 * and the setters replace the map objects outright.
 */
package com.tortevan.rci.server.config;

import com.tortevan.rci.util.Serializer;

import java.util.HashMap;

public class Config extends Serializer {

	protected ServerConfig serverConfig = new ServerConfig();

	protected HashMap<String, IpAddressConfig> ipAddressAllowFilter = new HashMap<String, IpAddressConfig>();

	protected HashMap<String, IpAddressConfig> ipAddressDenyFilter = new HashMap<String, IpAddressConfig>();

	/**
	 * Keyed by user name, which is the file name without extension when loaded from the directory
	 * tree.
	 */
	protected HashMap<String, UserConfig> userNameFilter = new HashMap<String, UserConfig>();

	/**
	 * Keyed by group path relative to the user directory, such as "admin/sub", or "" for a .xml
	 * file at the user directory root.
	 */
	protected HashMap<String, GroupConfig> groupFilter = new HashMap<String, GroupConfig>();

	public Config() {
	};

	/**
	 * With isInit true the setupExample hook runs; it does nothing here, so both constructors give
	 * the same empty defaults unless a subclass overrides it.
	 */
	public Config(boolean isInit) {
		if (isInit) {
			setupExample();
		}
	}

	protected void setupExample() {
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	public void setServerConfig(ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	public HashMap<String, UserConfig> getUserNameFilter() {
		return userNameFilter;
	}

	public void setUserNameFilter(HashMap<String, UserConfig> userNameFilter) {
		this.userNameFilter = userNameFilter;
	}

	public HashMap<String, IpAddressConfig> getIpAddressAllowFilter() {
		return ipAddressAllowFilter;
	}

	public void setIpAddressAllowFilter(
			HashMap<String, IpAddressConfig> ipAddressAllowFilter) {
		this.ipAddressAllowFilter = ipAddressAllowFilter;
	}

	public HashMap<String, IpAddressConfig> getIpAddressDenyFilter() {
		return ipAddressDenyFilter;
	}

	public void setIpAddressDenyFilter(
			HashMap<String, IpAddressConfig> ipAddressDenyFilter) {
		this.ipAddressDenyFilter = ipAddressDenyFilter;
	}

	public HashMap<String, GroupConfig> getGroupFilter() {
		return groupFilter;
	}

	public void setGroupFilter(HashMap<String, GroupConfig> groupFilter) {
		this.groupFilter = groupFilter;
	}

}
