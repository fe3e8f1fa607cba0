package com.prosyst.util.hash;

import java.util.HashMap;

/**
 * Stand-in for the ProSyst utilities: a map from int keys to objects.
 */
public class HashIntObjNS {

	private HashMap map;

	public HashIntObjNS(int capacity) {
		map = new HashMap(capacity);
	}

	public void put(int key, Object value) {
		map.put(new Integer(key), value);
	}

	public Object get(int key) {
		return map.get(new Integer(key));
	}
}
