/*
 * Exercises SmallFaceActivity under Robolectric: each test puts a photo in the static
 * Utils.realBitmap, then launches the activity and drives it with touches, button clicks, seek bar
 * progress and back key presses. The photo must be in place before the activity is built, since
 * the launch shows that same bitmap. Results are read from layout params, visibility, alpha,
 * drawables and the activity's fields.
 */
package com.fennolia.slimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallFaceActivityTest {

	Bitmap photo;
	SmallFaceActivity activity;

	@Before
	public void open() {
		// a 200 x 160 photo whose red is x and green is y
		photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		// Each pixel's red is its x and green its y, so a pixel found in any output names the
		// photo coordinates it came from; x stays under 256 and fits the red byte.
		for (int y = 0; y < 160; y++)
			for (int x = 0; x < 200; x++)
				photo.setPixel(x, y, Color.rgb(x, y, 128));
		// The field is static and shared by every test, so each setup overwrites it before
		// launching.
		Utils.realBitmap = photo;
		activity = Robolectric.buildActivity(SmallFaceActivity.class).setup().get();
	}

	@Test
	public void opensOnThePhoto() {
		ImageView ivBg = (ImageView) activity.findViewById(R.id.ivBg);
		assertSame(photo, ((BitmapDrawable) ivBg.getDrawable()).getBitmap());
		View cropper = activity.findViewById(R.id.rl_cropper);
		assertEquals(200, cropper.getWidth());
		assertEquals(160, cropper.getHeight());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	void touch(int action, int x, int y) {
		// Events go straight to the square view, with zero down and event times and no meta state.
		activity.findViewById(R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void drag(int fromX, int fromY, int toX, int toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	@Test
	public void squareFollowsTheFinger() {
		View square = activity.findViewById(R.id.imageView1);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 80, 70);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) square.getLayoutParams();
		// Margins are the finger minus the down point: 80-50 = 30 and 70-50 = 20.
		assertEquals(30, lp.leftMargin);
		assertEquals(20, lp.topMargin);
		touch(MotionEvent.ACTION_MOVE, 100, 110);
		lp = (FrameLayout.LayoutParams) square.getLayoutParams();
		assertEquals(50, lp.leftMargin);
		assertEquals(60, lp.topMargin);
		// The activity's left and top fields must match the square's margins.
		assertEquals(50, activity.left);
		assertEquals(60, activity.top);
	}

	@Test
	public void applyWarpsTheFaceUnderTheSquare() {
		// This leaves the square at margins 30 and 20.
		drag(10, 10, 40, 30);
		activity.findViewById(R.id.btnApply).performClick();

		ImageView ivTop = (ImageView) activity.findViewById(R.id.ivTop);
		Bitmap face = ((BitmapDrawable) ivTop.getDrawable()).getBitmap();
		assertEquals(100, face.getWidth());
		assertEquals(100, face.getHeight());
		for (int i = 0; i < 100; i++)
			for (int j = 0; j < 10; j++) {
				// A 10-pixel band along the top rows and left columns of the face is filled with
				// this value.
				assertEquals(0xFFCCCCCC, face.getPixel(i, j));
				assertEquals(0xFFCCCCCC, face.getPixel(j, i));
			}
		// Face pixel 15,15 holds photo pixel 35,25, that is 15+20 and 15+10, the square's margins
		// minus the 10-pixel band.
		assertEquals(photo.getPixel(35, 25), face.getPixel(15, 15));
		int warped = face.getPixel(90, 90);
		// Without the warp, pixel 90,90 would read red 110 and green 100; the asserted values,
		// within 2, are about 10 lower in each.
		assertEquals(100, Color.red(warped), 2);
		assertEquals(90, Color.green(warped), 2);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivTop.getLayoutParams();
		// The face view is 101 square and sits at the square's margins.
		assertEquals(101, lp.width);
		assertEquals(101, lp.height);
		assertEquals(30, lp.leftMargin);
		assertEquals(20, lp.topMargin);
		assertTrue(activity.isEditMode);
		assertEquals(View.GONE, activity.findViewById(R.id.rlApply).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.INVISIBLE, ivTop.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.seekBar1).getVisibility());
	}

	@Test
	public void applyOnADecodedPhotoAsSmallAsTheFace() {
		// decoded photos are immutable, and a cut of the whole photo is the photo itself
		Utils.realBitmap = photo = Bitmap.createBitmap(photo, 0, 0, 100, 100).copy(Bitmap.Config.ARGB_8888, false);
		activity = Robolectric.buildActivity(SmallFaceActivity.class).setup().get();
		// With no drag the square stays at 0,0, so face pixel 15,15 should hold photo pixel 5,5.
		activity.findViewById(R.id.btnApply).performClick();
		Bitmap face = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivTop)).getDrawable()).getBitmap();
		assertEquals(photo.getPixel(5, 5), face.getPixel(15, 15));
		assertTrue(activity.isEditMode);
	}

	@Test
	public void seekBarMakesTheFaceHalfTransparent() {
		activity.sb.setProgress(40);
		// Progress 40 must give an alpha of exactly 0.5, with no tolerance.
		assertEquals(0.5f, activity.findViewById(R.id.ivTop).getAlpha(), 0f);
	}

	void pressBack() {
		// A down and up pair makes one full back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backLeavesEditModeThenCloses() {
		activity.findViewById(R.id.btnApply).performClick();
		pressBack();
		// The first back press only leaves edit mode and restores the views.
		assertFalse(activity.isFinishing());
		assertFalse(activity.isEditMode);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlApply).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ivTop).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.seekBar1).getVisibility());
		pressBack();
		// The second back press closes the activity.
		assertTrue(activity.isFinishing());
	}

}
