package ch.cec.ircontrol.util;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Maps a small set of color names to hex strings and parses names or hex values into color ints.
 */
public class NamedColors {

	/*
	 * 
	 * List of supported HTML Colors
	 */
	private static ArrayList<NamedColor> namedColors = new ArrayList<NamedColor>();

	/**
	 * Basic list of named colors plus a _transparent_ color as well
	 */
	static {
		namedColors.add(new NamedColor("black", "#000000"));
		namedColors.add(new NamedColor("darkgray", "#444444"));
		namedColors.add(new NamedColor("gray", "#888888"));
		namedColors.add(new NamedColor("lightgray", "#CCCCCC"));
		namedColors.add(new NamedColor("white", "#FFFFFF"));

		namedColors.add(new NamedColor("red", "#FF0000"));
		namedColors.add(new NamedColor("green", "#00FF00"));
		namedColors.add(new NamedColor("blue", "#0000FF"));

		namedColors.add(new NamedColor("yellow", "#FFFF00"));
		namedColors.add(new NamedColor("cyan", "#00FFFF"));
		namedColors.add(new NamedColor("magenta", "#FF00FF"));
		
		namedColors.add(new NamedColor("maroon", "#800000"));
		namedColors.add(new NamedColor("navy", "#000080"));
		namedColors.add(new NamedColor("olive", "#808000"));
		namedColors.add(new NamedColor("purple", "#800080"));
		namedColors.add(new NamedColor("silver", "#C0C0C0"));
		namedColors.add(new NamedColor("teal", "#008080"));

		// Eight hex digits give ARGB with alpha 0, so this is fully transparent black.
		namedColors.add(new NamedColor("transparent", "#00000000"));
	}
	
	/**
	 * default color (silver)
	 */
	public static int defaultColor = Color.parseColor("#C0C0C0");
	
	/**
	 * Helper Class to wrap colors to allow pairing with name and color string
	 */
	public static class NamedColor {
		
		private String name;
		private String hex;

		public NamedColor(String name, String hex) {
			this.name = name;
			this.hex = hex;
		}
		public String getName() {
			return name;
		}
		public String getHex() {
			return hex;
		}
		
		/**
		 * Equality compares only the hex value, ignoring case, and also matches a plain hex
		 * String; hashCode is not overridden.
		 */
		@Override
		public boolean equals(Object otherObject) {
			if (otherObject instanceof NamedColor) {
				return hex.equalsIgnoreCase(((NamedColor)otherObject).getHex());				
			} else if (otherObject instanceof String) {
				return hex.equalsIgnoreCase(((String)otherObject));				
			}
			return false;
		}
		
	}
	
	/**
	 * In case the color String is in the basic set of named colors, return the
	 * parsed color value from the hex string stored within the named colors list.
	 * Otherwise the base color parser <code>Color.parseColor</code> is called
	 * to evaluate the passed color as Hex-Definition
	 * @param name Colorstring that should be parsed 
	 * @return The integer value of the parsed color or <code>Integer.MIN_VALUE</code> in case that the 
	 * 		   color could not be parsed.
	 */
	public static int parseColor(String name) {
		// Names are matched ignoring case, so "Red" and "RED" both give 0xFFFF0000.
		for (NamedColor color : namedColors) {
			if (color.getName().equalsIgnoreCase(name)) {
				try {
					return Color.parseColor(color.getHex());
				} catch (Exception e) {
					// ignore this one as error ...
				}
			}
		}
		// Anything not in the list goes to Color.parseColor, for example "#80FF0000" for
		// half-transparent red.
		try {
			return Color.parseColor(name);
		} catch (Exception e) {
			// ignore Exception of color parser and return Integer.MIN_VALUE
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * Returns the available named colors
	 * @return Array of available colors
	 */
	public static NamedColor[] getNamedColors() {
		// Returns a fresh array, so callers cannot change the shared list through it.
		return namedColors.toArray(new NamedColor[namedColors.size()]);
	}
	
}
