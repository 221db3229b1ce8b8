/*
 * Launches the app as a home screen would, draws its first screen into a PNG file and checks that
 * the user policy text is shown. It asks the package manager for the launcher activity, builds
 * that class with the launcher intent, and renders the window's decor view into a bitmap.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a home screen does and saves its first screen as target/first-screen.png.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Native graphics mode makes draw() paint real pixels. The Config qualifiers fix the screen at
	 * 360dp by 640dp at xhdpi, which would be 720 by 1280 pixels if the decor view fills it.
	 */
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first launcher match; if the manifest declares none, get(0) throws and the
		// test fails.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Setting the class name makes the launch intent explicit, as a launcher's intent would
		// be.
		launcher.setClassName(context, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; if "target" does not exist,
		// FileOutputStream throws FileNotFoundException.
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This check runs after the image is written, so a screenshot exists even when the view is
		// missing.
		assertNotNull(activity.findViewById(R.id.user_policy_text));
		System.out.println("First screen: " + info.activityInfo.name + " saved to " + png.getAbsolutePath());
	}
}
