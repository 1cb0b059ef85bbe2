/*
 * Holds a named list of key/value pairs in insertion order; duplicate keys are all kept.
 */
package com.renrotec.utils;

import java.util.ArrayList;
import java.util.List;

public class Section {

	public Section(String n)
	{
		name = n;
	}
	
	public void addKey(String k, String s)
	{
		keys.add(new Key(k, s));
	}
	
	/**
	 * Returns the first match; a missing key returns the literal "Error", which callers cannot
	 * tell from a stored value "Error".
	 */
	public String getKey(String search)
	{
		for(Key k : keys)
			if(k.name.equals(search))
				return k.data;
		
		return "Error";
	}
	
	public boolean keyExists(String search)
	{
		for (Key key: keys) {
            if (key != null && key.name.equals(search)) {
                return true;
            }
        }

		return false;
	}
	
	public class Key{
		public Key(String n, String d)
		{
			name = n;
			data = d;
		}
		public String name;
		public String data;
	};
	
	public String name;
	
	public List<Key> keys = new ArrayList<>();
}
