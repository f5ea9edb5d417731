package com.dalrelix.colorseverywhere.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root of the overlay player window. It tells its listener about every key event it dispatches,
 * and dispatches the event as usual.
 */
public class ConstraintLayoutKeyDispatchWrapper extends ConstraintLayout {

	public interface KeyDispatchListener {
		void onKeyDispatched(KeyEvent event);
	}

	private KeyDispatchListener listener;

	public ConstraintLayoutKeyDispatchWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * null removes the listener.
	 */
	public void setOnDispatchKeyEventListener(KeyDispatchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (listener != null) {
			listener.onKeyDispatched(event);
		}
		return super.dispatchKeyEvent(event);
	}
}
