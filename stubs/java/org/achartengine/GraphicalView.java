// Stand-in for AChartEngine's GraphicalView (chart view): a View that draws its chart over its
// whole area.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.DoughnutChart;

public class GraphicalView extends View {
    private final DoughnutChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, DoughnutChart chart) {
        super(context);
        this.chart = chart;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}
