package fr.talrira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import fr.talrira.ui.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way Android does, in Robolectric: App, then MainActivity from its launcher
 * intent, with the full id of system property "item" as the intent's data when given. It prints the
 * screen's visible text and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		server.ReplacementServer.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String item = System.getProperty("item");
		if(item != null && !item.isEmpty())
			intent.setData(Uri.parse(item));
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for(int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("---- screen text ----");
		printText(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- picture: " + png.getAbsolutePath());
	}

	private static void printText(View view) {
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
