/*
 * Holds permission name strings for the package's messaging permissions.
 */
package com.zalvebex.unitytest;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.mgs.gb.permission.C2D_MESSAGE";
	public static final String RECEIVE_ADM_MESSAGE="com.mgs.gb.permission.RECEIVE_ADM_MESSAGE";
 }
}
