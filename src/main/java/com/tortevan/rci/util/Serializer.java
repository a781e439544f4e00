/*
 * Saves and loads subclasses either with Java binary serialization or with XML bean encoding,
 * chosen by the shared static useXml flag at each save or load call. The load*Own methods read a
 * stored object and copy its fields into the current instance through ClassField.clone.
 */
package com.tortevan.rci.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer extends ObjectEx implements Serializable{

	/**
	 * Shared by all instances, so a file must be loaded with the same setting it was saved with.
	 */
	public static boolean useXml = false;

	public void save(String filepath) throws IOException{
		if(useXml) saveXML(filepath);
		else saveBinary(filepath);
	}

	public static void save(String filepath, Serializer obj) throws IOException{
		if(useXml) saveXML(filepath, obj);
		else saveBinary(filepath, obj);
	}

	public static Serializer load(String filepath) throws IOException, ClassNotFoundException{
		if(useXml) return loadXML(filepath);
		else return loadBinary(filepath);
	}


	protected void saveBinary(String filepath) throws IOException{
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filepath))) {
			oos.writeObject(this);
		}
	}

	protected static void saveBinary(String filepath, Serializer obj) throws IOException{
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filepath))) {
			oos.writeObject(obj);
		}
	}

	protected static Serializer loadBinary(String filepath) throws IOException, ClassNotFoundException{
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filepath))) {
			// The cast throws ClassCastException when the file holds an object that is not a
			// Serializer.
			return (Serializer)ois.readObject();
		}
	}

	protected void loadBinaryOwn(String filepath) throws Exception{
		Serializer o;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filepath))) {
			o = (Serializer)ois.readObject();
		}
		// clone returns false without copying when the stored object's class differs from this
		// one's. That result is ignored here, so such a load leaves this object unchanged.
		ClassField.clone(o, this);
	}


	public void saveXML(String filepath) throws IOException{
		// XMLEncoder records bean properties reached through public getters and setters, and close
		// flushes and closes the file.
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filepath)));
		encoder.writeObject(this);
		encoder.close();
	}

	protected static void saveXML(String filepath, Serializer obj) throws IOException{
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filepath)));
		encoder.writeObject(obj);
		encoder.close();
	}

	public static Serializer loadXML(String filepath) throws IOException{
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(filepath)))) {
			return (Serializer)decoder.readObject();
		}
	}

	public void loadXMLOwn(String filepath) throws Exception{
		Serializer o;
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(filepath)))) {
			o = (Serializer)decoder.readObject();
		}
		ClassField.clone(o, this);
	}

	public static String getEncodeXML(Object obj) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		encoder.writeObject(obj);
		encoder.close();
		// Uses the platform default charset, matching getBytes in getDecodeXML.
		return baos.toString();
	}

	public static Object getDecodeXML(String xmlObject) throws IOException{
		ByteArrayInputStream bais = new ByteArrayInputStream(xmlObject.getBytes());
		XMLDecoder decoder = new XMLDecoder(bais);
		// Returns the first object found in the text.
		Object obj = decoder.readObject();
		decoder.close();

		return obj;
	}

}
