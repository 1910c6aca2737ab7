package net.renvatec.secure;

import java.io.IOException;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The transport, MCS and Standard RDP Security layers below the share layer.
 */
public class SecureLayer {

	public boolean encryption;

	public SecureLayer(ChannelFactory channels, RdpConfig cfg) {
	}

	public void connect(String server, int flags, String domain, String username, String password, String command,
			String directory) throws IOException, RdpException, CryptoException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public DataView init(int flags, int size) throws RdpException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public void send(DataView data, int flags) throws RdpException, IOException, CryptoException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public DataView receive() throws IOException, RdpException, CryptoException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public void disconnect() {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public int getUserID() {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public int getIOSecrityHeaderLen() {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public void sendFastPathInput(DataView data) throws RdpException, IOException, CryptoException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public void decryptBuffer(DataView data) throws CryptoException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}

	public static boolean processRedirectionPDU(DataView data, RdpConfig cfg) throws RdpException {
		throw new UnsupportedOperationException("issue 8: live RDP session");
	}
}
