/*
 * Holds the app's custom permission name as a string constant.
 */
package de.velverex.messenger;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "de.velverex.messenger.permission.C2D_MESSAGE";
	}
}
