package net.renvatec.rdp.interfaces;

/**
 * The auto-reconnect cookie of a logged-on session, from the Save Session Info PDU.
 */
public class SessionInfo {
	public int logId;
	public byte[] random;
	public long time;
}
