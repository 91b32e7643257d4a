/*
 * Paints a bar in two rectangles, split at health times the width: the left part in the OK colour
 * and the right part in the error colour. setHealth stores the share and invalidates the view, so
 * onDraw repaints it with the new split.
 */
package es.renvara.android.tinaglight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import es.renvara.android.tinaglight.R;

/**
 * A horizontal bar showing the healthy share (0 to 1) in green and the rest in red.
 */
public class HealthBar extends View {
	private float health;
	private final Paint paint = new Paint();

	public HealthBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHealth(float health) {
		this.health = health;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// On a 200-pixel bar with health 0.75, the split falls at 150: the OK colour covers 0 to
		// 150 and the error colour covers 150 to 200.
		float split = getWidth() * health;
		paint.setColor(getResources().getColor(R.color.bgColorOk));
		canvas.drawRect(0, 0, split, getHeight(), paint);
		paint.setColor(getResources().getColor(R.color.bgColorError));
		canvas.drawRect(split, 0, getWidth(), getHeight(), paint);
	}
}
