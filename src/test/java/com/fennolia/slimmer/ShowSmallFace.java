package com.fennolia.slimmer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start (README): opens SmallFaceActivity on the photo named by -Dphoto, as the caller and
// Android would, and saves what the window shows to target/small-face.png.
@RunWith(RobolectricTestRunner.class)
public class ShowSmallFace {

	@Test
	public void show() throws Exception {
		// Without -Dphoto the path is null and Paths.get throws.
		byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("photo")));
		// Set before the activity is built, as the activity shows this photo when it opens.
		Utils.realBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		SmallFaceActivity activity = Robolectric.buildActivity(SmallFaceActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		// setup() has already laid out the window, so it has a real width and height here.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/small-face.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/small-face.png");
	}

}
