package net.renvatec.secure;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.privitra.network.SocketTool;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.OrderException;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.secure.crypto.SessionKeys;
import net.renvatec.utils.DataView;

/**
 * The transport, MCS and Standard RDP Security layers below the share layer (MS-RDPBCGR 2.2.1,
 * 5.3): TPKT and X.224 over TCP, the MCS domain with its channels, the GCC conference data, the
 * security exchange, the Client Info PDU and licensing; then PDUs on the I/O channel, signed and
 * encrypted with RC4 when the server chose an encryption method.
 */
public class SecureLayer {

	private static final int SEC_EXCHANGE_PKT = 0x0001;
	private static final int SEC_ENCRYPT = 0x0008;
	private static final int SEC_INFO_PKT = 0x0040;
	private static final int SEC_LICENSE_PKT = 0x0080;

	private static final int LICENSE_REQUEST = 0x01;
	private static final int NEW_LICENSE_REQUEST = 0x13;
	private static final int ERROR_ALERT = 0xff;
	private static final int PREAMBLE_VERSION_3_0 = 0x03;
	private static final int KEY_EXCHANGE_ALG_RSA = 0x01;
	/** CLIENT_OS_ID_WINNT_POST_52 | CLIENT_IMAGE_ID_MICROSOFT */
	private static final int CLIENT_PLATFORM_ID = 0x04010000;
	private static final int BB_RANDOM_BLOB = 0x0002;
	private static final int BB_CLIENT_USER_NAME_BLOB = 0x000f;
	private static final int BB_CLIENT_MACHINE_NAME_BLOB = 0x0010;
	private static final int STATUS_VALID_CLIENT = 0x07;

	private static final int LB_TARGET_NET_ADDRESS = 0x01;
	private static final int LB_LOAD_BALANCE_INFO = 0x02;
	private static final int LB_USERNAME = 0x04;
	private static final int LB_DOMAIN = 0x08;
	private static final int LB_NOREDIRECT = 0x80;

	/** TPKT, X.224 data and the MCS Send Data Request with a two-byte length */
	private static final int MCS_HEADER = 15;

	private static final int CONNECT_TIMEOUT = 10000;

	public boolean encryption;

	private RdpConfig cfg;
	private ChannelFactory channels;

	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	private int userId;
	private int ioChannel;
	private int[] channelIds = new int[0];

	private int encryptionMethod;
	private byte[] serverRandom;
	private byte[] clientRandom = new byte[32];
	private SessionKeys keys;

	/** the public key of the server's certificate, and the length of its modulus in bytes */
	private BigInteger exponent;
	private BigInteger modulus;
	private int modulusLength;

	public SecureLayer(ChannelFactory channels, RdpConfig cfg) {
		this.channels = channels;
		this.cfg = cfg;
	}

	public void connect(String server, int flags, String domain, String username, String password, String command,
			String directory) throws IOException, RdpException, CryptoException {
		int port = 3389;
		int colon = server.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		socket = SocketTool.createSocket(server, port, CONNECT_TIMEOUT);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();

		int selectedProtocol = sendConnectionRequest();
		sendConnectInitial(selectedProtocol);
		DataView data = receiveTpkt();
		processConnectResponse(data);

		// Erect Domain and Attach User
		sendMcs(new byte[] { 0x04, 0x01, 0x00, 0x01, 0x00 });
		sendMcs(new byte[] { 0x28 });
		data = receiveTpkt();
		checkConfirm(data, 11, "MCS Attach User failed");
		userId = data.getBigEndian16();

		joinChannel(userId + 1001);
		joinChannel(ioChannel);
		for (int id : channelIds) {
			joinChannel(id);
		}

		if (encryption) {
			new SecureRandom().nextBytes(clientRandom);
			sendSecurityExchange();
			keys = new SessionKeys(clientRandom, serverRandom, encryptionMethod);
		}
		sendClientInfo(flags, domain, username, password, command, directory);
		processLicensing();
	}

