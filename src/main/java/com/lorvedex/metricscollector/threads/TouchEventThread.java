package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.TouchEventsPBMessage.TouchEventsMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the touches made on the screen while recording, as TOUCH messages in the touch events
 * file. A one-pixel overlay window that watches outside touches gets every touch-down on other
 * windows. The recording's end is seen on the helper socket: the stop thread shuts its output down
 * after the stop commands. Without a helper socket nothing is recorded.
 */
public class TouchEventThread extends Thread {

	private final Socket mSocket;
	private final DataOutputStream mTouchFile;
	private final LinkedBlockingQueue<TouchEventsMessage> mEvents = new LinkedBlockingQueue<TouchEventsMessage>();
	private IMetricsWrittenListener mMetricsWrittenListener;
	private WindowManager mWindowManager;
	private Context mContext;

	public TouchEventThread(Socket socket, DataOutputStream touchFile) {
		mSocket = socket;
		mTouchFile = touchFile;
	}

	public void setMetricsWrittenListener(IMetricsWrittenListener listener) {
		mMetricsWrittenListener = listener;
	}

	public void setWindowManager(WindowManager windowManager) {
		mWindowManager = windowManager;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (mSocket != null) {
			Handler main = new Handler(Looper.getMainLooper());
			final View watcher = new View(mContext);
			watcher.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						// Event times are uptime milliseconds, the clock of the frame timestamps.
						mEvents.offer(TouchEventsMessage.newBuilder()
								.setEventType(TouchEventsMessage.EventType.TOUCH)
								.setTimeStamp(event.getEventTime())
								.addXvals(event.getRawX())
								.addYvals(event.getRawY())
								.build());
					}
					return false;
				}
			});
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
					Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			main.post(new Runnable() {
				@Override
				public void run() {
					try {
						mWindowManager.addView(watcher, params);
					} catch (Exception e) {
						// Without the overlay permission no touches are seen.
						Log.e("TouchEventThread", "Touch overlay not added", e);
					}
				}
			});

			while (!mSocket.isOutputShutdown() && !mSocket.isClosed()) {
				try {
					TouchEventsMessage m = mEvents.poll(200, TimeUnit.MILLISECONDS);
					if (m != null) {
						write(m);
					}
				} catch (InterruptedException e) {
					break;
				}
			}

			main.post(new Runnable() {
				@Override
				public void run() {
					if (watcher.isAttachedToWindow()) {
						mWindowManager.removeView(watcher);
					}
				}
			});
		}

		for (TouchEventsMessage m = mEvents.poll(); m != null; m = mEvents.poll()) {
			write(m);
		}
		try {
			if (mTouchFile != null) {
				mTouchFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMetricsWrittenListener.metricsWritten();
	}

	private void write(TouchEventsMessage m) {
		// Desktop recordings have no touch file.
		if (mTouchFile == null) {
			return;
		}
		try {
			m.writeDelimitedTo(mTouchFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
