/*
 * Holds one integer constant, exposed as a public static final field.
 */
package androidx.lifecycle.v;

public final class a_2 {
	public static final int a = 2131231209;
}
