/*
 * Holds two integer constants, exposed as public static final fields.
 */
package app.resources;

public final class AttrIds {
	public static final int firstAttr = 2130771993;
	public static final int secondAttr = 2130771995;
}
