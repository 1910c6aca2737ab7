package net.renvatec.secure.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session keys of Standard RDP Security (MS-RDPBCGR 5.3.5 to 5.3.7): derived from the client
 * and server random, they sign, encrypt and decrypt with RC4, and each direction gets a new key
 * after 4096 packets.
 */
public class SessionKeys {

	public static final int ENCRYPTION_METHOD_40BIT = 0x01;
	public static final int ENCRYPTION_METHOD_128BIT = 0x02;
	public static final int ENCRYPTION_METHOD_56BIT = 0x08;

	private static final byte[] PAD1 = filled(0x36, 40);
	private static final byte[] PAD2 = filled(0x5c, 48);

	private final int method;

	private byte[] macKey;

	private Direction encrypt;
	private Direction decrypt;

	/** one direction: its first key, its current key, the RC4 state and how many packets it took */
	private class Direction {
		byte[] initialKey;
		byte[] key;
		Cipher rc4;
		int count;

		Direction(byte[] key) throws CryptoException {
			initialKey = key;
			this.key = key;
			rc4 = rc4(key);
		}

		void crypt(byte[] data, int offset, int length) throws CryptoException {
			if (count == 4096) {
				key = updateKey(initialKey, key);
				rc4 = rc4(key);
				count = 0;
			}
			System.arraycopy(rc4.update(data, offset, length), 0, data, offset, length);
			count++;
		}
	}

	public SessionKeys(byte[] clientRandom, byte[] serverRandom, int encryptionMethod) throws CryptoException {
		method = encryptionMethod;
		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = blob(preMaster, 'A', clientRandom, serverRandom);
		byte[] keyBlob = blob(master, 'X', clientRandom, serverRandom);

		macKey = reduce(Arrays.copyOfRange(keyBlob, 0, 16));
		// the server decrypts what the client encrypts
		encrypt = new Direction(reduce(finalHash(Arrays.copyOfRange(keyBlob, 32, 48), clientRandom, serverRandom)));
		decrypt = new Direction(reduce(finalHash(Arrays.copyOfRange(keyBlob, 16, 32), clientRandom, serverRandom)));
	}

	/** The 8-byte MAC of length bytes at offset (5.3.6.1). */
	public byte[] sign(byte[] data, int offset, int length) throws CryptoException {
		MessageDigest sha = digest("SHA-1");
		sha.update(macKey);
		sha.update(PAD1);
		sha.update(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
		sha.update(data, offset, length);
		MessageDigest md5 = digest("MD5");
		md5.update(macKey);
		md5.update(PAD2);
		md5.update(sha.digest());
		return Arrays.copyOf(md5.digest(), 8);
	}

	public void encrypt(byte[] data, int offset, int length) throws CryptoException {
		encrypt.crypt(data, offset, length);
	}

	public void decrypt(byte[] data, int offset, int length) throws CryptoException {
		decrypt.crypt(data, offset, length);
	}

	/** MasterSecret or SessionKeyBlob: SaltedHash of 'A', 'BB', 'CCC' (or 'X', 'YY', 'ZZZ'). */
	private static byte[] blob(byte[] secret, char first, byte[] clientRandom, byte[] serverRandom)
			throws CryptoException {
		byte[] out = new byte[48];
		for (int i = 0; i < 3; i++) {
			MessageDigest sha = digest("SHA-1");
			sha.update(filled(first + i, i + 1));
			sha.update(secret);
			sha.update(clientRandom);
			sha.update(serverRandom);
			MessageDigest md5 = digest("MD5");
			md5.update(secret);
			md5.update(sha.digest());
			System.arraycopy(md5.digest(), 0, out, i * 16, 16);
		}
		return out;
	}

	private static byte[] finalHash(byte[] key, byte[] clientRandom, byte[] serverRandom) throws CryptoException {
		MessageDigest md5 = digest("MD5");
		md5.update(key);
		md5.update(clientRandom);
		md5.update(serverRandom);
		return md5.digest();
	}

	/** A 128-bit key as the method uses it: 40- and 56-bit keys are 8 bytes with a salt in front. */
	private byte[] reduce(byte[] key128) {
		if (method == ENCRYPTION_METHOD_128BIT) {
			return key128;
		}
		byte[] key = Arrays.copyOf(key128, 8);
		key[0] = (byte) 0xd1;
		if (method == ENCRYPTION_METHOD_40BIT) {
			key[1] = 0x26;
			key[2] = (byte) 0x9e;
		}
		return key;
	}

	/** The next key of a direction (5.3.7.1). */
	private byte[] updateKey(byte[] initialKey, byte[] currentKey) throws CryptoException {
		MessageDigest sha = digest("SHA-1");
		sha.update(initialKey);
		sha.update(PAD1);
		sha.update(currentKey);
		MessageDigest md5 = digest("MD5");
		md5.update(initialKey);
		md5.update(PAD2);
		md5.update(sha.digest());
		byte[] tempKey = Arrays.copyOf(md5.digest(), initialKey.length);
		return reduce(rc4(tempKey).update(tempKey));
	}

	private static Cipher rc4(byte[] key) throws CryptoException {
		try {
			Cipher c = Cipher.getInstance("ARCFOUR");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return c;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.toString());
		}
	}

	private static MessageDigest digest(String name) throws CryptoException {
		try {
			return MessageDigest.getInstance(name);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.toString());
		}
	}

	private static byte[] filled(int value, int count) {
		byte[] b = new byte[count];
		Arrays.fill(b, (byte) value);
		return b;
	}
}
