/*
 * Server-wide settings with defaults, serialized either inside the single config file or as
 * ServerConfig.xml in the directory layout. At startup Cm reads logFileName and logLevel from it
 * to configure the Logger. The remaining values are plain properties with getters and setters.
 */
package com.tortevan.rci.server.config;

import com.tortevan.rci.util.Serializer;

import android.util.Log;

public class ServerConfig extends Serializer {

	private int port = 5243;

	protected boolean serverCertification = true;

	protected String password;

	protected String hashAlgorithmName = "SHA-256";

	/**
	 * These defaults, 1 round for registering and 0 for authenticating, differ from UserConfig,
	 * which uses 1 and 2.
	 */
	protected int passwordRegistHashRoundCount = 1;

	protected int passwordAuthHashRoundCount = 0;

	/**
	 * Holds an android.util.Log priority constant, which Cm passes to Logger.setLogLevel.
	 */
	protected int logLevel = Log.INFO;

	protected String logFileName = "logfile.txt";

	/**
	 * 1000 * 60 * 60 gives 3,600,000 ms, one hour. The product is computed in int and then widened
	 * to long, so spans above about 24.8 days need a long operand.
	 */
	protected long loginWatchingTimeMillis = 1000 * 60 * 60;

	/**
	 * 1000 * 60 * 30 gives 1,800,000 ms, thirty minutes.
	 */
	protected long loginRejectTimeMillis = 1000 * 60 * 30;

	protected int loginLimitFailCount = 10;

	/**
	 * Null by default, so no class name is configured unless the loaded settings supply one.
	 */
	protected String initializeClass = null;
	
	protected int aesCryptCount = 2;
	
	public int getAesCryptCount() {
		return aesCryptCount;
	}

	public void setAesCryptCount(int aesCryptCount) {
		this.aesCryptCount = aesCryptCount;
	}

	public String getInitializeClass() {
		return initializeClass;
	}

	public void setInitializeClass(String initializeClass) {
		this.initializeClass = initializeClass;
	}

	protected boolean wrappedException = false;

	public boolean isWrappedException() {
		return wrappedException;
	}

	public void setWrappedException(boolean wrappedException) {
		this.wrappedException = wrappedException;
	}

	public long getLoginWatchingTimeMillis() {
		return loginWatchingTimeMillis;
	}

	public void setLoginWatchingTimeMillis(long loginWatchingTimeMillis) {
		this.loginWatchingTimeMillis = loginWatchingTimeMillis;
	}

	public long getLoginRejectTimeMillis() {
		return loginRejectTimeMillis;
	}

	public void setLoginRejectTimeMillis(long loginRejectTimeMillis) {
		this.loginRejectTimeMillis = loginRejectTimeMillis;
	}

	public int getLoginLimitFailCount() {
		return loginLimitFailCount;
	}

	public void setLoginLimitFailCount(int loginLimitFailCount) {
		this.loginLimitFailCount = loginLimitFailCount;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isServerCertification() {
		return serverCertification;
	}

	public void setServerCertification(boolean serverCertification) {
		this.serverCertification = serverCertification;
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

	public void setPasswordRegistHashRoundCount(
			int passwordRegistHashRoundCount) {
		this.passwordRegistHashRoundCount = passwordRegistHashRoundCount;
	}

	public int getPasswordAuthHashRoundCount() {
		return passwordAuthHashRoundCount;
	}

	public void setPasswordAuthHashRoundCount(int passwordAuthHashRoundCount) {
		this.passwordAuthHashRoundCount = passwordAuthHashRoundCount;
	}

}
