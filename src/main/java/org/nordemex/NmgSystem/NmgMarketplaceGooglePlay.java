/*
 * Static accessors that each return a fixed value for other code to read; nothing is stored, and
 * the byte accessor allocates a new array on every call, so no two callers share one.
 */
package org.nordemex.NmgSystem;

/**
 * Google Play's store keys: the licence and purchase public key, the licence policy's salt and the
 * GCM sender id. This build carries no key material, so each accessor returns an empty value; the
 * licence and purchase checks still run on them (and refuse).
 */
public class NmgMarketplaceGooglePlay
{
	public static String UnobfuscatedPublicKey()
	{
		return "";
	}

	public static byte[] UnobfuscatedSALT()
	{
		return new byte[0];
	}

	public static String UnobfuscatedGcmAppId()
	{
		return "";
	}
}
