/*
 * Stand-in for what the phone itself does around the app under Robolectric: it reports its
 * networks (a device names them "WIFI" / "MOBILE", Robolectric's defaults have no type name),
 * sends the connectivity broadcast when they change, and draws frames, which is what moves
 * view animations on (Robolectric never draws on its own). Shared by the tests and the start
 * command. Not part of the app.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

	private Device() {
	}

	/** Wi-Fi connected (true) or every network down (false), then the system's (sticky) broadcast. */
	public static void network(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(cm).setActiveNetworkInfo(connected ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private static NetworkInfo info(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Runs what the main thread has queued now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main thread, drawing a frame of the activity every 50 ms. */
	public static void run(Activity activity, long millis) {
		Bitmap frame = null;
		// A frame comes every 50 ms, coarser than a device's display refresh, so an animation
		// moves on in 50 ms steps.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (activity != null && !activity.isDestroyed()) {
				View decor = activity.getWindow().getDecorView();
				// the whole window, as a device draws it (views outside the canvas never finish their animations)
				if (frame == null) frame = Bitmap.createBitmap(Math.max(64, decor.getWidth()), Math.max(64, decor.getHeight()),
						Bitmap.Config.ARGB_8888);
				Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
				if (attachInfo != null) {
					ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
				}
				decor.draw(new Canvas(frame));
			}
		}
		idle();
	}
}
