/*
 * Draws the ImageView's content through a circular clip centred in the padded area, then strokes a
 * ring on top of it. The ring is fixed at 2 dp, converted to pixels with the display density, and
 * setBorderColor only changes the paint colour and redraws.
 */
package com.renvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to the largest circle that fits its content area,
 * with a ring in the border colour (white unless setBorderColor is called) around it.
 */
public class RoundedImageView extends ImageView {

	private static final float BORDER_WIDTH_DP = 2f;

	private final Path mClipPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		mBorderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// An area with no inner size draws nothing, not even the ring.
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The radius is half the shorter side, e.g. 100 by 60 gives 30, so the circle always fits
		// inside the area.
		float radius = Math.min(width, height) / 2f;

		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// Restoring to the saved count removes the clip, so the ring is drawn unclipped.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		float stroke = mBorderPaint.getStrokeWidth();
		// Pulling the radius in by half the stroke keeps the whole ring inside the circle, e.g. a
		// 3 px stroke at density 1.5 puts the ring at radius 28.5 for a 30 px circle.
		canvas.drawCircle(cx, cy, radius - stroke / 2f, mBorderPaint);
	}
}
