/*
 * Abstract serializable list of location reports whose indexed add inserts through listIterator,
 * so subclasses must support ListIterator.add.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.List;

public abstract class LocationList implements List<LocationInfo>,Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void add(int location, LocationInfo object) {
		listIterator(location).add(object);
	}
}
