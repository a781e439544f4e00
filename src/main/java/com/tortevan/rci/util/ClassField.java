/*
 * Dumps an object's instance fields as text through reflection, copies field values between two
 * objects of the same class, creates an object from a class name and cuts a class name down to its
 * package. The dump and copy methods skip transient and static fields. toDumpSuper and clone cover
 * the object's own class and one superclass level.
 */
package com.tortevan.rci.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassField {
	private ClassField(){};

	/**
	 * 自分とスーパークラス
	 * @param obj
	 * @return
	 */
	static public String toDump(Object obj){
		// Delegates to toDumpSuper, so the result also includes the direct superclass's fields.
		return toDumpSuper(obj);
	}

	/**
	 * 自分のフィールド
	 * @param obj
	 * @return
	 */
	static public String toDumpOwn(Object obj){
		StringBuilder sb = new StringBuilder();
		try{
			Class<? extends Object> c= obj.getClass();
			Field[] f = c.getDeclaredFields();
			// Each kept field is written as "[name=value] ", and a null value is left empty, for
			// example "[id=7] [name=] ".
			for(int i=0;i<f.length;i++){
				f[i].setAccessible(true);
				if((f[i].getModifiers() & Modifier.TRANSIENT)!=0) continue;
				if((f[i].getModifiers() & Modifier.STATIC)!=0) continue;
				sb.append("[");
				sb.append(f[i].getName());
				sb.append("=");
				if(f[i].get(obj)!=null)
					sb.append(f[i].get(obj).toString());
				sb.append("] ");
			}
		}catch(Exception e){
			Logger.warn("fail", e);
		}

		return sb.toString();
	}

	/**
	 * 自分とスーパークラス
	 * @param obj
	 * @return
	 */
	static public String toDumpSuper(Object obj){
		StringBuilder sb = new StringBuilder();
		try{
			Class<? extends Object> c= obj.getClass();
			Field[] f = c.getDeclaredFields();
			for(int i=0;i<f.length;i++){
				f[i].setAccessible(true);
				if((f[i].getModifiers() & Modifier.TRANSIENT)!=0) continue;
				if((f[i].getModifiers() & Modifier.STATIC)!=0) continue;
				sb.append("[");
				sb.append(f[i].getName());
				sb.append("=");
				if(f[i].get(obj)!=null)
					sb.append(f[i].get(obj).toString());
				sb.append("] ");
			}

			// Only one superclass level is dumped, and fields of further ancestors are left out.
			c = c.getSuperclass();
			f = c.getDeclaredFields();
			for(int i=0;i<f.length;i++){
				f[i].setAccessible(true);
				if((f[i].getModifiers() & Modifier.TRANSIENT)!=0) continue;
				if((f[i].getModifiers() & Modifier.STATIC)!=0) continue;
				sb.append("[");
				sb.append(f[i].getName());
				sb.append("=");
				if(f[i].get(obj)!=null)
					sb.append(f[i].get(obj).toString());
				sb.append("] ");
			}

		}catch(Exception e){
			Logger.warn("fail", e);
		}

		return sb.toString();
	}

	/**
	 * フィールドのコピー。 fron objectのTransientフィールドはコピーしない
	 * @param from fron object
	 * @param to to object
	 * @return true
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	static public boolean clone(Object from, Object to) throws IllegalArgumentException, IllegalAccessException {
		// Classes are compared by name, and on a mismatch nothing is copied and false is returned.
		if(!from.getClass().getName().equals(to.getClass().getName())) return false;

		Class<? extends Object> cfrom= from.getClass();
		Class<? extends Object> cto= to.getClass();

		Field[] ffrom = cfrom.getDeclaredFields();
		Field[] fto = cto.getDeclaredFields();

		// fto[i] is paired with ffrom[i] by position, which depends on both arrays coming from the
		// same class. The value's reference is assigned as it is, not deep-copied.
		for(int i=0;i<ffrom.length;i++){
			ffrom[i].setAccessible(true);
			fto[i].setAccessible(true);
			if((ffrom[i].getModifiers() & Modifier.TRANSIENT)!=0) continue;
			if((ffrom[i].getModifiers() & Modifier.STATIC)!=0) continue;

			String key = ffrom[i].getName();
			String type = ffrom[i].getType().getName();
			Object o = ffrom[i].get(from);
			// A failed set is logged with the field's name, value and type, and the loop moves on.
			// A failed get instead throws out of the method.
			try{
				fto[i].set(to, o);
			}catch(Exception e){
				Logger.warn("copy fail "+ key +" "+o +" "+ type , e);
			}
		}

		// The same copy is repeated for the direct superclass only.
		cfrom= cfrom.getSuperclass();
		cto= cto.getSuperclass();

		ffrom = cfrom.getDeclaredFields();
		fto = cto.getDeclaredFields();

		for(int i=0;i<ffrom.length;i++){
			ffrom[i].setAccessible(true);
			fto[i].setAccessible(true);
			if((ffrom[i].getModifiers() & Modifier.TRANSIENT)!=0) continue;
			if((ffrom[i].getModifiers() & Modifier.STATIC)!=0) continue;

			String key = ffrom[i].getName();
			String type = ffrom[i].getType().getName();
			Object o = ffrom[i].get(from);
			try{
				fto[i].set(to, o);
			}catch(Exception e){
				Logger.warn("copy fail "+ key +" "+o +" "+ type , e);
			}
		}
		return true;
	}

	/**
	 * クラスからオブジェクト作成
	 * @param className クラス名
	 * @return オブジェクト
	 * @throws Exception エラー
	 */
	static public Object createObject(String className) throws Exception{
		Class<?> cc = Class.forName(className);
		// Needs a no-argument constructor that the caller can access.
		return cc.newInstance();
	}

	/**
	 * クラス名からパッケージの抽出
	 * @param className クラス名
	 * @return パッケージ
	 */
	static public String getPackageName(String className){
		// Splits on dots and rejoins all but the last part, so "a.b.C" gives ["a","b","C"] and
		// then "a.b". A name with no dot gives "".
		String[] part = className.split("\\.", 0);
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<part.length-1;i++){
			sb.append(part[i]);
			if(i<part.length-2) sb.append(".");
		}
		return sb.toString();
	}
}
