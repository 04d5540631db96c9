/*
 * Draws a row of copies of one bitmap, spaced a seventh of the screen width apart and scaled to
 * fit the view height. onSizeChanged decodes and scales the bitmap and works out slotGap, which is
 * public for other code to read. draw then tiles the bitmap.
 */
package com.brinedor.superflashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.util.Logger;

public class BlackView extends View {

    private float width;
    private float height;
    private float screenWidth;
    private Paint paint;
    private Bitmap bitmap;
    public float slotGap;

    public BlackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        Logger.logIfDebug("b", "" + w + "   " + h);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rank_chage_item);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The scale leaves three margin_5 units of vertical space, two of which draw uses as the
        // top offset.
        float ratio = (height - 3 * this.getResources().getDimension(R.dimen.margin_5)) / bitmapHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        // Half the spare width in each slot: a 1080 screen gives slots of 154.29, so a 100-px-wide
        // bitmap leaves slotGap = 27.14.
        slotGap = (screenWidth / 7 - bitmap.getWidth()) / 2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float item = screenWidth / 7;
        // Eighteen copies start at 0 and step one slot each, running past the seven slots that
        // fill the screen width.
        for (int index = 0; index < 18; index++) {
            canvas.drawBitmap(bitmap, index * item, 2 * this.getResources().getDimension(R.dimen.margin_5), paint);
        }
    }
}
