/*
 * Holds permission name constants; the payment permission uses another package's namespace.
 */
package com.branerio.jolieemag;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "com.branerio.jolieemag.permission.C2D_MESSAGE";
		public final static String PAYMENT = "com.zenratra.keosklib.PAYMENT";
	}
}
