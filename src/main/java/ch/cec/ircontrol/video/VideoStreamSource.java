/*
 * Splits a byte stream into image frames delimited by start and end markers and decodes each one
 * as a Bitmap. readFrame marks the buffered stream, scans for the start marker to size the header
 * before it, and parses that header for Content-Length. It then returns to the mark, skips the
 * header and reads exactly that many bytes. When the header has no usable length, the length is
 * found by scanning on for the end marker instead. The mark and all scans are bounded by
 * MAX_FRAME_SIZE, which is also the buffer size.
 */
package ch.cec.ircontrol.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VideoStreamSource extends DataInputStream {

	private final byte[] startMarker = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] endMarker = { (byte) 0xFF, (byte) 0xD9 };
	private int frameLength;
	private final static int MAX_FRAME_SIZE = 40100;

	public VideoStreamSource(InputStream in) {
		super(new BufferedInputStream(in, MAX_FRAME_SIZE));
		frameLength = -1;
	}

	/**
	 * Returns how many bytes were consumed up to and including the last marker byte, or -1 if no
	 * marker completes within MAX_FRAME_SIZE bytes; end of stream raises EOFException. For
	 * example, a two-byte marker whose second byte is the 102nd byte read returns 102, so
	 * findHeaderLength reports 100.
	 */
	private int findMarker(DataInputStream stream, byte[] markerBytes)
			throws IOException {
		int bytesRead, markerPosition, offset = 0;
		byte inByte, expectedByte;

		for (bytesRead = 0; bytesRead < MAX_FRAME_SIZE; bytesRead++) {
			inByte = (byte) stream.readUnsignedByte();
			markerPosition = offset;
			while (markerPosition < markerBytes.length) {
				expectedByte = markerBytes[markerPosition];
				if (inByte == expectedByte) {
					markerPosition++;
					offset = markerPosition;
					break;
				} else {
					offset = 0;
					markerPosition = 0;
					break;
				}
			}
			if (markerPosition == markerBytes.length)
				return ++bytesRead;
		}
		return -1;
	}

	/**
	 * Properties.load accepts "Key: value" lines, so HTTP-style headers parse. A missing
	 * Content-Length makes parseInt fail with NumberFormatException, which readFrame treats as the
	 * signal to fall back.
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		int length = Integer.parseInt(props.getProperty("Content-Length"));
		if (length < 0)
			throw new NumberFormatException("Negative Content-Length: " + length);
		return length;
	}

	private byte[] readFrameBytes(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid frame length: " + length);
		int chunkSize = Math.min(length, MAX_FRAME_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int count = read(buffer, 0, Math.min(remaining, buffer.length));
			if (count < 0)
				throw new EOFException();
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	private int findHeaderLength(DataInputStream stream, byte[] headerTagBytes)
			throws IOException {
		int offset = findMarker(stream, headerTagBytes);
		return (offset < 0) ? -1 : offset - headerTagBytes.length;
	}

	public Bitmap readFrame() throws IOException {
		mark(MAX_FRAME_SIZE);
		int headerLen = findHeaderLength(this, startMarker);
		reset();
		if (headerLen < 0)
			throw new IOException("Frame start marker not found");
		byte[] headerBytes = new byte[headerLen];
		readFully(headerBytes);

		try {
			frameLength = parseContentLength(headerBytes);
		} catch (NumberFormatException nfe) {
			frameLength = findMarker(this, endMarker);
		}

		// Returns to the mark, so the bytes the fallback scan consumed are read again as frame
		// data.
		reset();
		skipBytes(headerLen);
		byte[] frameBytes = readFrameBytes(frameLength);
		ByteArrayInputStream frameInputStream = new ByteArrayInputStream(
				frameBytes);
		return BitmapFactory.decodeStream(frameInputStream);
	}
}
