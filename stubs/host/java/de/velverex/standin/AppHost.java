// Stand-in for Android, the app's host: Robolectric runs the app, and this class starts the
// activities that the app asks for, as a device would, and shows the screen it reaches.
package de.velverex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.velverex.messenger.app.SplashActivity;

public class AppHost {

	/** Lets the main thread run for the given time, while the app's background work goes on. */
	public static void idleFor(long millis) {
		waitUntil(() -> false, millis);
	}

	/** Lets the main thread run until the condition holds; false when it did not within the time. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis; waited += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** Starts and shows the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The next activity that the app starts, shown; null when it starts none within the time. */
	public static Activity next(long millis) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return started[0] == null || started[0].getComponent() == null ? null : launch(started[0]);
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown() && view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add(view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	public static void writePng(View view, File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Launches the app as its launcher does and shows the screen it reaches. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws IOException {
			Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
			for (Activity next; (next = next(5000)) != null;) {
				activity = next;
			}
			idleFor(1000);
			View screen = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			for (String text : visibleTexts(screen)) {
				System.out.println("  " + text);
			}
			File png = new File(System.getProperty("screen.png", "target/screen.png"));
			writePng(screen, png);
			System.out.println("Picture of the screen: " + png.getAbsolutePath());
		}
	}

	/** Starts the stand-in server on the port of the app's base URL, then the app. */
	public static void main(String[] args) throws IOException {
		StandInServer server = StandInServer.start(8080);
		// PubNub's SDK reaches the stand-in through the JVM's proxy settings.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Result result = JUnitCore.runClasses(Screen.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
