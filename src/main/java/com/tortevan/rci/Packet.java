package com.tortevan.rci;

import com.tortevan.rci.util.ClassField;
import com.tortevan.rci.util.Logger;
import com.tortevan.rci.util.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * What the client and the server send each other, written as an XML bean.
 * Before sending, enSerializeParam turns the params, the result and the exception into text
 * (Java serialization, or an XML bean for what is not Serializable);
 * after receiving, deSerializeParam gives the same objects back.
 */
public class Packet extends Serializer {

	/**
	 * Prefix of a value sent through Java serialization (gzip and Base64).
	 */
	protected static final String SERIAL = "S:";

	/**
	 * Prefix of a value sent as an XML bean.
	 */
	protected static final String XML = "X:";

	/**
	 * Null between enSerializeParam and deSerializeParam; during that time the text form is in
	 * serialParams.
	 */
	protected Object[] params = null;

	/**
	 * Not passed through serialize: it goes inside the XML bean as it is, so its values (such as
	 * Class[] paramTypes) must survive XML bean encoding.
	 */
	protected HashMap<String, Object> optionMap = new HashMap<String, Object>();

	protected Object result = null;

	protected Exception exception = null;

	/**
	 * Handle of the object kept on the server; 0 for none.
	 */
	protected int instanceNumber = 0;

	/**
	 * params, result and exception as text, from enSerializeParam until deSerializeParam.
	 */
	protected String[] serialParams = null;

	protected String serialResult = null;

	protected String serialException = null;

	public Packet() {
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public HashMap<String, Object> getOptionMap() {
		return optionMap;
	}

	public void setOptionMap(HashMap<String, Object> optionMap) {
		this.optionMap = optionMap;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public String[] getSerialParams() {
		return serialParams;
	}

	public void setSerialParams(String[] serialParams) {
		this.serialParams = serialParams;
	}

	public String getSerialResult() {
		return serialResult;
	}

	public void setSerialResult(String serialResult) {
		this.serialResult = serialResult;
	}

	public String getSerialException() {
		return serialException;
	}

	public void setSerialException(String serialException) {
		this.serialException = serialException;
	}

	/**
	 * Turns the params, the result and the exception into text before sending.
	 * The params array that was set is left untouched.
	 *
	 * @throws IOException serialization error
	 */
	public void enSerializeParam() throws IOException {
		if (params != null) {
			// A null element stays null here, and deserialize gives null back for it.
			serialParams = new String[params.length];
			for (int i = 0; i < params.length; i++) {
				serialParams[i] = serialize(params[i]);
			}
			// Only the field is cleared, so the bean carries the text and not the raw objects as
			// well. The caller's array keeps its elements.
			params = null;
		}
		if (result != null) {
			serialResult = serialize(result);
			result = null;
		}
		if (exception != null) {
			serialException = serialize(exception);
			exception = null;
		}
	}

	/**
	 * Gives back the params, the result and the exception after receiving.
	 *
	 * @throws IOException deserialization error
	 */
	public void deSerializeParam() throws IOException {
		if (serialParams != null) {
			params = new Object[serialParams.length];
			for (int i = 0; i < serialParams.length; i++) {
				params[i] = deserialize(serialParams[i]);
			}
			serialParams = null;
		}
		if (serialResult != null) {
			result = deserialize(serialResult);
			serialResult = null;
		}
		if (serialException != null) {
			// enSerializeParam only ever stores an Exception here, so this cast holds for packets
			// it produced.
			exception = (Exception) deserialize(serialException);
			serialException = null;
		}
	}

	/**
	 * Null stays null. A Serializable value becomes "S:" plus Base64 of gzip'd Java serialization.
	 * Anything else becomes "X:" plus an XML bean.
	 */
	protected static String serialize(Object value) throws IOException {
		if (value == null) {
			return null;
		}
		if (!(value instanceof Serializable)) {
			return XML + getEncodeXML(value);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream also closes the GZIP stream, which writes the gzip
		// trailer. The bytes are read only after this block, so they are complete.
		try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			oos.writeObject(value);
		}
		return SERIAL + Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	protected static Object deserialize(String text) throws IOException {
		if (text == null) {
			return null;
		}
		// Any text not starting with "X:" is taken as "S:". The first two characters are dropped
		// without checking them.
		if (text.startsWith(XML)) {
			return getDecodeXML(text.substring(XML.length()));
		}
		byte[] bytes = Base64.getDecoder().decode(text.substring(SERIAL.length()));
		try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			// Happens when the value's class is missing on this side. It is wrapped so callers
			// handle only IOException.
			throw new IOException("unable to deserialize", e);
		}
	}

	/**
	 * Copies the field values of the server's copy into the caller's object.
	 * Where that can't be done (null, another class, a class whose fields are closed), the object is left as it is.
	 *
	 * @param from the server's copy
	 * @param to the caller's object
	 */
	public static void copyObject(Object from, Object to) {
		if (from == null || to == null) {
			return;
		}
		try {
			// Failures are only logged at debug level, and the caller gets no sign of whether the
			// copy happened.
			ClassField.clone(from, to);
		} catch (Exception e) {
			Logger.debug("not copied " + to.getClass().getName() + ": " + e);
		}
	}

	/**
	 * The class to look a method up by.
	 *
	 * @param arg argument
	 * @return the primitive type of a wrapper, null for null, else the class of the argument
	 */
	public static Class<?> convertPrimitive(Object arg) {
		if (arg == null) {
			return null;
		}
		// unwrap maps a wrapper to its primitive and leaves other classes as they are. Integer
		// gives int and String stays String, so the result matches a parameter declared int.
		return MethodType.methodType(arg.getClass()).unwrap().returnType();
	}

	/**
	 * The result in the type of the given value.
	 *
	 * @param value its type is the type to convert the result to
	 * @return a Number converted to the number type of value, anything else cast
	 */
	@SuppressWarnings("unchecked")
	public <T> T toResult(T value) {
		// Only the class of value counts, not its number: a result of 21L with value 0 gives
		// Integer 21. Narrowing follows Number, so 300 asked as a Byte gives 44.
		if (result instanceof Number) {
			Number number = (Number) result;
			if (value instanceof Integer) {
				return (T) Integer.valueOf(number.intValue());
			} else if (value instanceof Long) {
				return (T) Long.valueOf(number.longValue());
			} else if (value instanceof Double) {
				return (T) Double.valueOf(number.doubleValue());
			} else if (value instanceof Float) {
				return (T) Float.valueOf(number.floatValue());
			} else if (value instanceof Short) {
				return (T) Short.valueOf(number.shortValue());
			} else if (value instanceof Byte) {
				return (T) Byte.valueOf(number.byteValue());
			}
		}
		// A result that is not a Number, or a value of another type, is cast unchecked. A mismatch
		// surfaces as a ClassCastException where the caller assigns it.
		return (T) result;
	}

}
