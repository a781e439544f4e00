package com.tortevan.rci.client;

import com.tortevan.rci.NullObject;
import com.tortevan.rci.Packet;
import com.tortevan.rci.TimeoutException;
import com.tortevan.rci.crypt.AesCrypt;
import com.tortevan.rci.crypt.CryptFilter;
import com.tortevan.rci.crypt.HashCrypt;
import com.tortevan.rci.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.EventListener;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The RCI client used on the Java object. <br />
 * <br />
 * <pre>{@code
 * Ex
 * Rci rci = new Rci();
 * rci.connect("127.0.0.1",8000);
 * // invoke "test" method on server java object
 * rci.invoke("test");
 * rci.disconnect();
 * }</pre>
 *
 */
public class Rci {
	protected Socket socket = null;
	protected Invoker invoker = null;
	protected boolean isThrowException = true;
	/**
	 * Only read in connect, so changing it after connect does not start or stop the read thread.
	 */
	protected boolean isUseEventListener = true;
	/**
	 * Pre-incremented in registListener, so the first listener gets number 1.
	 */
	protected int listenerNumber = 0;
	protected ConcurrentHashMap<Integer, EventListener> listenerMap = new ConcurrentHashMap<>();
	public static final String logFileNameEnv = "com.tortevan.rci.util.Logger.logFileName";
	public static final String logLevelEnv = "com.tortevan.rci.util.Logger.logLevel";

	public Rci() {
		updateLogSetup();
	}

	public boolean isUseEventListener() {
		return isUseEventListener;
	}

	public void setUseEventListener(boolean isUseEventListener) {
		this.isUseEventListener = isUseEventListener;
	}

	/**
	 * System.getenv returns null for an unset variable, and that null is passed to Logger as is.
	 */
	protected void updateLogSetup() {
		String logFileName = System.getenv(logFileNameEnv);
		String logLevel = System.getenv(logLevelEnv);
		Logger.setLogFileName(logFileName);
		Logger.setLogLevel(logLevel);
	}

	/**
	 * 
	 * 
	 * @param server domain name or ip
	 * @param port port number
	 * @throws UnknownHostException When the specified host does not exist.
	 * @throws IOException Connection lost or socket generation error.
	 */
	public void connect(String server, int port) throws UnknownHostException, IOException {
		// Every call replaces socket and invoker without closing the previous ones.
		socket = new Socket(server, port);

		invoker = new Invoker(socket);
		// Without the read thread, recv reads the stream directly and callback packets are never
		// dispatched to listeners.
		if (isUseEventListener) {
			startReadThread();
		}
		Logger.info("connected server[" + server + "] port[" + port + "]");
	}

	/**
	 * Start reading the operation to receive the event.
	 */
	protected void startReadThread() {
		Thread th = new Thread(invoker);
		// set before the thread runs, so that a call made right after connect reads from the queue
		invoker.isThreadRead = true;
		th.start();
	}

	/**
	 * 
	 * @return true: throw the exception when an exception occurs.
	 */
	public boolean isThrowException() {
		return isThrowException;
	}

	/**
	 * Specify whether to throw a user exception when an exception occurs.
	 * 
	 * @param isThrowException
	 */
	public void setThrowException(boolean isThrowException) {
		this.isThrowException = isThrowException;
	}

	/**
	 * 
	 * @return invoker
	 */
	public Invoker getInvoker() {
		return invoker;
	}

	/**
	 * Enter the method name and arguments on the server.
	 * The result is stored in the arguments.
	 * and the return value is returned as a response packet.
	 * arguments creates a packet with parameters and sends it to the server.
	 * Note that every time you send a parameter, it will be Serializable first.
	 * The server must have a corresponding method and parameter signature (equal to the number of arguments).
	 * Example
	 * Ex
	 * <pre>{@code
	 * rci.invoke("MethodName",param1,param2,param3);
	 * }</pre>
	 * 
	 * @param objects method parameters
	 * @return execution Response packet
	 * @throws RciException When an error occurs at the RCI level
	 * @throws UserException When server user throws an exception 
	 * @throws IOException Connection lost or serialization/deserialization error
	 */
	public Packet invoke(Object... objects) throws Exception {
		// The first element is the server method name and the rest are its arguments, as in the
		// examples.
		return invokeType(null, objects);
	}

