package com.squareup.a;

/**
 * Stand-in for an outside library class whose name cannot be told apart: the application only
 * keeps its shared instance reachable.
 */
public final class a {
	public static final a a = new a();
}
