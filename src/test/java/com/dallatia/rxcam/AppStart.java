package com.dallatia.rxcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.stub.StubDdnsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -Pstart test, see README): launches the manifest's launcher activity the way
 * Android does, with the app's Application class and the stand-ins, waits for its main menu,
 * writes target/screenshots/main.png and prints the menu's entries. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// saved "sn…" devices ask the DDNS stand-in for their address
		System.setProperty("rxcam.ddns.server", StubDdnsServer.start());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dallatia.rxcam");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView menu = null;
		for (int i = 0; i < 50 && (menu == null || menu.getChildCount() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			menu = activity.findViewById(R.id.mainmenulistview);
			Thread.sleep(100);
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/main.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Started " + launcher.getName() + "; screenshot " + png.getAbsolutePath());
		System.out.println("Main menu:");
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView text = menu.getChildAt(i).findViewById(R.id.text);
			System.out.println("  " + text.getText());
		}
	}
}
