/*
 * Exposes a custom permission name string as a constant, nested under a permission class.
 */
package com.elravo.bbdeluxe;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.elravo.bbdeluxe.permission.C2D_MESSAGE";

	}

}
