/*
 * A ring-shaped seek bar. onTouchEvent claims each gesture, updateFromTouch turns every touch
 * point into a progress value from its angle, and onDraw draws the track, the filled arc and a
 * thumb at the arc's end. During a drag the listener gets a start call, change calls, and a stop
 * call on release. A change is reported only when the rounded progress differs from the stored
 * value. max defaults to 100 and progress to 0 when the layout does not set them.
 */
package com.dalrelix.colorseverywhere.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round seek bar of the sleep-timer dialog: dragging around the ring sets the progress, which runs
 * clockwise from the top, from 0 to max. The layout may set android:max and android:progress.
 */
public class CircularSeekBar extends View {

	public interface SeekBarChangeListener {
		void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(CircularSeekBar seekBar);

		void onStopTrackingTouch(CircularSeekBar seekBar);
	}

	/**
	 * The order of this array fixes the indices read in the constructor: index 0 is max and index
	 * 1 is progress.
	 */
	private static final int[] ATTRS = {android.R.attr.max, android.R.attr.progress};

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private int max;
	private int progress;
	private SeekBarChangeListener listener;

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		max = a.getInt(0, 100);
		progress = a.getInt(1, 0);
		a.recycle();

		// The stroke is 6 dp in pixels. onDraw sizes the thumb radius at 1.5 times this width.
		float stroke = 6 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.rgb(0x21, 0x96, 0xf3));
		thumbPaint.setColor(progressPaint.getColor());
	}

	public int getProgress() {
		return progress;
	}

	public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is reduced by the thumb radius so the thumb, centred on the ring, still fits
		// inside the padded square. For example, a 300 px square with an 18 px stroke gives a 27
		// px thumb and a radius of 150 - 27 = 123.
		float thumbRadius = trackPaint.getStrokeWidth() * 1.5f;
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - thumbRadius;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawOval(arcBounds, trackPaint);
		// With max 0 no arc is drawn, which avoids a division by zero. Otherwise, progress 30 of
		// max 60 sweeps 180 degrees.
		float sweep = max > 0 ? 360f * progress / max : 0;
		canvas.drawArc(arcBounds, -90, sweep, false, progressPaint);
		double angle = Math.toRadians(sweep - 90);
		canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), thumbRadius, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from taking over the gesture once the finger starts to
				// move.
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
				updateFromTouch(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				updateFromTouch(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	// The touch angle, measured clockwise from the top of the ring, gives the progress.
	private void updateFromTouch(float x, float y) {
		// This uses the centre stored by the last onDraw, so the angle is only right once the ring
		// has been drawn. atan2 gives 0 at three o'clock and ranges from -180 to 180. Adding 90
		// puts 0 at the top, and the upper-left quarter, which comes out between -90 and 0, is
		// wrapped into 270 to 360 below.
		double degrees = Math.toDegrees(Math.atan2(y - arcBounds.centerY(), x - arcBounds.centerX())) + 90;
		if (degrees < 0) {
			degrees += 360;
		}
		// With max 60, a touch straight below the centre gives 180 degrees and progress 30. A
		// touch just left of the top gives nearly 360 degrees, which rounds to 60, so max can be
		// reached.
		int newProgress = (int) Math.round(degrees / 360 * max);
		if (newProgress != progress) {
			progress = newProgress;
			invalidate();
			if (listener != null) {
				listener.onProgressChanged(this, progress, true);
			}
		}
	}
}
