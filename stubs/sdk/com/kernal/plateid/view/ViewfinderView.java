// Stand-in for the Kernal SDK's camera viewfinder (com.kernal.plateid.view.ViewfinderView): a plain
// view that draws the plate frame, at the same fractions of the view that PlatePhotoTakeActivity
// crops from the photo (x 1/13, y 1/4, width 6/7, height 2/5). Before layout it uses the screen size
// it was given.
package com.kernal.plateid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

public class ViewfinderView extends View {

    private final Point screen;
    private final Paint framePaint = new Paint();

    public ViewfinderView(Context context, Point screen, boolean flag) {
        super(context);
        this.screen = screen;
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(0xff00ff00);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() > 0 ? getWidth() : (screen == null ? 0 : screen.x);
        int height = getHeight() > 0 ? getHeight() : (screen == null ? 0 : screen.y);
        int left = width / 13;
        int top = height / 4;
        canvas.drawRect(left, top, left + width * 6 / 7, top + height * 2 / 5, framePaint);
    }
}
