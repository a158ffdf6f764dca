// Stand-in for MPAndroidChart's PieChart (chart view): draws one slice per value of its data, in
// the data set's colours, with the hole, the values and the centre text it is given; no legend,
// description, touch or rotation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;

import java.util.List;

public class PieChart extends View {
    private static final int PAINT_VALUES = 8;
    private static final int PAINT_CENTER_TEXT = 14;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private int holeColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private boolean drawYValues = true;
    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private String centerText;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(dp(13f));
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(dp(12f));
    }

    public void setData(PieData data) {
        this.data = data;
    }

    /**
     * Only the value and centre-text paints are kept here, so any other index gives null, while
     * the library's chart also returns its other paints.
     */
    public Paint getPaint(int which) {
        switch (which) {
        case PAINT_VALUES:
            return valuePaint;
        case PAINT_CENTER_TEXT:
            return centerTextPaint;
        default:
            return null;
        }
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterText(String text) {
        centerText = text;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextPaint.setTypeface(typeface);
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextPaint.setTextSize(dp(sizeDp));
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * Ignored, like the other empty setters down to highlightValues: this chart draws no
     * description, x labels or legend and has no touch, rotation or highlight, all of which the
     * library's PieChart supports.
     */
    public void setDescription(String description) {
    }

    public void setDescriptionTypeface(Typeface typeface) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void highlightValues(Entry[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        List<Integer> colors = set.getColors();
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(4f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float space = set.getSliceSpace();
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / total * 360f;
            slicePaint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
            canvas.drawArc(box, angle + space / 2f, sweep - space / 2f, true, slicePaint);
            angle += sweep;
        }
        float hole = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (drawHole) {
            slicePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, hole, slicePaint);
        }
        if (drawYValues) {
            float r = (radius + hole) / 2f;
            angle = rotationAngle;
            for (Entry entry : entries) {
                float sweep = entry.getVal() / total * 360f;
                double mid = Math.toRadians(angle + sweep / 2f);
                float value = usePercentValues ? entry.getVal() / total * 100f : entry.getVal();
                String text = value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
                canvas.drawText(usePercentValues ? text + " %" : text, cx + (float) (r * Math.cos(mid)),
                        cy + (float) (r * Math.sin(mid)) + valuePaint.getTextSize() / 3f, valuePaint);
                angle += sweep;
            }
        }
        if (drawCenterText && centerText != null) {
            String[] lines = centerText.split("\n");
            float lineHeight = centerTextPaint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2f + centerTextPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, centerTextPaint);
                y += lineHeight;
            }
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
