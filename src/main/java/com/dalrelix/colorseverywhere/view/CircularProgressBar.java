/*
 * Draws a progress ring. setProgress and setProgressWithAnimation store a value capped at 100 and
 * redraw the view, and onDraw turns that value into a sweep over a grey full circle. Both setters
 * share one animator and cancel it first, so an older animation does not keep overwriting a newer
 * value.
 */
package com.dalrelix.colorseverywhere.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100.
 */
public class CircularProgressBar extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private float progress = 0f;
	private ValueAnimator animator;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 4 dp converted with the display density, so at density 2 it is 8 px wide.
		float stroke = 4 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setColor(Color.rgb(0x21, 0x96, 0xf3));
	}

	public void setProgress(float progress) {
		if (animator != null) {
			animator.cancel();
		}
		this.progress = Math.min(progress, 100f);
		invalidate();
	}

	/**
	 * Animates linearly from the current progress to the given one over duration ms.
	 */
	public void setProgressWithAnimation(float progress, int duration) {
		if (animator != null) {
			animator.cancel();
		}
		// The animation starts from the current progress, even when that is a midpoint of a
		// cancelled animation, so the ring moves on without jumping.
		animator = ValueAnimator.ofFloat(this.progress, Math.min(progress, 100f));
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				CircularProgressBar.this.progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is centred on the oval's edge, so the oval is inset by half the stroke to
		// keep it inside the padded area and stop it being clipped at the view's edges.
		float half = trackPaint.getStrokeWidth() / 2;
		arcBounds.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		canvas.drawOval(arcBounds, trackPaint);
		// -90 degrees starts the arc at the top. A progress of 25 gives a 90-degree sweep, a
		// quarter ring ending at the three o'clock position.
		canvas.drawArc(arcBounds, -90, 360 * progress / 100, false, progressPaint);
	}
}
