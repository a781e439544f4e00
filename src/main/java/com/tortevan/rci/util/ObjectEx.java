/*
 * Base class whose toString dumps the fields of its own class and of its direct superclass.
 */
package com.tortevan.rci.util;

public class ObjectEx {
	public String toString(){
		return ClassField.toDump(this);
	}
}
