/*
 * Sends and receives IRControl archive files over a plain TCP socket. A transfer is a 64-byte
 * header followed by the raw file bytes. The receiver saves the bytes to a temp file, has the
 * archive loaded on the UI thread, and replies with a confirmation header carrying the same
 * length, which sendFile waits for before reporting success. startServer runs the accept loop on a
 * pool thread and blocks its caller until the socket is bound or about five seconds pass. stop
 * clears running and closes the socket to end that loop, and connections are handled one at a time
 * on the accept thread.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WifiTransferServer {
	
	/**
	 * handleConnection calls onTransferStarted on the server thread before the payload is read. It
	 * calls onFileReceived on the UI thread after ArchiveManager has loaded the archive, and skips
	 * it if loading throws.
	 */
	public interface TransferListener {
		public void onTransferStarted();
		public void onFileReceived(File file);
	}

	// 64-byte header: type byte followed by the little-endian payload length
	private class TransferHeader {
		private byte[] bytes;

		public TransferHeader(byte type, int length) {
			bytes = new byte[64];
			bytes[0] = type;
			// Example: a length of 300 (0x12C) gives bytes[1]=0x2C, bytes[2]=0x01 and
			// bytes[3]=bytes[4]=0. Bytes 5 to 63 stay zero.
			bytes[1] = (byte) (length & 0xff);
			bytes[2] = (byte) ((length >> 8) & 0xff);
			bytes[3] = (byte) ((length >> 16) & 0xff);
			bytes[4] = (byte) ((length >> 24) & 0xff);
		}

		public TransferHeader(File file) {
			bytes = new byte[64];
			int length = (int) file.length();
			bytes[0] = TYPE_TRANSFERFILE;
			bytes[1] = (byte) (length & 0xff);
			bytes[2] = (byte) ((length >> 8) & 0xff);
			bytes[3] = (byte) ((length >> 16) & 0xff);
			bytes[4] = (byte) ((length >> 24) & 0xff);
		}

		/**
		 * Fills the 64-byte buffer with a single read call. If that read throws, the buffer stays
		 * zeroed, so getType returns 0 and matches neither type constant.
		 */
		public TransferHeader(InputStream stream) {
			try {
				bytes = new byte[64];
				stream.read(bytes);
			} catch (Exception e) {
				// ignore
			}
		}

		public int getLength() {
			// Reassembles the little-endian length. Masking each byte with 0xff stops sign
			// extension for values above 127, so 0x2C,0x01,0,0 yields 300.
			return (bytes[1] & 0xff) + ((bytes[2] & 0xff) << 8) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 24);
		}

		public void writeTo(OutputStream stream) throws IOException {
			stream.write(bytes);
		}

		public byte getType() {
			return bytes[0];
		}

	}
	private final static byte TYPE_TRANSFERFILE = 1;
	private final static byte TYPE_TRANSFERCONFIRMATION = 2;
	
	/**
	 * This is the starting port. startServer adds one to it each time creating the server socket
	 * fails before any timeout, so getPort returns the port that was tried last.
	 */
	private int port = 45054;

	private volatile ServerSocket serverSocket;
	private boolean running;
	private boolean timedOut = false;

	private TransferListener listener;
	
	public WifiTransferServer(TransferListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies 4096-byte chunks into a new temp file until the stream ends or the header length is
	 * reached. For example, a 10000-byte payload takes reads of up to 4096 bytes each until
	 * overallread reaches 10000. Errors are logged and rethrown to handleConnection.
	 */
	private File receiveFile(final TransferHeader header, InputStream stream) throws IOException {
		try {
			File archiveFile = File.createTempFile("IRControlData", "zip");
			FileOutputStream output = new FileOutputStream(archiveFile);
			int read;
			byte[] bytes = new byte[4096];
			int overallread = 0;
			do {
				read = stream.read(bytes);
				if (read > 0) {
					output.write(bytes, 0, read);
				}
				overallread += read;
			} while ((read >= 0) && (overallread < header.getLength()));
			Log.log("WifiDirect received Transfer File (length:" + overallread+ ")", LogCategory.NETWORK);
			output.flush();
			return archiveFile;
		} catch (Exception e) {
			Log.logThrowable("WifiDirect Error while reading Transfer File", LogCategory.CORE, e);
			throw e;
		}
		
	}

	private void handleConnection(final Socket socket) {
		try {
			InputStream stream = socket.getInputStream();
			TransferHeader header = new TransferHeader(stream);
			if (header.getType() == TYPE_TRANSFERFILE) {
				Log.log("WifiServer Stream TYPE_TRANSFERFILE " + header.getLength() + " Bytes", LogCategory.CORE);
				listener.onTransferStarted();
				final File file = receiveFile(header, stream);
				// The accept thread waits for the UI-thread load, so the confirmation goes out
				// only after the archive has been processed. done is polled once a second, and the
				// posted task also interrupts this thread when it finishes.
				final boolean[] done = new boolean[] { false };
				final Thread thread = Thread.currentThread();
				ThreadPool.postToUiThread(new NoOpTask() {
					@Override
					public void run() {
						try {
							ArchiveManager.getInstance().loadArchive(file);
							listener.onFileReceived(file);
						} catch (Exception e) {
							Log.logThrowable("Error while processing WifiDirect import stream", LogCategory.CORE, e);
						}
						// done is set even when loading fails, so the sender still receives a
						// confirmation.
						done[0] = true;
						thread.interrupt();
					}
				});
				while (!done[0]) {
					ThreadPool.sleepQuietly(1000);
				}
				
				Log.log("WifiDirect send file transfer confirmation", LogCategory.NETWORK);
				OutputStream outStream = socket.getOutputStream();
				// The confirmation echoes the received length with type 2, but sendFile checks
				// only the type.
				TransferHeader answer = new TransferHeader(TYPE_TRANSFERCONFIRMATION, header.getLength());
				answer.writeTo(outStream);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while processing Transfer Data", LogCategory.NETWORK, e);
		}
	}

	public int getPort() {
		return port;
	}

	/**
	 * Connects, writes the header and streams the file in 4096-byte chunks, then blocks while
	 * reading the reply header. It returns true only when the reply has the confirmation type, and
	 * false for any other reply or an exception. The finally block closes the socket on every
	 * path.
	 */
	public boolean sendFile(final File archiveFile, final String ipAddress, final int port) {
		Socket socket = null;
		try {
			Log.log("WifiDirect send file to IP " + ipAddress + ":" + port, LogCategory.NETWORK);
			socket = new Socket(ipAddress, port);
			OutputStream stream = socket.getOutputStream();
			TransferHeader header = new TransferHeader(archiveFile);
			header.writeTo(stream);
			InputStream fileStream = new FileInputStream(archiveFile);
			byte[] bytes = new byte[4096];
			while (true) {
				int read = fileStream.read(bytes);
				if (read == -1) {
					break;
				}
				stream.write(bytes, 0, read);
			}
			Log.log("WifiDirect file sent completely", LogCategory.NETWORK);
			InputStream inputStream = socket.getInputStream();
			TransferHeader answer = new TransferHeader(inputStream);
			if (answer.getType() == TYPE_TRANSFERCONFIRMATION) {
				Log.log("WifiDirect send confirmation from other peer received", LogCategory.NETWORK);
				return true;
			}
		} catch (Exception e) {
			Log.logThrowable("WifiDirect Error while transfer file", LogCategory.NETWORK, e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public void startServer() {
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() throws IOException {
				// The outer loop recreates the server socket after a failure. The inner loop
				// accepts one connection at a time and finishes handling it before accepting the
				// next.
				running = true;
				while (running) {
					try {
						serverSocket = new ServerSocket(port);
						// The 20-second timeout makes accept return periodically so the loop can
						// see that stop has cleared running. Timeouts are logged only when
						// IRControlApplication.isFrogMode() is true.
						serverSocket.setSoTimeout(20000);
						while (running) {
							try {
								Socket socket = serverSocket.accept();
								Log.log("WifiDirect WifiServer connection from " + socket.getInetAddress().getHostAddress(), LogCategory.NETWORK);
								handleConnection(socket);
								socket.close();
							} catch (SocketTimeoutException e) {
								timedOut = true;
								if (IRControlApplication.isFrogMode()) {
									Log.log("Timeout on Wifi Server port " + port, LogCategory.NETWORK);
								}
							}
						}
					} catch (Exception e) {
						// A failure before any timeout, while still running, moves to the next
						// port, for example 45054 then 45055. After a timeout has occurred, errors
						// are logged with their stack trace and the same port is retried.
						if (timedOut) {
							Log.logThrowable("WifiServer Error", LogCategory.NETWORK, e);
						} else if (running) {
							Log.logWithoutThrowable("WifiDirect Error while creating Server Socket on port " + port + " (" + e.getMessage() + ")", LogCategory.NETWORK);
							port += 1;
						}
					}
				}
				if (!running && serverSocket != null) {
					if (!serverSocket.isClosed()) {
						serverSocket.close();
					}
					Log.logVerbose("Wifi Server stopped", LogCategory.NETWORK);
				}

			}
		}, "IRControl WifiServer");
		// Polls every 100 ms, up to 50 times (about five seconds), until the server thread has
		// published a bound socket.
		int time = 0;
		while (true) {
			ServerSocket current = serverSocket;
			if ((time >= 50) || ((current != null) && current.isBound())) {
				break;
			}
			ThreadPool.sleepQuietly(100);
			time++;
		}
		if (time == 50) {
			Log.logWithoutThrowable("Timeout while starting WifiServer", LogCategory.NETWORK);
		} else {
			Log.logVerbose("WifiServer started an port " + port, LogCategory.NETWORK);
		}
	}

	public void stop() {
		// running is cleared before the socket is closed, so the failing accept ends the server
		// loop instead of starting a retry.
		running = false;
		timedOut = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (Exception e) {
		}
	}
	
	

}
