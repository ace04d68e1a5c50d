/*
 * Persists log entries to two files in the app's log directory and reads them back for display.
 * Callers queue entries through the level methods, and a single background thread started on first
 * use drains the queue into writeEntry. writeEntry appends a binary record to IRControl.powerlog
 * and its 8-byte start offset to IRControl.powerndx, so entry i spans from offset i to offset i+1,
 * and the last entry runs to the end of the file. The RandomAccessFile handles are shared static
 * state, opened lazily by writeEntry, readEntry and getEntryCount and closed by shrinkLog,
 * clearLogs and fatal writes. The static parsers decode the record header: 8-byte timestamp,
 * 4-byte level, 4-byte source code, one flag byte, then the message.
 */
package ch.cec.ircontrol.browse;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class Logger {

	/**
	 * Levels are ordered so a numeric comparison against logLevel filters them, and each value
	 * minus one indexes LEVEL_NAMES.
	 */
	public static int 						SYSTEM = 6;
	public static int 						FATAL = 5;
	public static int 						ERROR = 4;
	public static int 						WARNING = 3;
	public static int 						INFO = 2;
	public static int 						DEBUG = 1;
	public static String					TIME_FORMAT = "HH:mm:ss";
	
	
	private static ThreadPool.TaskThread	logThread = null;
	private static RandomAccessFile			logFile = null;
	private static RandomAccessFile			indexFile = null;  
	/**
	 * writeEntry drops entries below this level; the INFO default discards DEBUG.
	 */
	private static int 						logLevel = INFO;
	/**
	 * Shared between callers and the log thread; adds and polls happen under its own monitor.
	 */
	private static LinkedList<LogEntry> 	entries = new LinkedList<LogEntry>();
	/**
	 * Stored as the flag byte at offset 16; TYPE_EXCEPTION means a CRLF and a serialized throwable
	 * follow the message.
	 */
	public static byte 						TYPE_PLAIN = 0x01;
	public static byte 						TYPE_EXCEPTION = 0x02;
	
	private static boolean					consoleLog = false;
	
	private static LogFilter				filter = null;
	
	public final static String[] LEVEL_NAMES = new String[] {
		"DEBUG",
		"INFO",
		"WARNING",
		"ERROR",
		"FATAL",
		"SYSTEM"
	};
	
	/**
	 * Number of newest entries kept when the log is shrunk.
	 */
	private static int 						maxLines = 10000;
	/**
	 * Set by acquireLock and cleared only by releaseLock with the same object; acquireLock fails
	 * while it is non-null.
	 */
	private static Object					lock = null;
	/**
	 * Cleared by crash; the log thread returns on its next poll once it sees false.
	 */
	private static boolean					running = true;
	
	
	

	/**
	 * Creates the log thread under the queue lock, so concurrent first calls start only one
	 * thread, then interrupts it once the entry is queued.
	 */
	private static void enqueue(int level, LogCategory source, String message, Throwable e) {
		
		LogEntry entry = new LogEntry(level, source, message, e);
		
		synchronized (entries) {
			entries.add(entry); 
			if (logThread == null)
				startLogThread();
		}
		
		logThread.interrupt();
	}
	
	// turns off logging immediately
	public static synchronized void crash(String msg, LogCategory source, Throwable t) {
		// Stops the background writer, then writes the fatal entry directly on the calling thread;
		// entries still queued are no longer written, and as with any fatal entry writeEntry then
		// closes both files.
		running = false;
		
		if (logThread != null) {
			logThread.interrupt();
		}
		
		writeEntry(FATAL, source, msg, t);
	}
	
	
	private static class LogEntry {
		
		private int level; 
		private String message;
		private Throwable throwable;
		private LogCategory source;
		
		public LogEntry(int level, LogCategory source, String message, Throwable throwable) {
			this.level = level;
			this.source = source;
			this.message = message;
			this.throwable = throwable;
		}
		
		public int getLevel() {
			return level;
		}
		
		public String getMessage() {
			return message;
		}
		
		public Throwable getThrowable() {
			return throwable;
		}
	}
	
	
	/**
	 * Entry count is the index length divided by 8, opening the shared index handle if the file
	 * exists; a missing file or any error gives 0.
	 */
	public static synchronized int getEntryCount() {
		
		try {
			
			IRControlApplication.getInstance();
			String indexPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
			File index = new File(indexPath);
			
			// no entries without an index file
			if (indexFile == null) {
				
				if (!index.exists()) {
					return 0;
				}
				
				indexFile = new RandomAccessFile(indexPath, "rw");
			} 
			
			Long indexLength = indexFile.length();
			return (int) (indexLength / 8); 
			
		} catch (Exception e) {
		}
		
		return 0;
	}
	
	/**
	 * Java-serializes the throwable so it can be stored after the message; if serialization fails,
	 * the result is an empty array.
	 */
	private static byte[] serialize(Throwable e) {
		
		try {
			
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    ObjectOutputStream os = new ObjectOutputStream(out);
		    os.writeObject(e);
		    os.flush();
		    
		    byte[] result = out.toByteArray();
		    out.close();
		    
		    return result;
		    
		} catch (Exception ex) {
		}
		
		return new byte[0];
	}
	
	public static void error(String message, LogCategory source, Throwable throwable) {
		enqueue(ERROR, source, message, throwable);
	}

	public static void fatal(String message, LogCategory source, Throwable throwable) {
		enqueue(FATAL, source, message, throwable);
	}
	
	public static void warning(String message, LogCategory source) {
		enqueue(WARNING, source, message, null);
	}
	
	public static void info(String message, LogCategory source) {
		enqueue(INFO, source, message, null);
	}

	public static void debug(String message, LogCategory source) {
		enqueue(DEBUG, source, message, null);
	}

	public static void system(String message, LogCategory source) {
		enqueue(SYSTEM, source, message, null);
	}

	
	/**
	 * Atomic check-and-set, since this and releaseLock synchronize on the class.
	 */
	public static synchronized boolean acquireLock(Object creator) {
		
		if (lock != null) {
			return false;
		}
		
		lock = creator;
		return true;
	}
	
	
	/**
	 * Only the object that acquired the lock can release it, and a release interrupts the log
	 * thread.
	 */
	public static synchronized boolean releaseLock(Object creator) {
		
		if (lock == creator) {
			lock = null;
			logThread.interrupt();
			return true;
		}
		
		return false;
	}

	
	// Shrink logs to the last maxLines entries, guarded by the lock object
	private static void shrinkLog() {
		
		long start = new Date().getTime(); 
		
		boolean success = true;
		Object creator = new Object();
				
		// Another shrink holds the lock, so this one is skipped.
		if (!acquireLock(creator)) {
			return;
		}
		
		RandomAccessFile reader = null;
		RandomAccessFile writer = null;
		RandomAccessFile indexReader = null;
		RandomAccessFile indexWriter = null;
		
		try {
			
			// ensure open files are closed
			if (indexFile != null) {
				// The shared handles are closed because both files are replaced below; the next
				// read or write reopens them lazily.
				indexFile.close();
				indexFile = null;
			}
			
			if (logFile != null) {
				logFile.close();
				logFile = null;
			}			
			
			IRControlApplication.getInstance();
			String logPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
			File log = new File(logPath);
			
			if (!log.exists()) {
				return;
			}
			
			// new log file path
			IRControlApplication.getInstance();
			String logPathNew = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog.new";
			log = new File(logPathNew);
			
			if (log.exists()) {
				log.delete();
			}
			
			// log index
			IRControlApplication.getInstance();
			String indexPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
			File index = new File(indexPath);
			
			if (!index.exists()) {
				return;
			}
			
			// new log index
			IRControlApplication.getInstance();
			String indexPathNew = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx.new";
			index = new File(indexPathNew);
			
			if (index.exists()) {
				index.delete();
			}
			
			// Open new readers and writers
			indexReader = new RandomAccessFile(indexPath, "r");
			indexWriter = new RandomAccessFile(indexPathNew, "rw");			
			
			// Count index entries to be skipped
			int numIndices = (int) ((Long) (indexReader.length() / 8)).longValue();
			int numFirstCopy = numIndices - maxLines;
			long offset = numFirstCopy * 8;
			
			// Copy index table
			indexReader.seek(offset);
			byte[] bytes = new byte[8];
			indexReader.readFully(bytes);
			ByteBuffer timestamp = ByteBuffer.allocate(8).put(bytes);
			((Buffer) timestamp).flip();
			
			// Start offset of the first kept entry; every kept offset is rebased by it so that the
			// new log begins at 0.
			long startIndexValue = timestamp.getLong();
			long indexValue;
			indexReader.seek(offset);
			
			ByteBuffer indexBuffer = ByteBuffer.allocate(8);
			// Rebased offsets are batched, 1024 per 8192-byte buffer, written whenever it fills,
			// and the remainder is flushed after the loop.
			ByteBuffer writeBuffer = ByteBuffer.allocate(8192);
			
			while (numFirstCopy++ < numIndices) {
				
				indexReader.readFully(bytes);
				
				indexBuffer.put(bytes);
				((Buffer) indexBuffer).flip();
				// Flipping after each put and again after getLong resets the 8-byte buffer to
				// position 0, limit 8, for the next record.
				indexValue = indexBuffer.getLong(); 
				
				((Buffer) indexBuffer).flip();				
				writeBuffer.putLong(indexValue - startIndexValue);
				
				if (writeBuffer.remaining() == 0) {
					indexWriter.write(writeBuffer.array());
					((Buffer) writeBuffer).flip();
				}
			}
			
			if (writeBuffer.position() > 0)
				indexWriter.write(writeBuffer.array(), 0, writeBuffer.position());
			
			indexReader.close();
			indexWriter.close();
			
			// open readers and writers again
			reader = new RandomAccessFile(logPath, "r");
			writer = new RandomAccessFile(logPathNew, "rw");
			
			// Everything from the first kept entry to the end of the file is copied, so the data
			// lines up with the rebased index.
			reader.seek(startIndexValue);
			
			// Copy log file
			byte[] buffer = new byte[1024];
			int count = 0;
			
			while (true) {
				
				count = reader.read(buffer);
				
				if (count == -1)
					break;
				
				try {
					
					writer.write(buffer, 0, count);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			reader.close();
			writer.close();
			
			// replace new files
			index = new File(indexPath);
			// Each old file is deleted and its new copy renamed into place, index first, then log.
			index.delete();
			index = new File(indexPath);
			new File(indexPathNew).renameTo(index);
			
			log = new File(logPath);
			log.delete();
			log = new File(logPath);
			new File(logPathNew).renameTo(log);
			
		} catch (Throwable t) {
			success = false;
			t.printStackTrace();
		}
		
		releaseLock(creator);
		
		if (success) {
			// Goes through the queue like any entry, so the log thread writes it later.
			info("Logfile shrinked in " + Long.toString(new Date().getTime() - start) + " milliseconds", LogCategory.CORE);
		}
	}
	
	/**
	 * Appends one record and then its offset, syncing each file to disk. Runs on the log thread,
	 * or on the caller's thread for crash.
	 */
	private static synchronized void writeEntry(int level, LogCategory source, String message, Throwable e) {
		
		if (level < logLevel) 
			return;

		if (consoleLog) {
			
			if (filter == null || filter.accepts(source, level)) {
			
				String date = SimpleDateFormat.getDateTimeInstance(3, 1).format(new Date());
				String levelStr = LEVEL_NAMES[level - 1];
				
				String stackTrace = null;
				
				if (e != null) {
				
					stackTrace = "";
					Throwable cause = e;
					
					// Walks the cause chain, adding each throwable and its stack trace, and stops
					// when a throwable names itself as its cause.
					while (cause != null) {
						stackTrace += cause.toString() + "\r\n";
						stackTrace += StringUtils.stackTraceToString(cause.getStackTrace()) + "\r\n";
						
						// prevent a possible endless loop
						if (!cause.equals(cause.getCause()))
							cause = cause.getCause();
						else
							cause = null;
					}
				}
				
				System.out.println(levelStr + ": " + message + (stackTrace == null ? "" : "\r\n" + stackTrace));
			}
		}
		
		String indexPath;
		
		try {
			
			// LOG
			
			IRControlApplication.getInstance();
			String logPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
			File log = new File(logPath);
			
			if (logFile == null) {
			
				if (!log.exists()) {
					if (!log.getParentFile().exists())
						log.getParentFile().mkdir();
					log.createNewFile();
				}
				
				logFile = new RandomAccessFile(logPath, "rw");
			}
			
			Long logLength = logFile.length();
			// Records always go at the end; the length before writing becomes this record's offset
			// in the index.
			logFile.seek(logLength);
			
			// INDEX
			
			IRControlApplication.getInstance();
			indexPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
			
			log = new File(indexPath);
			
			if (indexFile == null) {
				
				if (!log.exists()) {
					log.getParentFile().mkdirs();
					log.createNewFile();
				}
				
				indexFile = new RandomAccessFile(indexPath, "rw");
			}
			
			Long indexLength = indexFile.length();
			indexFile.seek(indexLength);
			
			// Write entry
			
			byte[] timestamp = ByteBuffer.allocate(8).putLong(new Date().getTime()).array();
			byte[] levelBytes = ByteBuffer.allocate(4).putInt(level).array();
			byte[] sourceIndex = ByteBuffer.allocate(4).putInt(source.getCode()).array();
			
			byte flags = TYPE_PLAIN;
			
			if (e != null) {
				flags = TYPE_EXCEPTION;
			}
			
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			
			out.write(timestamp);
			out.write(levelBytes);
			out.write(sourceIndex);
			out.write(flags);
			// Encoded in the platform default charset, which is also what getMessage uses to
			// decode it.
			out.write(message.getBytes());
			
			if (e != null) {
				out.write("\r\n".getBytes());
				out.write(serialize(e));
			}
			
			logFile.write(out.toByteArray());
			logFile.getFD().sync();
			
			// The offset is written only after the record is synced.
			byte[] indexArray = ByteBuffer.allocate(8).putLong(logLength).array();
			indexFile.write(indexArray);
			indexFile.getFD().sync();
			
			// After a fatal entry both handles are closed, and the next write reopens them.
			if (FATAL == level) {
				
				logFile.close();
				logFile = null;
				
				indexFile.close();
				indexFile = null;
			}
									
			// Shrink log file
			
			int logTriggerThreshold = maxLines / 3;
			
			if (logTriggerThreshold < 1000) {
				logTriggerThreshold = 1000; 
			}
			
			if (indexLength / 8 - logTriggerThreshold > maxLines) {
				shrinkLog();
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The offset comes from index record index and the length from the next record; the last entry
	 * runs to the end of the file. With a 24-byte index, entry 2 has no successor because 2*8+8 is
	 * not below 24. Missing files or any error give an empty array.
	 */
	public static synchronized byte[] readEntry(int index) {
		
		try {
			
			IRControlApplication.getInstance();
			String indexPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
			File temp = new File(indexPath);
				
			if (indexFile == null) {
			
				if (!temp.exists()) {
					return new byte[0];
				}
				
				indexFile = new RandomAccessFile(indexPath, "rw");
			}
			
			// determine size or byte interval 
			
			Long indexLength = indexFile.length();
			
			indexFile.seek(index * 8); 
			byte[] bytes = new byte[8];
			indexFile.readFully(bytes);
			
			ByteBuffer buffer = ByteBuffer.allocate(8).put(bytes);	
			((Buffer) buffer).flip();
			long offset = buffer.getLong(); 
			
			int numBytes = -1;		
			
			if (index * 8 + 8 < indexLength) {
				
				indexFile.readFully(bytes);
				buffer = ByteBuffer.allocate(8).put(bytes);	
				((Buffer) buffer).flip();
				numBytes = (int) (buffer.getLong() - offset);
			}
			
			IRControlApplication.getInstance();
			String logPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
			temp = new File(logPath);
			
			if (logFile == null) {		
				
				if (!temp.exists()) {
					return new byte[0];
				}
				
				logFile = new RandomAccessFile(logPath, "rw");
			}
					
			logFile.seek(offset);
			byte[] buffer2 = new byte[numBytes == -1 ? (int) (logFile.length() - offset) : numBytes];
			logFile.readFully(buffer2);
			
			return buffer2;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new byte[0];
	}
	
	public static synchronized void clearLogs() {
		
		try {
			
			if (logFile != null) {
				logFile.close();				
				logFile = null;
			}
			
			if (indexFile != null) {
				indexFile.close();
				indexFile = null;
			}
			
			IRControlApplication.getInstance(); 
			String logPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
			File temp = new File(logPath);
			
			if (temp.exists()) {
				temp.delete();
			}
			
			IRControlApplication.getInstance(); 
			String logNdxPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
			temp = new File(logNdxPath);
			
			if (temp.exists()) {
				temp.delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static boolean isConsoleLog() {
		return consoleLog;
	}

	public static void setConsoleLog(boolean consoleLog) {
		Logger.consoleLog = consoleLog;
	}

	/**
	 * Level and line limit keep their current values as defaults, while console output defaults to
	 * off.
	 */
	public static void loadSettings(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE);
		
		Logger.setLogLevel(settings.getInt("LogLevel", Logger.getLogLevel()));
		Logger.setConsoleLog(settings.getBoolean("WriteConsoleLog", false));
		Logger.setMaxLines(settings.getInt("LogMaxNoLines", Logger.getMaxLines()));
	}

	public static void setFilter(LogFilter filter) {
		Logger.filter = filter;
	}
	
	/**
	 * Decodes the text after the 17-byte header; for exception entries it stops at the first CRLF,
	 * cutting off the serialized throwable. Entries under 19 bytes give an empty string.
	 */
	public static String getMessage(byte[] entry) {
		
		if (entry == null || entry.length < 19) {
			return "";
		}
		
		int endIndex = -1;
		
		if (TYPE_EXCEPTION == getType(entry)) {
			
			for (int i = 17; i < entry.length; ++i) {
			
				if (entry[i] == '\n' && entry[i - 1] == '\r') {
					endIndex = i - 1;
					break;
				}
			}
		}
		
		String msg = endIndex == -1 ? new String(entry, 17, entry.length - 17) : new String(entry, 17, endIndex - 17);
		return msg;
	}
	
	public static int getType(byte[] entry) {
		// Null or short entries count as plain.
		return entry == null || entry.length < 17 ? TYPE_PLAIN : entry[16];
	}
	
	public static Date getTimestamp(byte[] entry) {
		
		if (entry == null || entry.length < 8) {
			return null;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(8).put(entry, 0, 8);
		((Buffer) buffer).flip();
		long time = buffer.getLong();
		
		return new Date(time);
	}
	
	public static int getLevel(byte[] entry) {
		
		// Bytes 8 to 11 hold the big-endian level; 0, below every defined level, marks a missing
		// header.
		if (entry == null || entry.length < 12) {
			return 0;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(8).put(entry, 8, 4);
		((Buffer) buffer).flip();
		return buffer.getInt();
	}
	
	public static LogCategory getSource(byte[] entry) {
	
		// Bytes 12 to 15 hold the source code for LogCategory.fromCode; short entries map to
		// OTHER.
		if (entry == null || entry.length < 16) {
			return LogCategory.OTHER;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(8).put(entry, 12, 4);
		((Buffer) buffer).flip();
		
		return LogCategory.fromCode(buffer.getInt());
	}
	
	public static int getLogLevel() {
		return logLevel;
	}
	public static void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}

	public static int getMaxLines() {
		return maxLines;
	}
	public static void setMaxLines(int maxLines) {
		Logger.maxLines = maxLines;
	}
	
	/**
	 * A LogFilter is installed only when it reports itself available; otherwise console output is
	 * not filtered.
	 */
	private static void initFilter() {
		
		LogFilter test = new LogFilter();
		
		if (test.isAvailable()) {
			filter = test;
		}
	}
	
	/**
	 * Starts the named thread that drains the queue, then sets up the console filter; enqueue
	 * calls this under the queue lock when no thread exists yet.
	 */
	public static void startLogThread() {
		
		logThread = ThreadPool.newNamedTaskThread ("Log Processor");
		
		logThread.execute(
			
			new Runnable() {
				
				@Override
				public void run() {
					
					while (true) {
						
						// The size is read without the lock and the poll is made under it; writing
						// happens outside the lock, so callers can keep queuing meanwhile.
						if (Logger.entries.size() > 0) {
						
							LogEntry entry = null;
							
							synchronized(Logger.entries) {
								entry = Logger.entries.pollFirst();
							}
			
							// Once crash has stopped logging, the entry just polled is dropped.
							if (!Logger.running) {
								return;
							}
							
							writeEntry(entry.getLevel(), entry.source, entry.getMessage(), entry.getThrowable());
						}
						
						// Pauses 5 seconds only when the queue is empty, so a backlog is written
						// without waiting.
						if (Logger.entries.size() == 0) {
							ThreadPool.sleepQuietly(5000);
						}
					}
				}
			}
		);
		
		initFilter();		
	}
}
