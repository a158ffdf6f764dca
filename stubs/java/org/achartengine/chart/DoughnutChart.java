// Stand-in for AChartEngine's DoughnutChart (chart renderer): draws one ring per category of the
// series, one arc per value in its renderer's colour, from the renderer's start angle.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class DoughnutChart {
    private final MultipleCategorySeries dataset;
    private final DefaultRenderer renderer;

    public DoughnutChart(MultipleCategorySeries dataset, DefaultRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Unlike AChartEngine's DoughnutChart, which also draws the chart title, category labels and
     * legend, this stub draws only the optional background and the coloured rings.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int categories = dataset.getCategoriesCount();
        float radius = Math.min(width, height) * 0.35f * renderer.getScale();
        float ring = radius * 0.3f / Math.max(categories, 1);
        float cx = x + width / 2f;
        float cy = y + height / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setAntiAlias(true);
        for (int c = 0; c < categories; c++) {
            double[] values = dataset.getValues(c);
            double total = 0;
            for (double value : values) {
                total += value;
            }
            float r = radius - ring * (c + 0.5f);
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            float angle = renderer.getStartAngle();
            for (int i = 0; i < values.length; i++) {
                float sweep = (float) (values[i] / total * 360);
                int renderers = renderer.getSeriesRendererCount();
                paint.setColor(renderer.getSeriesRendererAt(i % renderers).getColor());
                canvas.drawArc(oval, angle, sweep, false, paint);
                angle += sweep;
            }
        }
    }
}
