/*
 * Base class whose toString override returns null instead of any description.
 */
package com.cyvalor.mobiletv.midp;

public class BaseObject {

	public String toString() {
		return null;
	}

}