	/**
	 * Enter the method name and arguments including arguments on the server.
	 * The result is stored in the arguments. and the return value is returned as a response packet.
	 * arguments creates a packet with parameters and sends it to the server.
	 * Note that every time you send a parameter, it will be Serializable first.
	 * The server must have a corresponding method and parameter signature (the number of arguments is the same).
	 * Example
	 * Ex
	 * <pre>{@code
	 * rci.invokeType(new Class<?>[] { String.class,int.class },"test",10);
	 * }<pre>
	 * 
	 * @param paramTypes Specify the method parameter type
	 * @param objects method parameters
	 * @return execution Response packet
	 * @throws RciException When an error occurs at the RCI level
	 * @throws UserException When server user throws an exception 
	 * @throws IOException Connection lost or serialization/deserialization error
	 */
	public Packet invokeType(Class<?>[] paramTypes, Object... objects) throws Exception {
		Packet req = new Packet();
		req.setParams(objects);

		if (paramTypes != null) {
			req.getOptionMap().put("paramTypes", paramTypes);
		}

		req.enSerializeParam();

		invoker.send(req);
		Packet res = invoker.recv();

		res.deSerializeParam();
		// With isThrowException off, the server exception stays on the returned packet for the
		// caller to inspect.
		if (isThrowException && res.getException() != null) {
			throw res.getException();
		}

		// Copies the server-side state of each argument back into the caller's object, so the
		// response must carry at least as many params as were sent.
		for (int i = 0; i < objects.length; i++) {
			Packet.copyObject(res.getParams()[i], objects[i]);
		}

		// The response then holds the caller's own argument objects rather than the deserialized
		// copies.
		res.setParams(objects);

		return res;

	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @param hashAlgorithm
	 * @param hashRepeat
	 * @throws Exception
	 */
	public void authUser(String username, String password, String hashAlgorithm, int hashRepeat) throws Exception {
		// The key exchange must come first, so that the credential call already goes out under AES
		// mode.
		invokeExchangeKey();
		invokeCertificateUser(username, password, hashAlgorithm, hashRepeat);
	}

	/**
	 * 
	 * @param publicKey RSA public key
	 * @param secretKey RSA secret key
	 */
	public void setCryptKeyPair(String publicKey, String secretKey) {
		// Needs a connected client, because invoker is null until connect.
		invoker.cryptFilter.pairCrypt.setPublicKey(publicKey);
		invoker.cryptFilter.pairCrypt.setSecretKey(secretKey);
	}

	/**
	 * Automatically generate RSA Key and exchange key.
	 * @return
	 * @throws Exception
	 */
	public Packet invokeExchangeKey() throws Exception {
		// This call is made before AES mode is on, so it travels under whatever mode the filter is
		// already in.
		String publicKey = invoker.cryptFilter.getPublicKey();
		Packet res = this.invoke("ExchangeKey", publicKey);
		// The server returns pairs of Base64 values, key then IV, each encrypted with our public
		// key. Four entries give two AesCrypt instances, and an odd count fails on keys[i + 1].
		String[] keys = (String[]) res.getResult();
		for (int i = 0; i < keys.length; i += 2) {
			byte[] key = Base64.getDecoder().decode(keys[i].getBytes());
			byte[] iv = Base64.getDecoder().decode(keys[i + 1].getBytes());
			AesCrypt ac = new AesCrypt();
			ac.setSecretKey(invoker.cryptFilter.pairCrypt.decryptBySecretKey(key));
			ac.setIvs(invoker.cryptFilter.pairCrypt.decryptBySecretKey(iv));
			invoker.cryptFilter.addAesCrypt(ac);
		}
		// Enabled only after every pair has been added, so the exchange response itself was read
		// in the earlier mode.
		invoker.cryptFilter.setAesCryptMode(true);
		Logger.info("exchange key successfully");
		return res;
	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @param hashAlgorithm
	 * @param hashRepeat
	 * @return
	 * @throws Exception
	 */
	public Packet invokeCertificateUser(String username, String password, String hashAlgorithm, int hashRepeat)
			throws Exception {
		HashCrypt hc = new HashCrypt();
		// Only the hash leaves the client, computed with the given algorithm and repeat count.
		String hashPassword = hc.toEncryptedHashValue(hashAlgorithm, password, hashRepeat);
		Packet res = invoke("CertificateUser", username, hashPassword);
		Logger.info("successfully logged in user[" + username + "]");
		return res;
	}

	/**
	 * 
	 * @param hashAlgorithmName
	 * @param loginPassword
	 * @param registPassword
	 * @param loginCount
	 * @param registCount
	 * @param pubKey
	 * @return update password response packet
	 * @throws Exception
	 */
	public Packet invokeUpdatePassword(String hashAlgorithmName, String loginPassword, String registPassword, int loginCount, int registCount, String pubKey) throws Exception {
		Packet res = invoke("UpdatePassword", hashAlgorithmName, loginPassword, registPassword, loginCount, registCount, pubKey);
		Logger.info("successfully update password");
		return res;
	}
	
	/**
	 * Take the packet of the hash, disconnect the target,
	 * and enter the arguments.
	 * The result is stored in the arguments. and the return value is returned as a response packet.
	 * arguments creates a packet with parameters and sends it to the server.
	 * Note that every time you send a parameter, it will be Serializable first.
	 * The server must have a corresponding method and parameter signature (the number of arguments is the same).
	 * Ex
	 * <pre>{@code
	 * int number = 0;
	 * Packet result = rci.exec(ref,"add",10,20,number);
	 * System.out.println(result.getResult()); // 30 
	 * System.out.println(number); // 30 (reflect result)
	 * }<pre>
	 * 
	 * HashCode specifies the packet data created by EventListener.received(Packet).
	 * @param result
	 * @param objects
	 * @return response packet
	 * @throws RciException
	 * @throws UserException
	 * @throws IOException
	 */
	public Packet exec(Packet result, Object... objects) throws Exception {
		return execType(result, null, objects);
	}

	/**
	 * Take the packet of the hash, disconnect the target,
	 * and enter the arguments.
	 * The result is stored in the arguments. and the return value is returned as a response packet.
	 * arguments creates a packet with parameters and sends it to the server.
	 * Note that every time you send a parameter, it will be Serializable first.
	 * The server must have a corresponding method and parameter signature (the number of arguments is the same).
	 * Ex
	 * <pre>{@code
	 * int number = 0;
	 * Packet result = rci.exec(pk,new Class<?>[] {int.class,int.class,int.class},"add",10,20,number);
	 * System.out.println(result.getResult()); // 30
	 * System.out.println(number); // 30 (reflect result)
	 * }</pre>
	 * 
	 * HashCode specifies the packet data created by EventListener.received(Packet).
	 * @param result
	 * @param paramTypes
	 * @param objects
	 * @return response packet
	 * @throws RciException
	 * @throws UserException
	 * @throws IOException
	 */
	public Packet execType(Packet result, Class<?>[] paramTypes, Object... objects) throws Exception {
		// Calling with no arguments releases the listener locally, using the number carried by the
		// callback packet.
		if (objects.length == 0) {
			Object lNumber = result.getOptionMap().get("listerNumber");
			if (lNumber != null)
				listenerMap.remove(lNumber);
		}

		Packet req = new Packet();
		req.setParams(objects);
		req.setInstanceNumber(result.getInstanceNumber());
		// The option keys are spelled "listerNumber" and "listerHashcode", and the server must use
		// the same keys.
		req.getOptionMap().put("listerNumber", result.getOptionMap().get("listerNumber"));
		req.getOptionMap().put("listerHashcode", result.getOptionMap().get("listerHashcode"));

		if (paramTypes != null) {
			req.getOptionMap().put("paramTypes", paramTypes);
		}

		req.enSerializeParam();

		invoker.send(req);
		Packet res = invoker.recv();

		res.deSerializeParam();
		if (isThrowException && res.getException() != null) {
			throw res.getException();
		}
		for (int i = 0; i < objects.length; i++) {
			Packet.copyObject(res.getParams()[i], objects[i]);
		}

		res.setParams(objects);

		return res;
	}

	/**
	 * Specifies the method name and argument signature
	 * for adding EventLister in the arguments of the object name.
	 * If the signature is the same, specify the method name, request packet,
	 * clientRunListener that will run on the client side(this), and argument and exec receipt mechanism.
	 * EventLister will enter the EventListener object,
	 * and execute the associated events at the client destination.
	 * 
	 * <pre>{@code
	 * Ex
	 * Packet pk = new Packet();
	 * long sum = exec(pk,new Class<?>[] {Rci.class},"addEvent",this,10,EventSumListener.class,sum);
	 * }</pre>
	 * 
	 * @param result
	 * @param clientRunListener
	 * @param objects
	 * @return
	 * @throws Exception
	 */
	public Packet registListener(Packet result, EventListener clientRunListener, Object... objects) throws Exception {
		return registListener(result, null, clientRunListener, objects);
	}

	/**
	 * Specifies the signature of the upper object's Event Listener method,
	 * method name, and specifies the Event Listener after the signature.
	 * Ex
	 * 
	 * <pre>{@code
	 * Packet pk = new Packet();
	 * long sum = exec(pk, new Class<?>[] { Class.class, Integer.TYPE, EventSumListener.class }, "addEvent", this, 10,
	 * 		sum);
	 * }</pre>
	 * 
	 * @param result
	 * @param paramTypes
	 * @param clientRunListener
	 * @param objects
	 * @return
	 * @throws Exception
	 */
	public Packet registListener(Packet result, Class<?>[] paramTypes, EventListener clientRunListener, Object... objects) throws Exception {
		Packet req = new Packet();
		req.setParams(objects);
		req.setInstanceNumber(result.getInstanceNumber());

		if (paramTypes != null) {
			req.getOptionMap().put("paramTypes", paramTypes);
		}
		// At least one argument must be an EventListener. Otherwise nothing is sent and no number
		// is used up.
		boolean findListener = false;
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof EventListener) {
				findListener = true;
			}
		if (!findListener) {
			throw new IllegalArgumentException("Not found EventListener in objects");
		}

		// Each registration installs a fresh receiver in place of the previous one.
		invoker.setListener(new EventReceiver());
		int lNumber = ++listenerNumber;
		// Stored before sending, so a callback that arrives ahead of this call's response can
		// already find its listener.
		listenerMap.put(lNumber, clientRunListener);
		req.getOptionMap().put("listerNumber", lNumber);

		req.enSerializeParam();

		invoker.send(req);
		Packet res = invoker.recv();

		res.deSerializeParam();
		if (isThrowException && res.getException() != null) {
			throw res.getException();
		}
		for (int i = 0; i < objects.length; i++) {
			Packet.copyObject(res.getParams()[i], objects[i]);
		}

		res.setParams(objects);

		return res;
	}

	/**
	 * Close the connection to the server.
	 * @throws IOException If closing the socket fails.
	 */
	public void disconnect() throws IOException {
		// Closing the socket makes the read thread's readUTF fail, which ends its loop and closes
		// the streams.
		if (socket != null)
			socket.close();
	}

	public class Invoker implements Runnable {
		protected Socket socket;
		protected DataInputStream dis = null;
		protected DataOutputStream dos = null;
		/**
		 * Holds ordinary responses. The read thread adds to it and the calling thread takes from
		 * it.
		 */
		protected ConcurrentLinkedDeque<Packet> list = new ConcurrentLinkedDeque<>();
		protected DataReceivedListener listener = null;
		protected boolean isThreadRead = false;
		/**
		 * It operates when the client receives an event.
		 */
		protected long recvSleepMs = 10;
		/**
		 * It operates when the client receives an event.
		 */
		protected int recvSleepRetryCount = 10000;
		/**
		 * It operates when the client receives an event.
		 */
		protected boolean isIncrementalSleep = false;
		
		protected CryptFilter cryptFilter = new CryptFilter();
		
		/**
		 * Default constructor for RCI handling.
		 * Usually, it is difficult to use directly.
		 * Create with Rci's constructor.
		 *
		 * @param socket
		 */
		public Invoker(Socket socket) {
			this.socket = socket;
			init();
		}

		public long getRecvSleepMs() {
			return recvSleepMs;
		}

		public void setRecvSleepMs(long recvSleepMs) {
			this.recvSleepMs = recvSleepMs;
		}

		public int getRecvSleepRetryCount() {
			return recvSleepRetryCount;
		}

		public void setRecvSleepRetryCount(int recvSleepRetryCount) {
			this.recvSleepRetryCount = recvSleepRetryCount;
		}

		public boolean isIncrementalSleep() {
			return isIncrementalSleep;
		}

		public void setIncrementalSleep(boolean isIncrementalSleep) {
			this.isIncrementalSleep = isIncrementalSleep;
		}

		public boolean isThreadRead() {
			return isThreadRead;
		}

		public DataReceivedListener getListener() {
			return listener;
		}

		public void setListener(DataReceivedListener listener) {
			this.listener = listener;
		}

		/**
		 * close socket.
		 */
		public void close() {
			try {
				if (dos != null)
					dos.close();
				if (dis != null)
					dis.close();
				if (socket != null)
					socket.close();
			} catch (Exception ie) {
				Logger.warn("close error", ie);
			}
		}

		/**
		 * Initialize the socket, create the reader, and create the writer.
		 * 
		 */
		protected void init() {
			try {
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());
			} catch (Exception e) {
				Logger.warn("initialize failure", e);
			}
		}

		@Override
		public void run() {
			// Set again here in case run is started without startReadThread.
			isThreadRead = true;
			try {
				while (true) {
					synchronized (this) {
						Packet req = recvBlock();

						// Any read or decode failure ends the loop, and the finally block closes
						// the connection for good.
						recieved(req);

					}
				}
			} catch (Exception e) {
				Logger.info("communicate disconnect",e);
			} finally {
				close();
			}
		}

		/**
		 * It probes for receiving queue data.
		 * If the queue is empty, null is returned.
		 * 
		 * @return queue data or null
		 * @throws IOException
		 */
		protected Packet recvQueue() throws IOException {
			if (list.size() > 0) {
				return list.removeFirst();
			}
			return null;
		}

		/**
		 * It is used to receive data from the queue.
		 * It is automatically executed when you receive an event.
		 * Sleep is used to check the queue for the given time,
		 * and a timeout exception occurs if the given time is exceeded.
		 * 
		 * @param sleepTime sleep time(ms)
		 * @param count retry count
		 * @param isIncrementalSleep
		 * @return queue data
		 * @throws IOException
		 */
		protected Packet recvQueue(long sleepTime, int count, boolean isIncrementalSleep) throws IOException {
			// A count of zero or less throws at once. With fixed sleep and defaults, the wait is
			// about 10 ms x 10000 = 100 s.
			for (int i = 0; i < count; i++) {
				if (list.size() > 0) {
					return list.removeFirst();
				}
				try {
					if (isIncrementalSleep) {
						// The first poll sleeps 0 ms, and the total is sleepTime x count x (count
						// - 1) / 2. With the defaults that is 499,950,000 ms.
						Thread.sleep(sleepTime * i);
					} else {
						Thread.sleep(sleepTime);
					}

				} catch (InterruptedException e) {
					// An interrupt is reported as the same TimeoutException as an expired wait.
					break;
				}
			}
			throw new TimeoutException("response timeout or interrupt");
		}

		protected void recieved(Packet res) throws IOException {
			// The listener gets the first look. A packet it reports as handled is never queued as
			// a response.
			if (listener != null) {
				if (listener.received(res))
					return;
			}
			list.add(res);
		}

		protected Packet recvBlock() throws IOException {
			// readUTF pairs with writeUTF in send, so each frame is one length-prefixed string.
			String text = dis.readUTF();
			text = cryptFilter.decrypt(text);
			return (Packet) Packet.getDecodeXML(text);
		}

		protected Packet recv() throws IOException {
			// While the read thread owns the input stream, callers take responses from the queue,
			// so two readers never share the stream.
			if (!isThreadRead) {
				return recvBlock();
			} else {
				return recvQueue(recvSleepMs, recvSleepRetryCount, isIncrementalSleep);
			}
		}

		protected void send(Packet req) throws IOException {
			String sendData = Packet.getEncodeXML(req);
			sendData = cryptFilter.encrypt(sendData);
			// writeUTF fails with UTFDataFormatException once the encoded string exceeds 65535
			// bytes, which caps the size of a request.
			dos.writeUTF(sendData);
		}
	}

