/*
 * The start command (see README): starts the app as Android does, LoginActivity from the
 * manifest, under Robolectric with the stand-in server running, picks the "Local" server as a
 * user does by long-pressing the logo, and writes a PNG of the screen it shows to
 * target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.get();
		Device.network(true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.zoho.vault.activities.LoginActivity");
		Class<? extends Activity> login = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(login, launcher).setup().get();
		Device.run(activity, 5000);

		int logo = activity.getResources().getIdentifier("logo_img", "id", activity.getPackageName());
		activity.findViewById(logo).performLongClick();
		Dialog servers = ShadowDialog.getLatestDialog();
		RadioGroup group = (RadioGroup) servers.findViewById(activity.getResources().getIdentifier("radioServer", "id", activity.getPackageName()));
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			if ("Local".contentEquals(button.getText())) button.performClick();
		}
		Device.run(activity, 1000);

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("App started: " + activity.getClass().getSimpleName() + ", screen in target/start-screen.png");
	}
}
