/*
 * Draws frames from a VideoStreamSource onto a SurfaceView on a background thread, with an
 * optional frames-per-second overlay. setup must run first to register the surface callbacks and
 * create the streamer. startStream then starts the thread whenever a source is set or the surface
 * is created, and stopStream clears the streaming flag and joins the thread. The thread and the
 * view share the outer fields, and the holder lock keeps size updates out of the middle of a
 * frame. After six consecutive read failures the stream is stopped from a pool thread, and
 * restartRequested is set for the owner to act on.
 */
package ch.cec.ircontrol.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class VideoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	/**
	 * One instance runs one streaming session. run ends by nulling the outer streamer because a
	 * Thread cannot be started twice, so startStream must create a new one.
	 */
	public class VideoStreamer extends Thread {

		private SurfaceHolder holder;
		private int frameCount = 0;
		private long lastFpsTime;
		private Bitmap fpsOverlay;

		public VideoStreamer(SurfaceHolder holder) {
			this.holder = holder;
			setName("Video Streamer");
		}

		/**
		 * Builds a bitmap one pixel larger than the text bounds on every side, fills it with the
		 * background colour, and centres the text vertically using the font's ascent and descent.
		 */
		private Bitmap renderFpsText(Paint paint, String text) {
			Rect rect = new Rect();
			paint.getTextBounds(text, 0, text.length(), rect);
			int width = rect.width() + 2;
			int height = rect.height() + 2;
			Bitmap bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bmp);
			paint.setColor(overlayBackgroundColor);
			cv.drawRect(0, 0, width, height, paint);
			paint.setColor(overlayTextColor);
			cv.drawText(
					text,
					-rect.left + 1,
					(height / 2)
							- ((paint.ascent() + paint.descent()) / 2) + 1,
					paint);
			return bmp;
		}

		/**
		 * Example for mode 4 with a 640x480 frame in an 800x400 view: a width of 800 would need a
		 * height of 600, so the height is capped at 400 and the width becomes 533, giving
		 * Rect(134, 0, 667, 400). Mode 1 centres the frame unscaled; any other mode returns null.
		 */
		private Rect computeDrawRect(int frameWidth, int frameHeight) {
			/* 1: centered, 4: scaled to fit, 8: fullscreen */
			if (displayMode == 1) {
				int dx = ((viewWidth / 2) - frameWidth / 2);
				int dy = ((viewHeight / 2) - frameHeight / 2);
				return new Rect(dx, dy, dx + frameWidth, dy + frameHeight);
			} else if (displayMode == 4) {
				float factor = frameWidth / (float) frameHeight;
				int newWidth = viewWidth;
				int newHeight = (int) (viewWidth / factor);
				if (newHeight > viewHeight) {
					newHeight = viewHeight;
					newWidth = (int) (viewHeight * factor);
				}
				int dx = ((viewWidth / 2) - newWidth / 2);
				int dy = ((viewHeight / 2) - newHeight / 2);
				return new Rect(dx, dy, dx + newWidth, dy + newHeight);
			} else if (displayMode == 8) {
				return new Rect(0, 0, viewWidth, viewHeight);
			}
			return null;
		}

		public void setSurfaceSize(int width, int height) {
			// Takes the same lock that frame drawing holds, so the view size never changes in the
			// middle of a frame.
			synchronized (holder) {
				viewWidth = width;
				viewHeight = height;
			}
		}

		@Override
		public void run() {
			lastFpsTime = System.currentTimeMillis();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Canvas canvas = null;
			Paint paint = new Paint();
			failureCount = 0;
			while (streaming) {
				// Polls every 200 ms until the surface exists; the loop itself ends only when
				// stopStream clears streaming.
				if (!surfaceReady) {
					try {
						Thread.sleep(200);
					} catch (Exception ex) {
					}
					continue;
				}
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						synchronized (holder) {
							try {
								// A frame that cannot be decoded yields null, which fails at
								// getWidth and is counted by the generic catch below.
								Bitmap image = source.readFrame();
								int frameWidth = image.getWidth();
								int frameHeight = image.getHeight();
								Rect drawRect = computeDrawRect(frameWidth,
										frameHeight);

								canvas.drawColor(0xFF000000);
								canvas.drawBitmap(image, null, drawRect, paint);
								failureCount = 0;

								// Bit 1 of overlayPosition picks top and bit 8 picks left; the
								// default 6 has neither, so the overlay sits at the bottom-right
								// of the drawn frame. The text bitmap is rebuilt once per second
								// from the frame count, so nothing shows during the first second.
								if (overlayVisible) {
									paint.setXfermode(mode);
									if (fpsOverlay != null) {
										/* bit 1: top, bit 8: left */
										int overlayTop = ((overlayPosition & 1) == 1) ? drawRect.top
												: drawRect.bottom
														- fpsOverlay
																.getHeight();
										int overlayLeft = ((overlayPosition & 8) == 8) ? drawRect.left
												: drawRect.right
														- fpsOverlay
																.getWidth();
										canvas.drawBitmap(fpsOverlay,
												overlayLeft, overlayTop, null);
									}
									paint.setXfermode(null);

									frameCount++;
									if (System.currentTimeMillis()
											- lastFpsTime >= 1000) {
										String fpsMessage = String
												.valueOf(frameCount) + "fps";
										frameCount = 0;
										lastFpsTime = System
												.currentTimeMillis();
										fpsOverlay = renderFpsText(
												overlayPaint, fpsMessage);
									}
								}

							} catch (SocketTimeoutException stex) {
								Log.logWithoutThrowable(
										"Stream timeout while streaming video",
										LogCategory.NETWORK);
								failureCount++;

								// The count resets on every drawn frame, so six consecutive
								// failures are needed. stopStream joins this thread, so it runs on
								// a pool thread; calling it here would make the thread wait on
								// itself forever.
								if (failureCount > 5 && streaming) {
									ThreadPool.execute(new NoOpTask() {
										@Override
										public void run() {
											stopStream();
										}
									});
									restartRequested = true;
								}
							} catch (ConnectException ccex) {
								Log.logWithoutThrowable(
										"Connect error while loading video stream",
										LogCategory.NETWORK);
								failureCount++;

								if (failureCount > 5 && streaming) {
									ThreadPool.execute(new NoOpTask() {
										@Override
										public void run() {
											stopStream();
										}
									});
									restartRequested = true;
								}
							} catch (Exception ex) {
								failureCount++;
								// Unlike the network cases, restartRequested is set and onIdle is
								// called on the pool thread, only after the stream has stopped.
								if (failureCount > 5 && streaming) {
									ThreadPool.execute(new NoOpTask() {
										@Override
										public void run() {
											Log.logWithoutThrowable(
													"Error while streaming video - streaming restart requested",
													LogCategory.CORE);
											stopStream();
											restartRequested = true;
											onIdle();
										}
									});
								}
							}
						}
					}

				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}

			// On a normal stop the last frame is cleared to black; when a restart is requested it
			// stays on screen.
			if (!restartRequested) {
				/* Delete video frame */
				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawColor(0xFF000000);
					holder.unlockCanvasAndPost(canvas);
				}
			}

			streamer = null;

			Log.log("Video streamming thread terminated", LogCategory.UI);
		}
	};

	private VideoStreamer streamer;
	private VideoStreamSource source = null;
	private boolean streaming;
	private int viewWidth;
	private int viewHeight;
	private int displayMode;
	private boolean overlayVisible = false;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	private Paint overlayPaint;
	private int overlayPosition;
	private boolean surfaceReady = false;
	private boolean restartRequested = false;
	private int failureCount;

	public VideoSurfaceView(Context ctx) {
		super(ctx);
	}

	/**
	 * Must run before the surface appears so the callbacks reach this view. overlayBackgroundColor
	 * stays 0 until setBackgroundColor or its own setter runs.
	 */
	public void setup(Context ctx) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		streamer = new VideoStreamer(holder);
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayPosition = 6;
		displayMode = 1;
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	public void setOverlayVisible(boolean overlayVisible) {
		this.overlayVisible = overlayVisible;
	}
	
	public boolean isRestartRequested() {
		return restartRequested;
	}

	public void onIdle() {
	};

	public void startStream() {
		// Does nothing without a source. Both setSource and surfaceCreated call it, and starting a
		// streamer that is already running throws, which the catch only logs.
		if (source != null) {
			try {
				streaming = true;

				// Flush stream
				if (source.available() > 0) {
					source.read(new byte[source.available()]);
				}

				if (streamer == null) {
					streamer = new VideoStreamer(getHolder());
				}

				streamer.start();

				restartRequested = false;

				Log.log("Video streaming started", LogCategory.UI);
			} catch (Exception ex) {
				Log.logThrowable("Error while starting video stream",
						LogCategory.UI, ex);
			}
		}
	}

	public void stopStream() {
		streaming = false;

		boolean retry = true;
		// The join waits for the current frame and the final clear to finish; an interrupted join
		// is retried until it completes.
		while (retry) {
			try {
				if (streamer != null)
					streamer.join();
			} catch (Exception ex) {
				continue;
			}
			try {
				streamer = null;
				Log.log("Video streaming stopped", LogCategory.UI);
			} catch (Exception ex) {
			}
			retry = false;
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Also becomes the overlay background, so the fps box matches the view unless it is set
		// separately afterwards.
		this.overlayBackgroundColor = color;
		super.setBackgroundColor(color);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void setOverlayBackgroundColor(int overlayBackgroundColor) {
		this.overlayBackgroundColor = overlayBackgroundColor;
	}

	public void setOverlayPaint(Paint paint) {
		this.overlayPaint = paint;
	}

	public void setOverlayPosition(int position) {
		this.overlayPosition = position;
	}

	public void setOverlayTextColor(int overlayTextColor) {
		this.overlayTextColor = overlayTextColor;
	}

	public void setSource(VideoStreamSource source) {
		this.source = source;
		startStream();
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (streamer != null)
			streamer.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startStream();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// Blocks until the streaming thread has ended.
		stopStream();
	}
}
