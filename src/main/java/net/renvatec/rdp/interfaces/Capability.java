/*
 * Carries the values taken from the server's capability sets, with no logic of its own; the fields
 * are public and set directly, and nothing here checks their values or ranges.
 */
package net.renvatec.rdp.interfaces;

/**
 * What the server announced in its capability sets.
 */
public class Capability {
	public boolean supportFastPathInput;
	public boolean supportUnicode;
	public boolean supportFrameAck;
	public int maxInflightACK;
	public int maxRequestSize;
	public int bitmapCodecs;
	public int refreshRect;
	public int suppressOutput;
	public int desktopResize;
	public int colorDepth;
	public int width;
	public int height;
	public int inputFlags;
	public boolean fastPathOutputSupported;
	public boolean noBitmapCompressionHeader;
	public boolean longCredentialSupported;
	public boolean autoReconnectSupported;
	public boolean encSaltedCheckSum;
}
