/*
 * Per-host settings with two boolean flags, encryptPacket and userCertification, both false until
 * set. Cm stores one per host under hosts/allow or hosts/deny, named by the host key.
 */
package com.tortevan.rci.server.config;

import com.tortevan.rci.util.Serializer;

public class IpAddressConfig extends Serializer {

	protected boolean encryptPacket;

	protected boolean userCertification;

	public boolean isEncryptPacket() {
		return encryptPacket;
	}

	public void setEncryptPacket(boolean encryptPacket) {
		this.encryptPacket = encryptPacket;
	}

	public boolean isUserCertification() {
		return userCertification;
	}

	public void setUserCertification(boolean userCertification) {
		this.userCertification = userCertification;
	}

}
