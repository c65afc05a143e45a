package com.renneren.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run: the replacement server on localhost, then MainActivity as a user starts it
 * (permissions granted, splash and version check passed). It draws the screen to target/screen.png
 * and prints which screen shows. Not a test: run it by name (mvn test -Dtest=Run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run extends AppTest {

	@Test
	public void run() throws Exception {
		launch();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing " + current().getClass().getSimpleName() + " (target/screen.png), server " + server.getUrl());
		server.stop();
	}
}
