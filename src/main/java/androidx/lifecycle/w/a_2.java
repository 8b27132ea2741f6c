/*
 * Holds one integer constant, exposed as a public static final field as well.
 */
package androidx.lifecycle.w;

public final class a_2 {
	public static final int a = 2131231211;
}
