/*
 * Per-user settings, and through GroupConfig per-group settings: a password with its hash
 * algorithm and round counts, an optional public key, and string-keyed filter maps. When Cm loads
 * the directory layout it sets group from the file's location, and name as well while isSetUser is
 * true. The values stored inside the file are therefore overridden on load.
 */
package com.tortevan.rci.server.config;

import com.tortevan.rci.util.Serializer;

import java.util.HashMap;

public class UserConfig extends Serializer{

	protected String name;
	
	protected String password;
	
	/**
	 * "" stands for the user directory root; a non-empty value is a slash path below it, and
	 * saving writes the file into that directory.
	 */
	protected String group = "";
	
	protected String hashAlgorithmName = "SHA-256";
	
	protected int passwordRegistHashRoundCount = 1;
	
	protected int passwordAuthHashRoundCount = 2;
	
	protected String publicKey;
	
	/**
	 * The filter maps start empty rather than null, so callers can add entries right after
	 * construction.
	 */
	protected HashMap<String, String> packageDenyFilter = new HashMap<String, String>();
	
	protected HashMap<String, String> packageAllowFilter = new HashMap<String, String>();
	
	/**
	 * A two-level map from an outer string key to an inner string-to-string map.
	 */
	protected HashMap<String, HashMap<String, String>> classNameFilter = new HashMap<String, HashMap<String, String>>();
	
	protected HashMap<String, String> childFilter = new HashMap<String, String>();
	
	public HashMap<String, String> getPackageDenyFilter() {
		return packageDenyFilter;
	}

	public void setPackageDenyFilter(HashMap<String, String> packageDenyFilter) {
		this.packageDenyFilter = packageDenyFilter;
	}

	public HashMap<String, String> getPackageAllowFilter() {
		return packageAllowFilter;
	}

	public void setPackageAllowFilter(HashMap<String, String> packageAllowFilter) {
		this.packageAllowFilter = packageAllowFilter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public HashMap<String, String> getChildFilter() {
		return childFilter;
	}

	public void setChildFilter(HashMap<String, String> childFilter) {
		this.childFilter = childFilter;
	}
	
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHashAlgorithmName() {
		return hashAlgorithmName;
	}

	public void setHashAlgorithmName(String hashAlgorithmName) {
		this.hashAlgorithmName = hashAlgorithmName;
	}

	public int getPasswordRegistHashRoundCount() {
		return passwordRegistHashRoundCount;
	}

	public void setPasswordRegistHashRoundCount(int passwordRegistHashRoundCount) {
		this.passwordRegistHashRoundCount = passwordRegistHashRoundCount;
	}

	public int getPasswordAuthHashRoundCount() {
		return passwordAuthHashRoundCount;
	}

	public void setPasswordAuthHashRoundCount(int passwordAuthHashRoundCount) {
		this.passwordAuthHashRoundCount = passwordAuthHashRoundCount;
	}

	public HashMap<String, HashMap<String, String>> getClassNameFilter() {
		return classNameFilter;
	}

	public void setClassNameFilter(HashMap<String, HashMap<String, String>> classNameFilter) {
		this.classNameFilter = classNameFilter;
	}
	
}
