/*
 * Base for one request to a Broadlink device. A subclass supplies the command code and payload.
 * buildPacket zero-pads the payload, AES-CBC encrypts it with the gateway's current key and wraps
 * it in a 56-byte header, and the gateway sends the result. The gateway then passes the reply to
 * setResponse, which keeps the raw bytes and decrypts everything after the header with the same
 * key and vector. Subclasses read results through getResponse and getRawResponse.
 */
package ch.cec.ircontrol.broadlink;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public abstract class BroadlinkOperation {

	private static String ALGORITHM = "AES";
	private static String TRANSFORMATION = "AES/CBC/NoPadding";
	/**
	 * The same vector is used to encrypt and to decrypt every packet.
	 */
	private static byte[] INITIAL_VECTOR = new byte[] { 0x56, 0x2e, 0x17, (byte) 0x99, 0x6d, 0x09, 0x3d, 0x28, (byte) 0xdd, (byte) 0xb3, (byte) 0xba, 0x69, 0x5a, 0x2e, 0x6f, 0x58 };

	protected abstract byte getCommandCode();

	private BroadlinkGateway gateway;
	private byte[] response;
	private byte[] rawResponse;

	/**
	 * Set when the reply is missing, shorter than 56 bytes or fails to decrypt; it stays false if
	 * setResponse was never called.
	 */
	public boolean decodeFailed = false;

	protected abstract byte[] getPayload();

	/**
	 * Zero-pads the payload to a multiple of 16 because the cipher uses no padding, so 20 bytes
	 * become 32. Any exception, for example a key of unusable length, is logged and yields null.
	 */
	protected byte[] buildPacket(byte[] payload) {
		byte[] packet = null;
		try {
			int packLen = payload.length % 16;
			if (packLen != 0) {
				// payload must be block size * n
				int newSize = payload.length + (16 - packLen);
				byte[] newPayload = new byte[newSize];
				for (int i = 0; i < payload.length; ++i) {
					newPayload[i] = payload[i];
				}
				payload = newPayload;
			}
			byte[] encrypted = encrypt(gateway.getKey(), INITIAL_VECTOR, payload);
			packet = new byte[56 + encrypted.length];
			packet[0x00] = 0x5a;
			packet[0x01] = (byte) 0xa5;
			packet[0x02] = (byte) 0xaa;
			packet[0x03] = 0x55;
			packet[0x04] = 0x5a;
			packet[0x05] = (byte) 0xa5;
			packet[0x06] = (byte) 0xaa;
			packet[0x07] = 0x55;
			packet[0x24] = 0x2a;
			packet[0x25] = 0x27;
			packet[0x26] = (byte) getCommandCode();
			int sequenceNumber = gateway.nextSequenceNumber();
			// Sequence number little-endian; only bits 0-15 are kept.
			packet[0x28] = (byte) (sequenceNumber & 0xff);
			packet[0x29] = (byte) (sequenceNumber >> 8);
			packet[0x2a] = 0x52;
			packet[0x2b] = 0x4a;
			packet[0x2c] = (byte) 0xf4;
			packet[0x2d] = 0x34;
			packet[0x2e] = (byte) 0xea;
			packet[0x2f] = 0x34;
			byte[] deviceId = gateway.getDeviceId();
			packet[0x30] = deviceId[0]; 
			packet[0x31] = deviceId[1];
			packet[0x32] = deviceId[2];
			packet[0x33] = deviceId[3];
			// Sum of the padded plaintext bytes, starting from 0xbeaf, stored little-endian at
			// 0x34-0x35. For a payload of 0x1a followed by zeros, 0xbeaf + 0x1a = 0xbec9, so 0x34
			// = 0xc9 and 0x35 = 0xbe.
			int sum = 0xbeaf;
			for (int i = 0; i < payload.length; ++i) {
				sum += payload[i] & 0xff;
			}
			packet[0x34] = (byte) (sum & 0xff);
			packet[0x35] = (byte) (sum >> 8);
			System.arraycopy(encrypted, 0, packet, 56, encrypted.length);
			// Check sum
			int checksum = 0xbeaf;
			for (int i = 0; i < packet.length; ++i) {
				checksum = checksum + (packet[i]&0xff);
				checksum = checksum & 0xffff;
			}
			packet[0x20] = (byte) (checksum & 0xff);
			packet[0x21] = (byte) (checksum >> 8);
			return packet;
		} catch (Exception e) {
			Log.logThrowable("Error while processing Broadlink Operation", LogCategory.GATEWAYCOMM, e);
		}
		return null;
	}

	/**
	 * Creates a new cipher per call; with NoPadding, input whose length is not a multiple of 16
	 * makes doFinal throw.
	 */
	private byte[] crypt(int cryptMode, byte[] keyBytes, byte[] IV, byte[] payload)
		throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		Key key = new SecretKeySpec(keyBytes, ALGORITHM);
		cipher.init(cryptMode, key, new IvParameterSpec(IV));
		return cipher.doFinal(payload);
	}

	public BroadlinkOperation(BroadlinkGateway gw) {
		this.gateway = gw;
	}

	public byte[] encrypt(byte[] keyBytes, byte[] IV, byte[] payload)
		throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {
		return crypt(Cipher.ENCRYPT_MODE, keyBytes, IV, payload);
	}

	/**
	 * Called to set the received information into this operation.
	 */
	public void setResponse(byte[] received) {
		// Replies shorter than the 56-byte header mark a decode failure and leave both response
		// arrays null.
		if (received == null || received.length < 56) {
			decodeFailed = true;
			return;
		}
		decodeResponse(received);
	}

	public byte[] decrypt(byte[] keyBytes, byte[] IV, byte[] encryptedBytes)
		throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {
		return crypt(Cipher.DECRYPT_MODE, keyBytes, IV, encryptedBytes);
	}

	private void decodeResponse(byte[] received) {
		// Stored before decryption, so getRawResponse is non-null whenever at least 56 bytes
		// arrived, even if decryption then fails.
		rawResponse = received;
		// Everything from offset 0x38 (56) on is the encrypted body, and its length must be a
		// multiple of 16 to decrypt.
		byte[] payload = new byte[received.length - 0x38];
		// payload without header
		for (int i = 0x38; i < received.length; ++i) {
			payload[i - 0x38] = received[i];
		}
		try {
			response = decrypt(gateway.getKey(), INITIAL_VECTOR, payload);
		} catch (Exception e) {
			Log.logThrowable("Error while decoding Broadlink payload", LogCategory.GATEWAYCOMM, e);
			decodeFailed = true;
		}
	}

	public boolean hasDecodeFailed() {
		return decodeFailed;
	}

	public byte[] getResponse() {
		return response;
	}

	public byte[] getRawResponse() {
		return rawResponse;
	}

}
