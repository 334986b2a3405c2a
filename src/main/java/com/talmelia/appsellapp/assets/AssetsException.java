/*
 * Checked, message-only exception that Assets.getPlist declares it may throw.
 */
package com.talmelia.appsellapp.assets;

@SuppressWarnings("serial")
public class AssetsException  extends Exception
{

	public AssetsException(String message)
	{
		super(message);
	}
}
