/*
 * Looks up resource ids by name and type (color, drawable, id, layout, array, string, style) in
 * the context's own package through Resources.getIdentifier. That call yields 0 when no resource
 * matches, so callers must check for 0 before use.
 */
package com.alterio.sdk.util;

import android.content.Context;

public class ResourceUtil {
	
	public static int getColorId(Context _context, String name) {
		return _context.getResources().getIdentifier(name, "color", _context.getPackageName());
	}

	public static int getDrawableId(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "drawable", _context.getPackageName());
	}

	public static int getId(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "id", _context.getPackageName());
	}

	public static int getLayoutId(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "layout", _context.getPackageName());
	}
	
	/**
	 * Returns the id of an array resource, not its contents.
	 */
	public static int getStringArray(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "array", _context.getPackageName());
	}
	
	public static int getStringId(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "string", _context.getPackageName());
	}
	
	public static int getStyleId(Context _context,String name) {
		return _context.getResources().getIdentifier(name, "style", _context.getPackageName());
	}
}
