/*
 * Lets the user drag a view over the picture held in Utils.realBitmap, then crops a 100x100 patch
 * at the drag position and redraws it through a 20x20 bitmap mesh warped toward the patch's
 * top-left corner. onTouch records the drop position in left and top, and clickApply reads them.
 * clickApply fills mOrig and mVerts before warp reads and rewrites them. isEditMode, set by
 * clickApply, makes the next back press hide the result views instead of finishing.
 */
package com.fennolia.slimmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class SmallFaceActivity extends Activity implements OnTouchListener, SeekBar.OnSeekBarChangeListener {

	private static final int WIDTH = 20;
	private static final int HEIGHT = 20;
	/**
	 * A 20x20 grid of cells needs 21 vertices per row and column, so COUNT is 441, and each vertex
	 * takes two floats in the arrays below.
	 */
	private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);

	private int _xDelta;
	private int _yDelta;

	private final float[] mVerts = new float[COUNT * 2];
	/**
	 * warp always reads this untouched grid, so each call starts from even spacing rather than the
	 * last warped result.
	 */
	private final float[] mOrig = new float[COUNT * 2];

	private final Matrix mMatrix = new Matrix();
	private final Matrix mInverse = new Matrix();

	ImageView iv, ivTop;
	ImageView ivBG;
	int left, top;
	RelativeLayout rlApply;
	FrameLayout rlCropper;
	Bitmap bmpFace;
	boolean isEditMode;
	SeekBar sb;
	int imgWidth;
	int imgHeight;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_small_face);
		
		iv = (ImageView) findViewById(R.id.imageView1);
		iv.setOnTouchListener(this);
		ivBG = (ImageView) findViewById(R.id.ivBg);
		ivBG.setImageBitmap(Utils.realBitmap);
		rlApply = (RelativeLayout) findViewById(R.id.rlApply);
		rlCropper = (FrameLayout) findViewById(R.id.rl_cropper);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rlCropper.getLayoutParams();
		lp.width = imgWidth = Utils.realBitmap.getWidth();
		lp.height = imgHeight = Utils.realBitmap.getHeight();
		rlCropper.setLayoutParams(lp);
		
		sb = (SeekBar) findViewById(R.id.seekBar1);
		sb.setOnSeekBarChangeListener(this);
		
		ivTop = (ImageView) findViewById(R.id.ivTop);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			// Keeps the finger's offset from the view's margins so the view moves with the finger
			// instead of jumping. For example, a down at raw x 300 on a view with leftMargin 100
			// gives 200, and a move to 350 sets leftMargin to 150.
			_xDelta = X - lParams.leftMargin;
			_yDelta = Y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			// left and top become the crop origin used by clickApply.
			layoutParams.leftMargin = left = X - _xDelta;
			layoutParams.topMargin = top = Y - _yDelta;
			layoutParams.rightMargin = -250;
			layoutParams.bottomMargin = -250;
			view.setLayoutParams(layoutParams);
			break;
		}
		return true;

	}

	@SuppressLint("NewApi")
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ivTop.setAlpha(0.5f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private static void setXY(final float[] array, final int index, final float x, final float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}

	public void clickApply(View v) {
		// Bitmap.createBitmap throws if the 100x100 region leaves the source, so left and top must
		// stay between 0 and the bitmap's size minus 100.
		bmpFace = Bitmap.createBitmap(Utils.realBitmap, left, top, 100, 100);
		rlApply.setVisibility(View.GONE);
		iv.setVisibility(View.GONE);
		ivTop.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(101, 101);
		// Uses the same margins as the drag so the patch sits over the matching area of the
		// background.
		params.topMargin = top;
		params.leftMargin = left;
		ivTop.setLayoutParams(params);
		ivTop.setImageBitmap(bmpFace);

		final float w = bmpFace.getWidth();
		final float h = bmpFace.getHeight();

		// build an evenly spaced mesh over the face bitmap
		int index = 0;
		for (int y = 0; y <= HEIGHT; y++) {
			// Vertex (x, y) is stored at index y*21+x. With h = 100, row 5 lies at fy = 25.
			float fy = h * y / HEIGHT;
			for (int x = 0; x <= WIDTH; x++) {
				float fx = w * x / WIDTH;
				setXY(mVerts, index, fx, fy);
				setXY(mOrig, index, fx, fy);
				index += 1;
			}
		}

		mMatrix.setTranslate(10, 10);
		mMatrix.invert(mInverse);

		final Bitmap face = bmpFace;
		// A Canvas needs a mutable bitmap, so it draws into a mutable copy while the immutable
		// crop stays as the mesh's source.
		bmpFace = face.copy(Bitmap.Config.ARGB_8888, true);
		final Canvas canvas = new Canvas(bmpFace);
		canvas.drawColor(0xFFCCCCCC);

		canvas.concat(mMatrix);
		canvas.drawBitmapMesh(face, WIDTH, HEIGHT, mVerts, 0, null, 0, null);
		// Moves the vertices toward (0,0) between the two draws. The second concat adds another
		// 10,10 shift, so the warped mesh is drawn at 20,20.
		warp(0, 0);
		canvas.concat(mMatrix);
		canvas.drawBitmapMesh(face, WIDTH, HEIGHT, mVerts, 0, null, 0, null);

		ivTop.setImageBitmap(bmpFace);

		isEditMode = true;
		sb.setVisibility(View.INVISIBLE);

	}

	// pulls mesh vertices towards (cx, cy), more strongly the closer they are
	private void warp(final float cx, final float cy) {
		final float K = 10000;
		float[] src = mOrig;
		float[] dst = mVerts;
		for (int i = 0; i < COUNT * 2; i += 2) {
			float x = src[i + 0];
			float y = src[i + 1];
			float dx = cx - x;
			float dy = cy - y;
			float dd = dx * dx + dy * dy;
			float d = (float) Math.sqrt(dd);
			// Combined with the next division, pull equals K/d³. A vertex at (100,0) gets pull
			// 0.01 and moves to x = 99. Below d ≈ 21.5, pull reaches 1 and the vertex snaps to the
			// centre. The tiny epsilon keeps d = 0 from dividing by zero.
			float pull = K / (dd + 0.000001f);

			pull /= (d + 0.000001f);

			if (pull >= 1) {
				dst[i + 0] = cx;
				dst[i + 1] = cy;
			} else {
				dst[i + 0] = x + dx * pull;
				dst[i + 1] = y + dy * pull;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Outside edit mode the activity finishes. Otherwise the press only clears the flag and
		// hides the views, so a second press is needed to leave.
		if (!isEditMode)
			super.onBackPressed();
		else {
			isEditMode = false;
			rlApply.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.INVISIBLE);
			ivTop.setVisibility(View.GONE);
			sb.setVisibility(View.GONE);
		}
	}

}