	protected void invokeListener(Packet req) throws Exception {
		Object[] params = req.getParams();

		// for lister delete
		if (params.length == 0) {
			listenerMap.remove(req.getInstanceNumber());
			req.setInstanceNumber(0);
			return;
		}

		// params[0] is the listener method name and the rest are its arguments.
		String methodName = params[0].toString();

		Object object = listenerMap.get(req.getInstanceNumber());

		if (object == null) {
			throw new ClassNotFoundException("not found instancee number:" + req.getInstanceNumber());
		}

		Class<? extends Object> c = object.getClass();

		int offset = 1;
		Object[] args = new Object[params.length - offset];
		Class<?>[] paramType = new Class<?>[params.length - offset];

		for (int i = 0; i < paramType.length; i++) {
			args[i] = params[i + offset];
			// NullObject marks a null argument, so that a type can still be derived for the
			// lookup.
			if (args[i] instanceof NullObject) {
				args[i] = null;
			}

			paramType[i] = Packet.convertPrimitive(args[i]);
		}

		Method method = null;
		try {
			// getDeclaredMethod only sees methods declared on the listener's own class, not
			// inherited ones.
			method = c.getDeclaredMethod(methodName, paramType);
		} catch (NoSuchMethodException e) {
			Logger.debug("NoSuchMethodException, so finding other way", e);
			Method[] methods = c.getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {
				// The fallback matches by name and argument count only, and getDeclaredMethods has
				// no defined order, so among overloads of equal arity the choice is arbitrary.
				if (methods[i].getName().equals(methodName)) {
					if (methods[i].getParameterTypes().length == args.length) {
						method = methods[i];
						break;
					}
				}
			}
			if (method == null)
				throw e;
		}

		Object result = method.invoke(object, args);

		// The return value is kept on the same packet object.
		req.setResult(result);

	}

	protected class EventReceiver implements DataReceivedListener {
		@Override
		public boolean received(Packet req) {
			try {
				// Only packets marked "callback" are dispatched. Everything else is left for the
				// queue as a response.
				if (req.getOptionMap().get("callback") == null) {
					return false;
				}

				req.deSerializeParam();
				invokeListener(req);
				return true;
			} catch (Exception e) {
				Logger.warn("failed listener callback", e);
			}
			// a failed callback is no answer to a call either, so it is not queued
			return true;
		}
	}

}
