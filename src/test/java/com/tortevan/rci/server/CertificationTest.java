package com.tortevan.rci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevan.rci.RciException;
import com.tortevan.rci.client.Rci;
import com.tortevan.rci.crypt.HashCrypt;
import com.tortevan.rci.server.config.Config;
import com.tortevan.rci.server.config.GroupConfig;
import com.tortevan.rci.server.config.IpAddressConfig;
import com.tortevan.rci.server.config.UserConfig;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Key exchange, certification, host rules, password update and package rules, on the shipped users.
 */
class CertificationTest extends ServerTestSupport {
	static final String TARO = "山田太郎";
	/**
	 * Sent with 0 extra rounds. The stored value matches only at that count, as the 1000-round
	 * case shows.
	 */
	static final String TARO_PASSWORD = "01b7463fd444a41d45e38cbc079fef3f63d738fd43b70c673e236ec7805c4e7b";
	static final String JIRO = "山田次郎";
	static RciServer server;
	static Config config = Cm.gi().getConfig();

	@BeforeAll
	static void start() throws Exception {
		server = startServer();
	}

	/**
	 * The config is shared by every test on the shared server, so each test's changes must be
	 * undone here.
	 */
	@AfterEach
	void restore() {
		config.getIpAddressAllowFilter().clear();
		config.getIpAddressDenyFilter().clear();
		config.getGroupFilter().remove("");
		// The lockout test lowers this value.
		serverConfig().setLoginLimitFailCount(10);
	}

	static Object userDir(Rci rci) throws Exception {
		return rci.invoke("static", "java.lang.System", "getProperty", "user.dir").getResult();
	}

	@Test
	void encryptedSessionAfterExchangeKey() throws Exception {
		IpAddressConfig host = new IpAddressConfig();
		host.setEncryptPacket(true);
		config.getIpAddressAllowFilter().put("127.0.0.1", host);
		Rci rci = connect(server);
		// Before ExchangeKey, encryptPacket refuses everything except ExchangeKey.
		assertThrows(RciException.class, () -> rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 0));

		rci.invokeExchangeKey();
		rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 0);
		assertEquals(System.getProperty("user.dir"), userDir(rci));
	}

	@Test
	void certificationRequiredThenRefusedOrAccepted() throws Exception {
		Rci rci = connect(server);
		rci.invokeExchangeKey();
		RciException required = assertThrows(RciException.class, () -> userDir(rci));
		assertTrue(required.getMessage().contains("certification"), required.getMessage());
		assertThrows(RciException.class, () -> rci.invokeCertificateUser(TARO, "wrong", "SHA-256", 0));
		// hashed 1000 times, the password is no longer the stored one
		assertThrows(RciException.class, () -> rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 1000));

		rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 0);
		assertEquals(System.getProperty("user.dir"), userDir(rci));
	}

	@Test
	void serverPasswordUnlessTheHostSetsUserCertification() throws Exception {
		// With no host entry demanding user certification, the server password passes for this
		// name.
		connect(server).authUser(TARO, "pass", "SHA-256", 0);

		IpAddressConfig host = new IpAddressConfig();
		host.setUserCertification(true);
		config.getIpAddressAllowFilter().put("127.0.0.1", host);
		Rci rci = connect(server);
		assertThrows(RciException.class, () -> rci.authUser(TARO, "pass", "SHA-256", 0));
		rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 0);
	}

	@Test
	void deniedHostIsAnsweredWithAnErrorAndClosed() throws Exception {
		config.getIpAddressDenyFilter().put("127.0.0.1", new IpAddressConfig());
		Rci rci = connect(server);
		RciException denied = assertThrows(RciException.class, () -> rci.invokeExchangeKey());
		assertTrue(denied.getMessage().contains("denied host"), denied.getMessage());

		// Short fixed retries make the wait for an answer that never comes end quickly in an
		// IOException.
		rci.getInvoker().setIncrementalSleep(false);
		rci.getInvoker().setRecvSleepRetryCount(50);
		assertThrows(IOException.class, () -> userDir(rci));
	}

	@Test
	void lockoutAfterTooManyRefusedCertifications() throws Exception {
		serverConfig().setLoginLimitFailCount(2);
		// A fresh server keeps its own failure counts, so refusals from other tests don't add to
		// the lockout.
		Rci rci = connect(startServer());
		rci.invokeExchangeKey();
		for (int i = 0; i < 2; i++) {
			assertThrows(RciException.class, () -> rci.invokeCertificateUser(TARO, "wrong", "SHA-256", 0));
		}
		// While the address is locked, the right password is refused too.
		RciException rejected = assertThrows(RciException.class,
				() -> rci.invokeCertificateUser(TARO, TARO_PASSWORD, "SHA-256", 0));
		assertTrue(rejected.getMessage().contains("rejected"), rejected.getMessage());
	}

	@Test
	void updatePasswordThenCertifyWithTheNewOne() throws Exception {
		Rci rci = connect(server);
		rci.authUser(JIRO, "pass1", "SHA-256", 0);
		// The new password hashed once is stored; logging in with 0 rounds must reproduce it.
		String registPassword = new HashCrypt().toEncryptedHashValue("SHA-256", "newpass", 1);
		assertThrows(RciException.class, () -> rci.invokeUpdatePassword("SHA-256", "other", registPassword, 0, 1, null));
		rci.invokeUpdatePassword("SHA-256", "newpass", registPassword, 0, 1, null);

		String file = "data/Cm/user/" + JIRO + ".xml";
		// The backup is written before the user file is saved.
		assertTrue(new File(file + ".bak").isFile());
		assertEquals(registPassword, ((UserConfig) UserConfig.loadXML(file)).getPassword());
		connect(server).authUser(JIRO, "newpass", "SHA-256", 0);
		assertThrows(RciException.class, () -> connect(server).authUser(JIRO, "pass1", "SHA-256", 0));
	}

	@Test
	void packageDeniedThroughTheUsersGroup() throws Exception {
		GroupConfig top = new GroupConfig();
		top.setName("");
		top.getPackageDenyFilter().put("java.util", "");
		// A deny rule on the group named "" reaches the user through the group chain.
		config.getGroupFilter().put("", top);
		Rci rci = connect(server);
		rci.authUser(TARO, TARO_PASSWORD, "SHA-256", 0);

		RciException denied = assertThrows(RciException.class, () -> rci.invoke("new", "java.util.HashMap"));
		assertTrue(denied.getMessage().contains("java.util"), denied.getMessage());
		// Packages outside the deny rule still work after the refusal.
		assertEquals(System.getProperty("user.dir"), userDir(rci));
	}
}
