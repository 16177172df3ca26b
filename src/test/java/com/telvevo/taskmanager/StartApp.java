/*
 * Builds MainActivity through its full lifecycle with native graphics, prints the text of every
 * visible text view in its window, then draws the window into a bitmap and saves it as a PNG under
 * target. The bitmap is sized from the decor view, so the drawing has to come after setup() and
 * visible() have laid that view out.
 */
package com.telvevo.taskmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevo.taskmanager.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity as Android does and writes what its window shows, its texts
 * on standard output and a picture in target/main-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		View window = activity.getWindow().getDecorView();
		printTexts(window);
		// A window of zero width or height would make createBitmap throw, which is why the size is
		// read from the already-shown decor view.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/main-screen.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
		// containers are never printed even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped so that blank labels add no empty lines; a view group is not a
		// TextView, so it is only descended into.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
