package com.tortevan.rci;

/**
 * Class type check when sending null.
 * <pre>{@code
 * Ex
 * invoke("sendNull",new NullObject());
 * public class Obj {
 * 	public void sendNull(NullObject nullObject) {

 * 	}
 * }
 * }</pre>
 *
 */
public class NullObject {

}