	/** X.224 Connection Request asking for PROTOCOL_RDP; returns the protocol the server chose. */
	private int sendConnectionRequest() throws IOException, RdpException {
		byte[] request = { 0x03, 0x00, 0x00, 0x13, 0x0e, (byte) 0xe0, 0x00, 0x00, 0x00, 0x00, 0x00,
				// RDP_NEG_REQ
				0x01, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00 };
		out.write(request);
		out.flush();

		// X.224 Connection Confirm: length, code, references and class, then RDP_NEG_RSP or RDP_NEG_FAILURE
		DataView data = readTpkt();
		data.skipPosition(7);
		if (data.getPosition() + 8 > data.getEnd()) {
			return 0;
		}
		int type = data.getByte();
		data.skipPosition(3);
		int value = data.getLittleEndian32();
		if (type == 3) {
			throw new RdpException("The server refused PROTOCOL_RDP, negotiation failure code " + value);
		}
		return value;
	}

	/** MCS Connect-Initial with the GCC Conference Create Request and the client data blocks. */
	private void sendConnectInitial(int selectedProtocol) throws IOException {
		int count = channels.getChannelCount();
		DataView ud = new DataView(216 + 12 + 8 + 12 * count);

		// TS_UD_CS_CORE
		ud.setLittleEndian16(0xc001);
		ud.setLittleEndian16(216);
		ud.setLittleEndian32(0x00080004);
		ud.setLittleEndian16(cfg.width);
		ud.setLittleEndian16(cfg.height);
		ud.setLittleEndian16(0xca01);
		ud.setLittleEndian16(0xaa03);
		ud.setLittleEndian32(cfg.keylayout);
		ud.setLittleEndian32(2600);
		byte[] name = Arrays.copyOf(cfg.hostname.getBytes(StandardCharsets.UTF_16LE), 30);
		ud.setBytes(name);
		ud.skipPosition(2);
		ud.setLittleEndian32(cfg.keyboard_type);
		ud.setLittleEndian32(cfg.keyboard_subtype);
		ud.setLittleEndian32(cfg.keyboard_functionkeys);
		ud.skipPosition(64);
		ud.setLittleEndian16(0xca01);
		ud.setLittleEndian16(1);
		ud.setLittleEndian32(0);
		ud.setLittleEndian16(cfg.server_bpp == 32 ? 24 : cfg.server_bpp);
		// 24, 16, 15 and 32 bpp
		ud.setLittleEndian16(0x0f);
		// RNS_UD_CS_SUPPORT_ERRINFO_PDU, and RNS_UD_CS_WANT_32BPP_SESSION at 32 bpp
		ud.setLittleEndian16(cfg.server_bpp == 32 ? 0x03 : 0x01);
		ud.skipPosition(64 + 2);
		ud.setLittleEndian32(selectedProtocol);

		// TS_UD_CS_SEC: 40-, 128- and 56-bit
		ud.setLittleEndian16(0xc002);
		ud.setLittleEndian16(12);
		ud.setLittleEndian32(SessionKeys.ENCRYPTION_METHOD_40BIT | SessionKeys.ENCRYPTION_METHOD_128BIT
				| SessionKeys.ENCRYPTION_METHOD_56BIT);
		ud.setLittleEndian32(0);

		// TS_UD_CS_NET
		ud.setLittleEndian16(0xc003);
		ud.setLittleEndian16(8 + 12 * count);
		ud.setLittleEndian32(count);
		for (int i = 0; i < count; i++) {
			ud.setBytes(Arrays.copyOf(channels.getChannelName(i).getBytes(StandardCharsets.US_ASCII), 8));
			// CHANNEL_OPTION_INITIALIZED
			ud.setLittleEndian32(0x80000000);
		}

		int udLength = ud.getPosition();
		int gccLength = 7 + 2 + 12 + 2 + udLength;
		// the Connect-Initial up to its userData takes 97 bytes
		DataView data = new DataView(7 + 5 + 97 + gccLength);
		data.setBytes(new byte[] { 0x03, 0x00 });
		setBigEndian16(data, data.getCapacity());
		data.setBytes(new byte[] { 0x02, (byte) 0xf0, (byte) 0x80, 0x7f, 0x65, (byte) 0x82 });
		setBigEndian16(data, 97 + gccLength);
		data.setBytes(new byte[] { 0x04, 0x01, 0x01, 0x04, 0x01, 0x01, 0x01, 0x01, (byte) 0xff });
		setDomainParameters(data, 34, 2, 0, 1, 0, 1, 0xffff, 2);
		setDomainParameters(data, 1, 1, 1, 1, 0, 1, 0x420, 2);
		setDomainParameters(data, 0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2);
		data.setBytes(new byte[] { 0x04, (byte) 0x82 });
		setBigEndian16(data, gccLength);

		// GCC Conference Create Request in T.124 ConnectData, the user data under the "Duca" key
		data.setBytes(new byte[] { 0x00, 0x05, 0x00, 0x14, 0x7c, 0x00, 0x01 });
		setBigEndian16(data, 0x8000 | (14 + udLength));
		data.setBytes(new byte[] { 0x00, 0x08, 0x00, 0x10, 0x00, 0x01, (byte) 0xc0, 0x00, 'D', 'u', 'c', 'a' });
		setBigEndian16(data, 0x8000 | udLength);
		data.setBytes(Arrays.copyOf(ud.getData(), udLength));

		out.write(data.getData());
		out.flush();
	}

