package com.tortevan.rci.server;

import com.tortevan.rci.NullObject;
import com.tortevan.rci.Packet;
import com.tortevan.rci.RciException;
import com.tortevan.rci.crypt.AesCrypt;
import com.tortevan.rci.crypt.CryptFilter;
import com.tortevan.rci.crypt.HashCrypt;
import com.tortevan.rci.server.config.Config;
import com.tortevan.rci.server.config.GroupConfig;
import com.tortevan.rci.server.config.IpAddressConfig;
import com.tortevan.rci.server.config.ServerConfig;
import com.tortevan.rci.server.config.UserConfig;
import com.tortevan.rci.util.ClassField;
import com.tortevan.rci.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The RCI server. It reads its settings from Cm (data/Cm under the working directory),
 * listens on ServerConfig.port and runs one Invoker per connection,
 * which creates, calls and releases Java objects for the client com.tortevan.rci.client.Rci.
 *
 * <pre>{@code
 * java -cp "target/classes:target/lib/*" com.tortevan.rci.server.RciServer
 * }</pre>
 */
public class RciServer implements Runnable {
	/**
	 * Null until open(), so getPort and run need open first.
	 */
	protected ServerSocket serverSocket = null;
	/**
	 * Times of the refused certifications by address.
	 */
	protected HashMap<String, LinkedList<Long>> loginFailMap = new HashMap<>();
	/**
	 * Time until which the certifications of an address are refused.
	 */
	protected HashMap<String, Long> loginRejectMap = new HashMap<>();

	/**
	 * Exit status 3 when the server cannot start.
	 */
	public static void main(String[] args) {
		try {
			RciServer server = new RciServer();
			server.open();
			server.run();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(3);
		}
	}

	protected static ServerConfig getServerConfig() {
		return Cm.gi().getConfig().getServerConfig();
	}

	/**
	 * Runs the initialize hook named by ServerConfig.initializeClass, then listens on ServerConfig.port.
	 * 
	 * @throws Exception When the hook fails or the port can't be listened on.
	 */
	public void open() throws Exception {
		ServerConfig sc = getServerConfig();
		if (sc.getInitializeClass() != null) {
			// The hook runs before the port is read, so a change it makes to this ServerConfig's
			// port still takes effect.
			RciServerInitialize initialize = (RciServerInitialize) ClassField.createObject(sc.getInitializeClass());
			initialize.initialize(this);
		}
		// Port 0 binds any free port; getPort reports which one.
		serverSocket = new ServerSocket(sc.getPort());
		Logger.info("listen port[" + serverSocket.getLocalPort() + "]");
	}

	/**
	 * 
	 * @return the port listened on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Accepts connections, one Invoker thread each.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				// Blocks. Closing serverSocket makes accept throw, which ends this loop.
				Socket socket = serverSocket.accept();
				// Threads are neither pooled nor tracked; each one lives until its client
				// disconnects.
				Thread th = new Thread(new Invoker(socket));
				th.start();
			}
		} catch (IOException e) {
			Logger.info("server closed", e);
		}
	}

	protected synchronized boolean isLoginRejected(String address) {
		// Expired entries are not removed, only ignored.
		Long until = loginRejectMap.get(address);
		return until != null && until > System.currentTimeMillis();
	}

	/**
	 * Counts a refused certification; loginLimitFailCount of them within loginWatchingTimeMillis
	 * refuse the address for loginRejectTimeMillis.
	 * 
	 * @param address
	 */
	protected synchronized void loginFailed(String address) {
		ServerConfig sc = getServerConfig();
		long now = System.currentTimeMillis();
		LinkedList<Long> fails = loginFailMap.computeIfAbsent(address, k -> new LinkedList<>());
		fails.add(now);
		// The time just added is never older than the window, so the loop stops at it at the
		// latest and getFirst never meets an empty list.
		while (fails.getFirst() < now - sc.getLoginWatchingTimeMillis()) {
			fails.removeFirst();
		}
		// Example: with loginLimitFailCount 2, two refusals within the window lock the address.
		// Clearing the list restarts the count after the lockout. While an address is rejected,
		// certificateUser throws before reaching here, so those attempts are not counted.
		if (fails.size() >= sc.getLoginLimitFailCount()) {
			loginRejectMap.put(address, now + sc.getLoginRejectTimeMillis());
			fails.clear();
		}
	}

