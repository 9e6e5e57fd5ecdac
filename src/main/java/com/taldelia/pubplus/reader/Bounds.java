/*
 * Holds an integer rectangle or size, parsed from brace strings such as "{{10, 20}, {300, 400}}"
 * or "{300, 400}".
 */
package com.taldelia.pubplus.reader;

public class Bounds {
	public int top;
	public int left;
	public int width;
	public int height;
	
	Bounds() {
		top = 0;
		left = 0;
		width = 0;
		height = 0;
	}
	
	Bounds(int _top, int _left, int _width, int _height) {
		top = _top;
		left = _left;
		width = _width;
		height = _height;
	}
	
	/**
	 * The first pair gives left, then top. "{{10, 20}, {300, 400}}" yields left 10, top 20, width
	 * 300 and height 400. A part that fails to parse leaves that field and every later one at 0.
	 */
	public static Bounds parseRect(String val) {
		
		Bounds bnds = new Bounds();
		String[] data = val.split(",");
		
		try {
		    bnds.left = Integer.parseInt(data[0].replace("{", " ").trim());
		    bnds.top = Integer.parseInt(data[1].replace("}", " ").trim());
		    bnds.width = Integer.parseInt(data[2].replace("{", " ").trim());
		    bnds.height = Integer.parseInt(data[3].replace("}", " ").trim());
		    
		} catch (NumberFormatException e) {}
		
		return bnds;
	}
	
	public static Bounds parseSize(String val) {
		
		Bounds bnds = new Bounds();
		String[] data = val.split(",");
		
		try {
		    bnds.width = Integer.parseInt(data[0].replace("{", " ").trim());
		    bnds.height = Integer.parseInt(data[1].replace("}", " ").trim());
		    
		} catch (NumberFormatException e) {}
		
		return bnds;
	}
	
}