	private static void setDomainParameters(DataView data, int... values) {
		int length = 0;
		for (int v : values) {
			length += v > 0x7f ? 4 : 3;
		}
		data.setByte(0x30);
		data.setByte(length);
		for (int v : values) {
			data.setByte(0x02);
			if (v > 0x7f) {
				data.setByte(2);
				setBigEndian16(data, v);
			} else {
				data.setByte(1);
				data.setByte(v);
			}
		}
	}

	private static void setBigEndian16(DataView data, int value) {
		data.setByte(value >> 8);
		data.setByte(value);
	}

	/** MCS Connect-Response: the server core, security and network data. */
	private void processConnectResponse(DataView data) throws RdpException, CryptoException {
		// the Connect-Response tag and length, then its result
		data.skipPosition(2);
		getBerLength(data);
		data.skipPosition(2);
		int result = data.getByte();
		if (result != 0) {
			throw new RdpException("MCS Connect-Response result " + result);
		}
		// calledConnectId, domainParameters, then the userData octet string
		data.skipPosition(1);
		data.skipPosition(getBerLength(data));
		data.skipPosition(1);
		data.skipPosition(getBerLength(data));
		data.skipPosition(1);
		getBerLength(data);

		// GCC Conference Create Response: the user data follow the "McDn" key
		byte[] b = data.getData();
		int p = data.getPosition();
		while (b[p] != 'M' || b[p + 1] != 'c' || b[p + 2] != 'D' || b[p + 3] != 'n') {
			p++;
		}
		data.setPosition(p + 4);
		int length = data.getByte();
		if ((length & 0x80) != 0) {
			length = ((length & 0x7f) << 8) | data.getByte();
		}
		int end = data.getPosition() + length;
		while (data.getPosition() < end) {
			int start = data.getPosition();
			int type = data.getLittleEndian16();
			int blockLength = data.getLittleEndian16();
			if (type == 0x0c02) {
				processSecurityData(data);
			} else if (type == 0x0c03) {
				ioChannel = data.getLittleEndian16();
				channelIds = new int[data.getLittleEndian16()];
				for (int i = 0; i < channelIds.length; i++) {
					channelIds[i] = data.getLittleEndian16();
				}
			}
			data.setPosition(start + blockLength);
		}
	}

	private static int getBerLength(DataView data) {
		int length = data.getByte();
		if ((length & 0x80) != 0) {
			int n = length & 0x7f;
			length = 0;
			for (int i = 0; i < n; i++) {
				length = (length << 8) | data.getByte();
			}
		}
		return length;
	}

	/** TS_UD_SC_SEC1: the method, the server random and the public key of its certificate. */
	private void processSecurityData(DataView data) throws RdpException, CryptoException {
		encryptionMethod = data.getLittleEndian32();
		int encryptionLevel = data.getLittleEndian32();
		encryption = encryptionMethod != 0 && encryptionLevel != 0;
		if (!encryption) {
			return;
		}
		int randomLength = data.getLittleEndian32();
		int certLength = data.getLittleEndian32();
		serverRandom = data.getBytes(randomLength);
		readCertificate(data, certLength);
	}

