/*
 * Holds the package's custom permission name as a compile-time string constant.
 */
package com.dralelin;

public final class Manifest {
	 public static final class permission {
	    public static final java.lang.String C2D_MESSAGE="com.dralelin.permission.C2D_MESSAGE";
	  }
}
