/*
 * Level-filtered wrappers over android.util.Log that tag each message with the calling class,
 * method and line. A static level, INFO by default, gates every call. A message is written only
 * when level is at or below the method's own priority, so at INFO the verbose and debug variants
 * print nothing. The level can be set by number or by name, and the setters also try optional
 * methods on android.util.Log through reflection.
 */
package com.tortevan.rci.util;

import android.util.Log;

import java.lang.reflect.Method;

public class Logger {
	protected static int level = Log.INFO;

	private Logger(){};

	public static void v(String msg){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg);
	}
	public static void v(String msg, Throwable tt){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg, tt);
	}
	public static void verbose(String msg){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg);
	}
	public static void verbose(String msg, Throwable tt){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg, tt);
	}
	/**
	 * t and trace are further aliases that log at verbose priority, like v and verbose.
	 */
	public static void t(String msg){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg);
	}
	public static void t(String msg, Throwable tt){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg, tt);
	}
	public static void trace(String msg){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg);
	}
	public static void trace(String msg, Throwable tt){
		if(level<=Log.VERBOSE)
			Log.v(getTag(), msg, tt);
	}

	public static void d(String msg){
		if(level<=Log.DEBUG)
			Log.d(getTag(), msg);
	}
	public static void d(String msg, Throwable tt){
		if(level<=Log.DEBUG)
			Log.d(getTag(), msg, tt);
	}
	public static void debug(String msg){
		if(level<=Log.DEBUG)
			Log.d(getTag(), msg);
	}
	public static void debug(String msg, Throwable tt){
		if(level<=Log.DEBUG)
			Log.d(getTag(), msg, tt);
	}

	public static void i(String msg){
		if(level<=Log.INFO)
			Log.i(getTag(), msg);
	}
	public static void i(String msg, Throwable tt){
		if(level<=Log.INFO)
			Log.i(getTag(), msg, tt);
	}
	public static void info(String msg){
		if(level<=Log.INFO)
			Log.i(getTag(), msg);
	}
	public static void info(String msg, Throwable tt){
		if(level<=Log.INFO)
			Log.i(getTag(), msg, tt);
	}

	public static void w(String msg){
		if(level<=Log.WARN)
			Log.w(getTag(), msg);
	}
	public static void w(String msg, Throwable tt){
		if(level<=Log.WARN)
			Log.w(getTag(), msg, tt);
	}
	public static void warn(String msg){
		if(level<=Log.WARN)
			Log.w(getTag(), msg);
	}
	public static void warn(String msg, Throwable tt){
		if(level<=Log.WARN)
			Log.w(getTag(), msg, tt);
	}

	public static void e(String msg){
		if(level<=Log.ERROR)
			Log.e(getTag(), msg);
	}
	public static void e(String msg, Throwable tt){
		if(level<=Log.ERROR)
			Log.e(getTag(), msg, tt);
	}
	public static void error(String msg){
		if(level<=Log.ERROR)
			Log.e(getTag(), msg);
	}
	public static void error(String msg, Throwable tt){
		if(level<=Log.ERROR)
			Log.e(getTag(), msg, tt);
	}


	/**
	 * Frame 0 of the new stack trace is getTag, frame 1 is the Logger method that called it, and
	 * frame 2 is that method's caller, giving tags such as "com.x.Foo.bar(42)". Calling getTag
	 * from any other depth changes which frame is named.
	 */
	protected static String getTag() {
		Throwable t = new Throwable();
		String className = t.getStackTrace()[2].getClassName();
		String methodName = t.getStackTrace()[2].getMethodName();
		int lineNumber = t.getStackTrace()[2].getLineNumber();
		return String.format("%s.%s(%d)",className, methodName, lineNumber);
	}

	/**
	 * Calls android.util.Log#setLogFileName if available
	 * @param logFileName
	 */
	public static void setLogFileName(String logFileName){
		if(logFileName==null) return;

		// If the method is absent or fails, the exception is swallowed and nothing else happens.
		try{
			Class<?>[] paramType = {String.class};

			invoke("android.util.Log", "setLogFileName", paramType, logFileName);

		}catch(Exception e){}
	}

	/**
	 * Calls android.util.Log#setOutputMinPriority if available
	 * @param logLevel
	 */
	public static void setLogLevel(int logLevel){
		// The local level is stored before the reflective call, so filtering changes even when
		// that call fails.
		level = logLevel;
		try{
			Class<?>[] paramType = {int.class};

			invoke("android.util.Log", "setOutputMinPriority", paramType, logLevel);

		}catch(Exception e){}
	}

	public static int getLogLevel(){
		return level;
	}

	private static Object invoke(String className, String methodName, Class<?>[] paramType, Object... params) throws Exception{
		Class<?> c = Class.forName(className);

		Method method = c.getDeclaredMethod(methodName, paramType);

		// The null receiver means only static methods can be called this way.
		return method.invoke(null, params);
	}

	public static void setLogLevel(String level){
		if(level==null) return;
		setLogLevel(getPriority(level));
	}

	public static String getPriorityString(int priority){
		// Unknown priorities fall back to "INFO".
		String result = "INFO";
		switch (priority) {
		case Log.VERBOSE:
			result = "VERBOSE";
			break;
		case Log.DEBUG:
			result = "DEBUG";
			break;
		case Log.INFO:
			result = "INFO";
			break;
		case Log.WARN:
			result = "WARN";
			break;
		case Log.ERROR:
			result = "ERROR";
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Accepts either the name or its numeric value as text, so "5" and "WARN" both give Log.WARN,
	 * and anything else gives Log.INFO. A null string would throw, which is why
	 * setLogLevel(String) checks for null first.
	 */
	public static int getPriority(String priority){
		int result = Log.INFO;
		switch (priority) {
		case "VERBOSE":
		case "2":
			result = Log.VERBOSE;
			break;
		case "DEBUG":
		case "3":
			result = Log.DEBUG;
			break;
		case "INFO":
		case "4":
			result = Log.INFO;
			break;
		case "WARN":
		case "5":
			result = Log.WARN;
			break;
		case "ERROR":
		case "6":
			result = Log.ERROR;
			break;

		default:
			break;
		}
		return result;
	}

}