	/** The public key of a proprietary certificate or of the last certificate of an X.509 chain. */
	private void readCertificate(DataView data, int certLength) throws RdpException, CryptoException {
		int certEnd = data.getPosition() + certLength;
		int version = data.getLittleEndian32() & 0x7fffffff;
		if (version == 1) {
			// proprietary certificate: dwSigAlgId, dwKeyAlgId, wPublicKeyBlobType, wPublicKeyBlobLen
			data.skipPosition(12);
			// RSA_PUBLIC_KEY: magic, keylen, bitlen, datalen, pubExp, modulus
			data.skipPosition(4);
			int keyLength = data.getLittleEndian32();
			data.skipPosition(8);
			exponent = BigInteger.valueOf(data.getLittleEndian32() & 0xffffffffL);
			modulus = new BigInteger(1, reverse(data.getBytes(keyLength - 8)));
			modulusLength = keyLength - 8;
		} else if (version == 2) {
			// X.509 chain: the server's own certificate is the last one
			int count = data.getLittleEndian32();
			byte[] cert = null;
			for (int i = 0; i < count; i++) {
				cert = data.getBytes(data.getLittleEndian32());
			}
			try {
				RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
				exponent = key.getPublicExponent();
				modulus = key.getModulus();
				modulusLength = (modulus.bitLength() + 7) / 8;
			} catch (GeneralSecurityException e) {
				throw new CryptoException("Server certificate: " + e);
			}
		} else {
			throw new RdpException("Unknown server certificate version " + version);
		}
		data.setPosition(certEnd);
	}

	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	private void joinChannel(int channel) throws IOException, RdpException, CryptoException {
		DataView request = new DataView(5);
		request.setByte(0x38);
		setBigEndian16(request, userId);
		setBigEndian16(request, channel);
		sendMcs(request.getData());
		checkConfirm(receiveTpkt(), 15, "MCS Channel Join failed for channel " + channel);
	}

	/** An Attach User or Channel Join Confirm: its choice, then a 4-bit result that must be 0. */
	private static void checkConfirm(DataView data, int choice, String failure) throws RdpException {
		int b = data.getByte();
		if ((b >> 2) != choice || (b & 1) != 0 || (data.getByte() & 0xe0) != 0) {
			throw new RdpException(failure);
		}
	}

	/** Encrypted with the server's public key: little-endian, as long as the modulus (5.3.4.1). */
	private byte[] encryptRsa(byte[] b) {
		BigInteger m = new BigInteger(1, reverse(b));
		return Arrays.copyOf(reverse(m.modPow(exponent, modulus).toByteArray()), modulusLength);
	}

	/** The client random, encrypted, with 8 bytes of padding. */
	private void sendSecurityExchange() throws IOException, RdpException, CryptoException {
		DataView data = new DataView(MCS_HEADER + 4 + 4 + modulusLength + 8);
		data.setPosition(MCS_HEADER + 4);
		data.setLittleEndian32(modulusLength + 8);
		data.setBytes(encryptRsa(clientRandom));
		data.skipPosition(8);
		data.markEnd();
		sendPdu(data, MCS_HEADER + 4, SEC_EXCHANGE_PKT);
	}

	/** Client Info PDU: TS_INFO_PACKET with the extended info. */
	private void sendClientInfo(int flags, String domain, String username, String password, String command,
			String directory) throws IOException, RdpException, CryptoException {
		byte[][] strings = { unicode(domain), unicode(username), unicode(password), unicode(command),
				unicode(directory) };
		byte[] address = unicode(socket.getLocalAddress().getHostAddress());
		int length = 18;
		for (byte[] s : strings) {
			length += s.length + 2;
		}
		length += 4 + address.length + 2 + 2 + 2 + 172 + 4 + 4 + 2 + (cfg.session != null ? 28 : 0);

		int start = MCS_HEADER + (encryption ? 12 : 4);
		DataView data = new DataView(start + length);
		data.setPosition(start);
		data.setLittleEndian32(cfg.keylayout);
		data.setLittleEndian32(flags);
		for (byte[] s : strings) {
			data.setLittleEndian16(s.length);
		}
		for (byte[] s : strings) {
			data.setBytes(s);
			data.skipPosition(2);
		}
		// AF_INET, the client address, an empty client directory, the time zone and session id
		data.setLittleEndian16(2);
		data.setLittleEndian16(address.length + 2);
		data.setBytes(address);
		data.skipPosition(2);
		data.setLittleEndian16(2);
		data.skipPosition(2 + 172 + 4);
		data.setLittleEndian32(cfg.performanceflags);
		if (cfg.session != null) {
			data.setLittleEndian16(28);
			data.setLittleEndian32(28);
			data.setLittleEndian32(1);
			data.setLittleEndian32(cfg.session.logId);
			data.setBytes(securityVerifier(cfg.session.random));
		} else {
			data.setLittleEndian16(0);
		}
		data.markEnd();
		sendPdu(data, start, encryption ? SEC_INFO_PKT | SEC_ENCRYPT : SEC_INFO_PKT);
	}

