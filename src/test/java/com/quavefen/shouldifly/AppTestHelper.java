/*
 * Shared plumbing for the Robolectric tests and the launcher: it starts and stops the stub server,
 * plants a GPS fix in the shadow LocationManager, and drives the paused main looper so that work
 * run on AsyncTask's thread pool can post its results back. settle and waitFor both alternate
 * idling the looper with short real sleeps, because pool threads run in real time while
 * main-thread callbacks only run when the looper is idled.
 */
package com.quavefen.shouldifly;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavefen.shouldifly.stubs.StubServer;

/**
 * The host's part for tests and the launcher: the server replacement, the device's position, and
 * waiting until the app's background work has landed on the main thread.
 */
public class AppTestHelper {

	public static void startServer() {
		StubServer.ensureStarted();
	}

	public static void stopServer() {
		StubServer.stop();
	}

	/** Gives the device a last known GPS fix, as the host's location service would. */
	public static void setLocation(Context context, double lat, double lng) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// The provider is enabled as well as given a fix; noLocationFallsBackToFavorites clears
		// both to reach the location prompt.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Runs the main looper until no AsyncTask is queued or running and nothing is left to run. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The 20 s wall-clock bound keeps a task that never ends from hanging the run; when it is
		// reached, settle just returns without failing.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Three quiet rounds in a row are needed, because a finished task posts to the looper, and
		// idling that post may start another task. Example: round 1 sees a task active (quiet 0),
		// round 2 sees none (1), round 3 idles a result that starts a task (back to 0).
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			sleep(30);
		}
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Unlike settle, the condition is checked before any idling, so a condition that already
		// holds returns at once, and a timeout throws instead of returning quietly.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idle();
			sleep(30);
		}
	}

	/** Every text shown in a view tree, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A GONE or INVISIBLE view drops its whole subtree, so hidden rows and labels never reach
		// the comparisons.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than swallowed; the calling loops still run
			// until their own time checks end them.
			Thread.currentThread().interrupt();
		}
	}
}
