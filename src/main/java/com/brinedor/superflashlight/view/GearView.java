/*
 * Draws one resource bitmap, scaled to the view height, at the top left, and publishes scroll
 * figures derived from it for a RankChangeView2 parent. setResourceImageView records the resource
 * id and, once the view has a size, decodes, scales and measures the bitmap. onSizeChanged replays
 * it with the stored id, so a call made before layout takes effect later.
 */
package com.brinedor.superflashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.brinedor.superflashlight.util.Logger;

public class GearView extends View {

    private float width;
    private float height;
    private int resId;
    private RankChangeView2 rankChangeView2;
    private Bitmap bitmap;
    private Paint paint;
    /**
     * Public results of setResourceImageView for other code to read; zero until a bitmap has been
     * decoded at a known size.
     */
    public float disScrollWidth;
    public float slotGap;
    public float initX;

    public GearView(Context context) {
        super(context);
    }

    public GearView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    public GearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GearView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        setResourceImageView(resId);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    public void setResourceImageView(int resId) {
        this.resId = resId;
        // Before the first layout the width is 0, so only the id is kept.
        if (width < 1) {
            return;
        }

        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (bitmap != null) {
            float ratio = height / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            Logger.logIfDebug("GearView1", "w:" + width + ",h:" + height + ",bitmap width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            Logger.logIfDebug("GearView2", "w:" + width + ",h:" + height + ",bitmap width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight());

            // Example: width 700, height 100 and a 2000x200 image give a ratio of 0.5 and a
            // 1000x100 bitmap; disScrollWidth = 700 / 7 * 16 = 1600 and initX = (1000 - 1600) / 2
            // - 1000 + 700 = -600.
            disScrollWidth = width / 7 * 16;
            Logger.logIfDebug("GearView3", "" + disScrollWidth);

            initX = (bitmap.getWidth() - disScrollWidth) / 2f - bitmap.getWidth() + width;
            // The parent is told about the new sizes before the redraw.
            if (rankChangeView2 != null) {
                rankChangeView2.changeSize();
            }
            invalidate();
        }


    }

    public void setParentView(RankChangeView2 rankChangeView2) {
        this.rankChangeView2 = rankChangeView2;
    }

}