	private static byte[] unicode(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
	}

	/** HMAC-MD5 of the client random keyed with the server's auto-reconnect random (5.5). */
	private byte[] securityVerifier(byte[] arcRandom) throws CryptoException {
		try {
			Mac hmac = Mac.getInstance("HmacMD5");
			hmac.init(new SecretKeySpec(arcRandom, "HmacMD5"));
			return hmac.doFinal(clientRandom);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * Licensing (MS-RDPELE): a Server License Request is answered with a Client New License
	 * Request; then only the licence error PDU with STATUS_VALID_CLIENT lets the session go on.
	 */
	private void processLicensing() throws IOException, RdpException, CryptoException {
		DataView data = receiveIoPdu(true);
		if (data.getData()[data.getPosition()] == LICENSE_REQUEST) {
			sendNewLicenseRequest(data);
			data = receiveIoPdu(true);
		}
		int msgType = data.getByte();
		data.skipPosition(3);
		if (msgType == ERROR_ALERT) {
			int errorCode = data.getLittleEndian32();
			if (errorCode == STATUS_VALID_CLIENT) {
				return;
			}
			throw new RdpException("Licensing failed: ERROR_ALERT with error code 0x" + Integer.toHexString(errorCode));
		}
		throw new RdpException("Licensing failed: unsupported licensing message " + licenseMessageName(msgType));
	}

	/**
	 * Client New License Request: RSA key exchange, a client random, a premaster secret encrypted
	 * with the key of the licence request's certificate (or of the server's when it has none), the
	 * user and machine name.
	 */
	private void sendNewLicenseRequest(DataView request) throws IOException, RdpException, CryptoException {
		// preamble, ServerRandom, ProductInfo (dwVersion, company, product id), KeyExchangeList
		request.skipPosition(4 + 32 + 4);
		request.skipPosition(request.getLittleEndian32());
		request.skipPosition(request.getLittleEndian32());
		request.skipPosition(2);
		request.skipPosition(request.getLittleEndian16());
		request.skipPosition(2);
		int certLength = request.getLittleEndian16();
		if (certLength > 0) {
			readCertificate(request, certLength);
		}

		SecureRandom random = new SecureRandom();
		byte[] licenseRandom = new byte[32];
		random.nextBytes(licenseRandom);
		byte[] preMasterSecret = new byte[48];
		random.nextBytes(preMasterSecret);
		byte[] user = (cfg.username + '\0').getBytes(StandardCharsets.US_ASCII);
		byte[] machine = (cfg.hostname + '\0').getBytes(StandardCharsets.US_ASCII);
		int length = 4 + 4 + 4 + 32 + 4 + modulusLength + 8 + 4 + user.length + 4 + machine.length;

		DataView data = new DataView(MCS_HEADER + 4 + length);
		data.setPosition(MCS_HEADER + 4);
		data.setByte(NEW_LICENSE_REQUEST);
		data.setByte(PREAMBLE_VERSION_3_0);
		data.setLittleEndian16(length);
		data.setLittleEndian32(KEY_EXCHANGE_ALG_RSA);
		data.setLittleEndian32(CLIENT_PLATFORM_ID);
		data.setBytes(licenseRandom);
		data.setLittleEndian16(BB_RANDOM_BLOB);
		data.setLittleEndian16(modulusLength + 8);
		data.setBytes(encryptRsa(preMasterSecret));
		data.skipPosition(8);
		data.setLittleEndian16(BB_CLIENT_USER_NAME_BLOB);
		data.setLittleEndian16(user.length);
		data.setBytes(user);
		data.setLittleEndian16(BB_CLIENT_MACHINE_NAME_BLOB);
		data.setLittleEndian16(machine.length);
		data.setBytes(machine);
		data.markEnd();
		sendPdu(data, MCS_HEADER + 4, SEC_LICENSE_PKT);
	}

	private static String licenseMessageName(int msgType) {
		switch (msgType) {
		case 0x01:
			return "LICENSE_REQUEST";
		case 0x02:
			return "PLATFORM_CHALLENGE";
		case 0x03:
			return "NEW_LICENSE";
		case 0x04:
			return "UPGRADE_LICENSE";
		default:
			return "0x" + Integer.toHexString(msgType);
		}
	}

	public DataView init(int flags, int size) throws RdpException {
		int header = MCS_HEADER + securityHeaderLength(flags);
		DataView data = new DataView(header + size);
		data.setPosition(header);
		return data;
	}

	private int securityHeaderLength(int flags) {
		if (!encryption) {
			return 0;
		}
		return (flags & SEC_ENCRYPT) != 0 ? 12 : 4;
	}

	public synchronized void send(DataView data, int flags) throws RdpException, IOException, CryptoException {
		sendPdu(data, MCS_HEADER + securityHeaderLength(flags), encryption ? flags : 0);
	}

	/**
	 * Fills the headers in front of the payload at start (up to the end mark) and sends the PDU on
	 * the I/O channel; with security flags, a security header (and with SEC_ENCRYPT the MAC and
	 * RC4) comes before the payload.
	 */
	private synchronized void sendPdu(DataView data, int start, int flags) throws IOException, CryptoException {
		int end = data.getEnd();
		byte[] b = data.getData();
		if ((flags & SEC_ENCRYPT) != 0) {
			byte[] mac = keys.sign(b, start, end - start);
			keys.encrypt(b, start, end - start);
			System.arraycopy(mac, 0, b, start - 8, 8);
			start -= 12;
		} else if (flags != 0) {
			start -= 4;
		}
		if (flags != 0) {
			b[start] = (byte) flags;
			b[start + 1] = (byte) (flags >> 8);
			b[start + 2] = 0;
			b[start + 3] = 0;
		}
		DataView header = new DataView(b);
		header.setBytes(new byte[] { 0x03, 0x00 });
		setBigEndian16(header, end);
		header.setBytes(new byte[] { 0x02, (byte) 0xf0, (byte) 0x80, 0x64 });
		setBigEndian16(header, userId);
		setBigEndian16(header, ioChannel);
		header.setByte(0x70);
		setBigEndian16(header, 0x8000 | (end - MCS_HEADER));
		out.write(b, 0, end);
		out.flush();
	}

	private void sendMcs(byte[] pdu) throws IOException {
		byte[] b = new byte[7 + pdu.length];
		b[0] = 0x03;
		b[2] = (byte) (b.length >> 8);
		b[3] = (byte) b.length;
		b[4] = 0x02;
		b[5] = (byte) 0xf0;
		b[6] = (byte) 0x80;
		System.arraycopy(pdu, 0, b, 7, pdu.length);
		out.write(b);
		out.flush();
	}

	public DataView receive() throws IOException, RdpException, CryptoException {
		return receiveIoPdu(false);
	}

	/**
	 * The next slow-path PDU on the I/O channel without its security header; fast-path output
	 * goes to the layer meanwhile. Without encryption only licensing PDUs have a security header.
	 */
	private DataView receiveIoPdu(boolean licensing) throws IOException, RdpException, CryptoException {
		while (true) {
			DataView data = receiveTpkt();
			int type = data.getByte() >> 2;
			if (type == 8) {
				throw new IOException("The server ended the session (MCS Disconnect Provider Ultimatum)");
			}
			if (type != 26) {
				continue;
			}
			data.skipPosition(2);
			int channel = data.getBigEndian16();
			data.skipPosition(1);
			int length = data.getByte();
			if ((length & 0x80) != 0) {
				data.skipPosition(1);
			}
			if (channel != ioChannel) {
				continue;
			}
			if (encryption || licensing) {
				int flags = data.getLittleEndian16();
				data.skipPosition(2);
				if ((flags & SEC_ENCRYPT) != 0) {
					decryptBuffer(data);
				}
			}
			return data;
		}
	}

	/**
	 * Reads the next TPKT and returns it positioned after its X.224 data header; a fast-path PDU
	 * read meanwhile goes to the layer.
	 */
	private DataView receiveTpkt() throws IOException, RdpException, CryptoException {
		while (true) {
			int header = readByte();
			if (header == 3) {
				DataView data = readRest(header);
				data.skipPosition(3);
				return data;
			}
			int length = readByte();
			int read = 2;
			if ((length & 0x80) != 0) {
				length = ((length & 0x7f) << 8) | readByte();
				read = 3;
			}
			byte[] b = new byte[length];
			in.readFully(b, read, length - read);
			DataView data = new DataView(b);
			data.setPosition(read);
			try {
				cfg.rdp.process(data, header);
			} catch (OrderException e) {
				throw new RdpException(e);
			}
		}
	}

	private DataView readTpkt() throws IOException {
		return readRest(readByte());
	}

	/** the rest of a TPKT whose first byte was read, positioned after the TPKT header */
	private DataView readRest(int version) throws IOException {
		byte[] head = new byte[3];
		in.readFully(head);
		int length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
		byte[] b = new byte[length];
		b[0] = (byte) version;
		System.arraycopy(head, 0, b, 1, 3);
		in.readFully(b, 4, length - 4);
		DataView data = new DataView(b);
		data.setPosition(4);
		return data;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("The server closed the connection");
		}
		return b;
	}

	public void disconnect() {
		try {
			sendMcs(new byte[] { 0x21, (byte) 0x80 });
		} catch (IOException e) {
			// the connection is going anyway
		}
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to close
		}
	}