	/**
	 * One connection: reads each request, runs it and sends one answer.
	 * The server-side twin of Rci.Invoker.
	 */
	public class Invoker implements Runnable {
		protected Socket socket;
		protected DataInputStream dis = null;
		protected DataOutputStream dos = null;
		protected CryptFilter cryptFilter = new CryptFilter();
		/**
		 * Objects kept for the client by instance number.
		 */
		protected HashMap<Integer, Object> instanceMap = new HashMap<>();
		/**
		 * The last handle given out. keep pre-increments, so handles start at 1 and 0 keeps
		 * meaning "no instance".
		 */
		protected int instanceNumber = 0;
		/**
		 * Client listener numbers by the hashCode of the server-side listener.
		 */
		protected HashMap<Integer, Integer> listenerNumberMap = new HashMap<>();
		/**
		 * Options of the host from hosts/allow, or null.
		 */
		protected IpAddressConfig hostConfig = null;
		protected boolean isDenyHost = false;
		/**
		 * AES keys sent by ExchangeKey, used from the next request on.
		 */
		protected ArrayList<AesCrypt> exchangedCrypts = null;
		protected String publicKey = null;
		/**
		 * Name of the certified user, or null.
		 */
		protected String userName = null;

		public Invoker(Socket socket) {
			this.socket = socket;
			init();
		}

		/**
		 * Create the reader and the writer, and find the host's options.
		 */
		protected void init() {
			try {
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());
			} catch (Exception e) {
				Logger.warn("initialize failure", e);
			}
			Config config = Cm.gi().getConfig();
			hostConfig = findHost(config.getIpAddressAllowFilter());
			// An allow entry wins over a deny entry for the same host.
			isDenyHost = hostConfig == null && findHost(config.getIpAddressDenyFilter()) != null;
			Logger.info("connected client[" + getAddress() + "]");
		}

		protected IpAddressConfig findHost(HashMap<String, IpAddressConfig> hosts) {
			IpAddressConfig host = hosts.get(getAddress());
			// The host-name lookup can involve a reverse DNS query, so it is skipped when the
			// table is empty.
			if (host == null && !hosts.isEmpty()) {
				host = hosts.get(socket.getInetAddress().getHostName());
			}
			return host;
		}

