/*
 * Turns a pipe-separated string of names and one of values into a lookup map paired by position,
 * e.g. "A|B" with "1|2" gives A→1, B→2 and size 2.
 */
package org.drademex.angrysticks.util.manager;

import java.util.HashMap;

import org.drademex.angrysticks.util.GlobalBean;

// los nombres de parametros no podrán tener el caracter '|'
public class ParametrosManager {
	
	/**
	 * A regular expression for split, so the pipe is escaped.
	 */
	private String txtSplit = "\\|";	
	
	private HashMap<String,String> map;
	private int size = 0;
	
	public ParametrosManager(String param, String values) {		
		map = new HashMap<String,String>();
		String[] arrParam = param.split(txtSplit);
		String[] arrValues = values.split(txtSplit);
		// On a count mismatch only a log line is written, leaving the map empty and size 0; split
		// drops trailing empty fields, so "1|" counts as one value.
		if (arrParam.length != arrValues.length) 
			GlobalBean.d("Diferentes parametros. Param: " + arrParam.length + ", Values: " + arrValues.length);
		else 
			for (int i = 0, size = arrParam.length; i < size; i++) {
				this.size = arrParam.length;
				map.put(arrParam[i], arrValues[i]);
			}
	}	
	
	public String get(String par) {
		return map.get(par);
	}
	
	// el que tiene los hm
	public HashMap getDato() {
		return map;
	}
	
	public int getSize() {
		return size;
	}
}
