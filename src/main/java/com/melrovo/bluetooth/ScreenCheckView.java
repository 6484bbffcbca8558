/*
 * Draws a touch-calibration screen with five target circles placed at fixed fractions of the
 * screen size, one of them shown as a crosshair instead of a number. Callers pick that target with
 * setPoint, which triggers a redraw. Each onDraw recomputes the screen size and layout, then
 * reports the chosen target's pixel centre through the TouchCallBack, if one is registered.
 */
package com.melrovo.bluetooth;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.eric.bluetooth.manager.ScreenOrientonService;
import com.eric.bluetooth.utils.ScreenUtil;

import java.util.List;

public class ScreenCheckView extends View {
	private Context mContext;

	/**
	 * Index of the target drawn as a crosshair, 1 to 5; any other value leaves every target
	 * numbered and reports (0, 0).
	 */
	public int point2Draw = 3;
	public int screenWidth, screenHeight;

	List<Integer> list;
	public TouchCallBack touchCallBack;

	public interface TouchCallBack {
		public void onPointTouch(int touchX, int touchY);
	}

	public void setTouchCallBack(TouchCallBack touchCallBack) {
		this.touchCallBack = touchCallBack;
	}

	public ScreenCheckView(Context context) {
		super(context);
		this.mContext = context;
	}

	/*
	 * 设置哪点被点到
	 */
	public void setPoint(int index) {
		// invalidate() schedules onDraw, which redraws the targets and fires the callback with the
		// new target's centre.
		point2Draw = index;
		invalidate();
	}

	public int getCheckingPoint() {
		return point2Draw;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean isScrrenLand = mContext.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		screenHeight = ScreenUtil.getScreenHeight(mContext);
		screenWidth = ScreenUtil.getScreenWidth(mContext);
		Log.i("test", "  isScrrenLand=" + isScrrenLand + "  ScreenOrientonService.isLand=" + ScreenOrientonService.isLand);
		Log.i("test", "  screenWidth=" + screenWidth + "  screenHeight=" + screenHeight);
		// If either the service flag or the configuration says landscape, the sizes are swapped so
		// that width is the larger side.
		if (ScreenOrientonService.isLand || isScrrenLand) {
			if (screenWidth < screenHeight) {
				int wid = screenHeight;
				screenHeight = screenWidth;
				screenWidth = wid;
			}

		}

		canvas.drawColor(Color.rgb(219, 219, 219));
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		String title = "DA互联触摸校正";
		float textlen = paint.measureText(title);

		Paint.FontMetrics fm = paint.getFontMetrics();
		// Centres the title horizontally; top is negative, so 100 + descent - top puts the text's
		// top edge just below y = 100.
		canvas.drawText(title, screenWidth / 2 - textlen / 2, 100 + fm.descent
				- fm.top, paint);
		float x = 0;
		float y = 0;
		float radius = 60;

		paint.setColor(Color.rgb(203, 203, 203));
		Paint numberPaint = new Paint();
		numberPaint.setColor(Color.WHITE);
		numberPaint.setTextSize(70);
		numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
		float checkindex_x = 0;
		float checkindex_y = 0;
		// Targets 1 to 5 sit at the centre and the quarter points; on 1280x720, target 1 is at
		// (640, 360), 2 at (960, 180), 3 at (320, 180), 4 at (320, 540) and 5 at (960, 540).
		for (int i = 1; i < 6; i++) {
			if (!isScrrenLand) {
				switch (i) {
					case 1:
						x = (float) (0.5 * screenWidth);
						y = (float) (0.5 * screenHeight);
						break;
					case 2:
						x = (float) (0.75 * screenWidth);
						y = (float) (0.25 * screenHeight);
						break;
					case 3:
						x = (float) (0.25 * screenWidth);
						y = (float) (0.25 * screenHeight);
						break;
					case 4:
						x = (float) (0.25 * screenWidth);
						y = (float) (0.75 * screenHeight);
						break;
					case 5:
						x = (float) (0.75 * screenWidth);
						y = (float) (0.75 * screenHeight);
						break;
				}
			} else {


				switch (i) {
					case 1:
						x = (float) (0.5 * screenWidth);
						y = (float) (0.5 * screenHeight);
						break;
					case 2:
						x = (float) (0.75 * screenWidth);
						y = (float) (0.25 * screenHeight);
						break;
					case 3:
						x = (float) (0.25 * screenWidth);
						y = (float) (0.25 * screenHeight);
						break;
					case 4:
						x = (float) (0.25 * screenWidth);
						y = (float) (0.75 * screenHeight);
						break;
					case 5:
						x = (float) (0.75 * screenWidth);
						y = (float) (0.75 * screenHeight);
						break;
				}
			}
			canvas.drawCircle(x, y, radius, paint);
			if (i != point2Draw) {
				// The advance width of "E" stands in for the glyph height so the number is centred
				// vertically.
				float text_height = numberPaint.measureText("E");

				canvas.drawText(i + "",
						x - numberPaint.measureText(i + "") / 2, y
								+ text_height / 2, numberPaint);
			} else {
				// the point being checked is drawn as a crosshair
				checkindex_x = x;
				checkindex_y = y;
				Paint crossPaint = new Paint();
				crossPaint.setStrokeWidth(10);
				crossPaint.setColor(Color.BLACK);
				// Each crosshair arm reaches radius + 10 = 70 px from the centre, past the
				// circle's edge.
				canvas.drawLine(x + radius + 10, y, x - radius - 10, y,
						crossPaint);
				canvas.drawLine(x, y + radius + 10, x, y - radius - 10,
						crossPaint);
				canvas.drawCircle(x, y, 10, paint);
			}
		}
		// Runs on every draw, not only after setPoint, so the listener may receive the same
		// coordinates repeatedly; the int casts drop fractions.
		if (touchCallBack != null) {
			touchCallBack.onPointTouch((int) checkindex_x, (int) checkindex_y);
		}
		super.onDraw(canvas);
	}

}