	public int getUserID() {
		return userId;
	}

	public int getIOSecrityHeaderLen() {
		return encryption ? 8 : 0;
	}

	/**
	 * Sends a fast-path input PDU: header byte, length byte, the room for the MAC, then the events,
	 * which are signed and encrypted when the session is.
	 */
	public synchronized void sendFastPathInput(DataView data) throws RdpException, IOException, CryptoException {
		byte[] b = data.getData();
		int end = data.getEnd();
		if (encryption) {
			System.arraycopy(keys.sign(b, 10, end - 10), 0, b, 2, 8);
			keys.encrypt(b, 10, end - 10);
		}
		out.write(b, 0, end);
		out.flush();
	}

	/** Checks the MAC at the position and decrypts what follows it up to the end, in place. */
	public void decryptBuffer(DataView data) throws CryptoException {
		byte[] mac = data.getBytes(8);
		int start = data.getPosition();
		int length = data.getEnd() - start;
		keys.decrypt(data.getData(), start, length);
		if (!Arrays.equals(mac, keys.sign(data.getData(), start, length))) {
			throw new CryptoException("MAC signature mismatch");
		}
	}

	/**
	 * Reads a Server Redirection Packet into cfg: the target address, user name and domain; says
	 * whether the client is to reconnect.
	 */
	public static boolean processRedirectionPDU(DataView data, RdpConfig cfg) throws RdpException {
		data.skipPosition(8); // flags, length, session id
		int redirFlags = data.getLittleEndian32();
		if ((redirFlags & LB_TARGET_NET_ADDRESS) != 0) {
			cfg.server = getRedirectionString(data);
		}
		if ((redirFlags & LB_LOAD_BALANCE_INFO) != 0) {
			data.skipPosition(data.getLittleEndian32());
		}
		if ((redirFlags & LB_USERNAME) != 0) {
			cfg.username = getRedirectionString(data);
		}
		if ((redirFlags & LB_DOMAIN) != 0) {
			cfg.domain = getRedirectionString(data);
		}
		return (redirFlags & LB_NOREDIRECT) == 0;
	}

	/** a length-prefixed UTF-16 string with its terminating null */
	private static String getRedirectionString(DataView data) {
		String s = data.getUnicodeString(data.getLittleEndian32());
		int nul = s.indexOf('\0');
		return nul >= 0 ? s.substring(0, nul) : s;
	}
}