		protected String getAddress() {
			return socket.getInetAddress().getHostAddress();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Packet req = recvBlock();
					send(execute(req));
					// The new keys are switched on only after the ExchangeKey answer is sent. That
					// answer goes out under the old mode, so the client can read it.
					if (exchangedCrypts != null) {
						for (AesCrypt ac : exchangedCrypts) {
							cryptFilter.addAesCrypt(ac);
						}
						cryptFilter.setAesCryptMode(true);
						exchangedCrypts = null;
					}
					// A denied host gets exactly one answer, the error from call, and is then
					// closed.
					if (isDenyHost) {
						break;
					}
				}
			} catch (Exception e) {
				Logger.info("communicate disconnect", e);
			} finally {
				// Unregisters this connection's listeners before closing; otherwise callbacks
				// would target a closed socket.
				for (Integer hashCode : listenerNumberMap.keySet()) {
					RciListenerInvoker.gi().getListenerInvoker().remove(hashCode, this);
				}
				instanceMap.clear();
				close();
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (Exception e) {
				Logger.warn("close error", e);
			}
		}

		protected Packet recvBlock() throws IOException {
			String text = dis.readUTF();
			text = cryptFilter.decrypt(text);
			return (Packet) Packet.getDecodeXML(text);
		}

		/**
		 * Sending is synchronized, since listener callbacks come from other threads.
		 */
		protected synchronized void send(Packet res) throws IOException {
			res.enSerializeParam();
			String sendData = Packet.getEncodeXML(res);
			sendData = cryptFilter.encrypt(sendData);
			// writeUTF throws UTFDataFormatException above 65535 encoded bytes, so one packet
			// after encryption must stay under that size.
			dos.writeUTF(sendData);
		}

		/**
		 * Sends the client the call of its listener.
		 * 
		 * @param listenerKey hashCode of the server-side listener
		 * @param objects method name and arguments
		 * @throws IOException
		 */
		public void invokeClientListener(int listenerKey, Object... objects) throws IOException {
			Packet req = new Packet();
			req.getOptionMap().put("callback", Boolean.TRUE);
			// Unboxing throws NullPointerException if listenerKey is not registered on this
			// connection.
			req.setInstanceNumber(listenerNumberMap.get(listenerKey));
			req.setParams(objects);
			send(req);
		}

		/**
		 * Runs a request. The answer carries the params as they are after the call, the result and any error.
		 * 
		 * @param req request packet
		 * @return answer packet
		 */
		protected Packet execute(Packet req) {
			Packet res = new Packet();
			// Echoes the request's handle; "new" and "single" replace it with the new handle.
			res.setInstanceNumber(req.getInstanceNumber());
			try {
				req.deSerializeParam();
				res.setParams(req.getParams());
				res.setResult(call(req, res));
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// With isWrappedException off, the target's own Exception goes back unchanged. An
				// Error or other Throwable is always wrapped, because the packet carries only an
				// Exception.
				if (getServerConfig().isWrappedException() || !(cause instanceof Exception)) {
					res.setException(new RciException(cause));
				} else {
					res.setException((Exception) cause);
				}
			} catch (RciException e) {
				res.setException(e);
			} catch (Exception e) {
				res.setException(new RciException(e.toString(), e));
			}
			if (res.getException() != null) {
				Logger.info("call failed", res.getException());
			}
			return res;
		}

		protected Object call(Packet req, Packet res) throws Exception {
			if (isDenyHost) {
				throw new RciException("denied host:" + getAddress());
			}
			Object[] params = req.getParams();
			HashMap<String, Object> option = req.getOptionMap();
			int number = req.getInstanceNumber();
			// An empty params array is the release request.
			if (params.length == 0) {
				release(number, (Integer) option.get("listerHashcode"));
				return null;
			}
			String command = params[0].toString();
			// Order of gates: ExchangeKey is always allowed; CertificateUser needs the key
			// exchange if the host sets encryptPacket; everything else also needs certification
			// when it is required.
			if (number == 0 && command.equals("ExchangeKey")) {
				return exchangeKey((String) params[1]);
			}
			if (hostConfig != null && hostConfig.isEncryptPacket() && !cryptFilter.isAesCryptMode()) {
				throw new RciException("exchange key first");
			}
			if (number == 0 && command.equals("CertificateUser")) {
				return certificateUser((String) params[1], (String) params[2]);
			}
			if (userName == null && isCertificationNeeded()) {
				throw new RciException("user certification required");
			}
			// Null means the method is looked up by the argument classes.
			Class<?>[] paramTypes = (Class<?>[]) option.get("paramTypes");
			Object result = null;
			if (number != 0) {
				Object object = instanceMap.get(number);
				if (object == null) {
					throw new RciException("not found instance number:" + number);
				}
				// Checked on every call against the kept object's class, so a deny rule added
				// later also stops objects that are already kept.
				checkPackage(object.getClass().getName());
				result = invokeMethod(object.getClass(), object, command, params, 1, paramTypes);
			} else if (command.equals("static")) {
				// Layout: [command, class name, method name, args...].
				result = invokeMethod(forName(params[1]), null, params[2].toString(), params, 3, paramTypes);
			} else if (command.equals("new")) {
				// Layout: [command, class name, args...]. Only public constructors are found.
				Class<?> c = forName(params[1]);
				Object[] args = toArgs(params, 2);
				Constructor<?> constructor = find(c.getConstructors(), c.getName(), args, paramTypes);
				res.setInstanceNumber(keep(constructor.newInstance(args)));
			} else if (command.equals("single")) {
				// The static method's return value is kept, and its handle is returned instead of
				// the value.
				Object object = invokeMethod(forName(params[1]), null, params[2].toString(), params, 3, paramTypes);
				res.setInstanceNumber(keep(object));
			} else if (command.equals("UpdatePassword")) {
				// Layout: [command, algorithm, login password, regist password, login rounds,
				// regist rounds, public key].
				updatePassword((String) params[1], (String) params[2], (String) params[3], (Integer) params[4],
						(Integer) params[5], (String) params[6]);
			} else {
				throw new RciException("unknown command:" + command);
			}
			// The keys "listerNumber" and "listerHashcode" must match the client's spelling
			// exactly.
			Object listenerNumber = option.get("listerNumber");
			if (listenerNumber != null) {
				registListener(params, (Integer) listenerNumber, res);
			}
			return result;
		}

		protected Class<?> forName(Object className) throws Exception {
			checkPackage(className.toString());
			return Class.forName(className.toString());
		}

		protected int keep(Object object) {
			instanceMap.put(++instanceNumber, object);
			return instanceNumber;
		}

		protected void release(int number, Integer listenerHashcode) {
			// Releasing an unknown handle does nothing.
			instanceMap.remove(number);
			if (listenerHashcode != null) {
				listenerNumberMap.remove(listenerHashcode);
				RciListenerInvoker.gi().getListenerInvoker().remove(listenerHashcode, this);
			}
		}

		/**
		 * Each EventListener among the params calls back the client's listener listenerNumber.
		 */
		protected void registListener(Object[] params, Integer listenerNumber, Packet res) {
			for (Object param : params) {
				if (param instanceof EventListener) {
					// The listener's hashCode is the key, so two listeners with equal hashCodes
					// share one entry and the later one wins. Only the last EventListener is
					// reported back in res.
					RciListenerInvoker.gi().getListenerInvoker().put(param.hashCode(), this);
					listenerNumberMap.put(param.hashCode(), listenerNumber);
					res.getOptionMap().put("listerNumber", listenerNumber);
					res.getOptionMap().put("listerHashcode", param.hashCode());
				}
			}
		}

		protected Object invokeMethod(Class<?> c, Object object, String methodName, Object[] params, int offset,
				Class<?>[] paramTypes) throws Exception {
			Object[] args = toArgs(params, offset);
			Method method = find(c.getMethods(), methodName, args, paramTypes);
			return method.invoke(object, args);
		}

		protected Object[] toArgs(Object[] params, int offset) {
			Object[] args = Arrays.copyOfRange(params, offset, params.length);
			for (int i = 0; i < args.length; i++) {
				// NullObject stands in the params for a null argument.
				if (args[i] instanceof NullObject) {
					args[i] = null;
				}
			}
			return args;
		}

		/**
		 * Finds the method or constructor: by paramTypes when given, else by the types of the args,
		 * else the first one of that name whose parameter types accept the args.
		 */
		protected <T extends Executable> T find(T[] executables, String name, Object[] args, Class<?>[] paramTypes)
				throws RciException {
			Class<?>[] types = paramTypes;
			// convertPrimitive gives null for a null argument, and null never equals a parameter
			// type. Calls with null arguments therefore always fall through to the isAccepted
			// pass.
			if (types == null) {
				types = new Class<?>[args.length];
				for (int i = 0; i < args.length; i++) {
					types[i] = Packet.convertPrimitive(args[i]);
				}
			}
			for (T executable : executables) {
				if (executable.getName().equals(name) && Arrays.equals(executable.getParameterTypes(), types)) {
					return executable;
				}
			}
			// With explicit paramTypes, no loose match is tried.
			if (paramTypes == null) {
				for (T executable : executables) {
					// The first acceptable executable wins. The order of getMethods and
					// getConstructors is unspecified, so overloads that both accept the args may
					// resolve either way.
					if (executable.getName().equals(name) && isAccepted(executable.getParameterTypes(), args)) {
						return executable;
					}
				}
			}
			throw new RciException("not found method:" + name + Arrays.toString(types));
		}

		protected boolean isAccepted(Class<?>[] types, Object[] args) {
			if (types.length != args.length) {
				return false;
			}
			for (int i = 0; i < types.length; i++) {
				// A null argument fits any non-primitive parameter. There is no widening: an
				// Integer never fits a long parameter, because Long.isInstance rejects it.
				if (args[i] == null ? types[i].isPrimitive()
						: !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Makes ServerConfig.aesCryptCount AES keys and sends them encrypted with the client's public key.
		 * 
		 * @param publicKey the client's RSA public key
		 * @return Base64 of each key and then of its IV
		 * @throws Exception
		 */
		protected String[] exchangeKey(String publicKey) throws Exception {
			int count = getServerConfig().getAesCryptCount();
			// The key is at 2i and its IV at 2i+1: a count of 2 gives [key0, iv0, key1, iv1].
			String[] keys = new String[count * 2];
			ArrayList<AesCrypt> crypts = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				AesCrypt ac = new AesCrypt();
				keys[i * 2] = encryptKey(ac.getSecretKey(), publicKey);
				keys[i * 2 + 1] = encryptKey(ac.getIvs(), publicKey);
				crypts.add(ac);
			}
			// Kept so certificateUser can compare it with the user's registered public key.
			this.publicKey = publicKey;
			exchangedCrypts = crypts;
			return keys;
		}

		protected String encryptKey(byte[] key, String publicKey) throws Exception {
			return Base64.getEncoder().encodeToString(cryptFilter.pairCrypt.encryptByBase64Key(key, publicKey));
		}

		protected boolean isCertificationNeeded() {
			return getServerConfig().isServerCertification() || (hostConfig != null && hostConfig.isUserCertification());
		}

		protected Object certificateUser(String name, String password) throws RciException {
			String address = getAddress();
			if (isLoginRejected(address)) {
				throw new RciException("login rejected:" + address);
			}
			ServerConfig sc = getServerConfig();
			UserConfig uc = Cm.gi().getConfig().getUserNameFilter().get(name);
			HashCrypt hc = new HashCrypt();
			// A user passes with an entry, a matching hash and, if the entry has a public key, the
			// same key as exchanged.
			boolean isUser = uc != null && password != null && uc.getPassword() != null
					&& hc.certificate(uc.getHashAlgorithmName(), uc.getPasswordAuthHashRoundCount(), password,
							uc.getPasswordRegistHashRoundCount(), uc.getPassword())
					&& (uc.getPublicKey() == null || uc.getPublicKey().equals(publicKey));
			// The server password works only when server certification is on and the host does not
			// demand user certification. The name is then taken as given, even without a user
			// entry.
			boolean isServer = sc.isServerCertification() && !(hostConfig != null && hostConfig.isUserCertification())
					&& password != null && sc.getPassword() != null
					&& hc.certificate(sc.getHashAlgorithmName(), sc.getPasswordAuthHashRoundCount(), password,
							sc.getPasswordRegistHashRoundCount(), sc.getPassword());
			if (!isUser && !isServer) {
				loginFailed(address);
				throw new RciException("certification failed user[" + name + "]");
			}
			userName = name;
			Logger.info("certificated user[" + name + "] client[" + address + "]");
			return true;
		}

		/**
		 * The certified user's password becomes registPassword, hashed registCount times.
		 */
		protected void updatePassword(String hashAlgorithmName, String loginPassword, String registPassword,
				int loginCount, int registCount, String pubKey) throws Exception {
			UserConfig uc = userName == null ? null : Cm.gi().getConfig().getUserNameFilter().get(userName);
			if (uc == null) {
				throw new RciException("no certified user");
			}
			// The login password must hash to the regist password, which proves the client knows
			// the new password.
			if (!new HashCrypt().certificate(hashAlgorithmName, loginCount, loginPassword, registCount, registPassword)) {
				throw new RciException("login password and regist password differ");
			}
			uc.setHashAlgorithmName(hashAlgorithmName);
			uc.setPassword(registPassword);
			uc.setPasswordAuthHashRoundCount(loginCount);
			uc.setPasswordRegistHashRoundCount(registCount);
			uc.setPublicKey(pubKey);
			// The backup is made before saving, so the previous file survives a failed save.
			Cm.gi().backupUserFile(userName);
			Cm.gi().saveUser(userName);
		}

		/**
		 * The package of the class is refused by a packageDenyFilter, or by a packageAllowFilter that lacks it,
		 * of the certified user or of a group up its group chain.
		 */
		protected void checkPackage(String className) throws RciException {
			// Without a certified user, no package is refused.
			if (userName == null) {
				return;
			}
			Config config = Cm.gi().getConfig();
			String packageName = ClassField.getPackageName(className);
			UserConfig uc = config.getUserNameFilter().get(userName);
			while (uc != null) {
				// An empty allow filter allows every package that is not in the deny filter.
				if (uc.getPackageDenyFilter().containsKey(packageName)
						|| (!uc.getPackageAllowFilter().isEmpty() && !uc.getPackageAllowFilter().containsKey(packageName))) {
					throw new RciException("denied package:" + packageName);
				}
				boolean isTop = uc instanceof GroupConfig && "".equals(uc.getName());
				// The walk ends at the GroupConfig named "" or at a group name that is not in the
				// filter.
				uc = isTop ? null : config.getGroupFilter().get(uc.getGroup());
			}
		}
	}

}
