/*
 * Draws a ring gauge: a grey full circle with a green arc over it whose sweep in degrees is the
 * current value. The ring is centered, its diameter is half the view width, and the type attribute
 * picks whether the arc starts at the top or bottom. Values come from XML attributes at
 * construction and can later be changed with setValue.
 */
package com.drarator.smartdrivingapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drarator.smartdrivingapp.R;

public class DashView extends View {

    Paint mPaint_green;
    Paint mPaint_back;

    /**
     * Type 0 starts the arc at -90 degrees (top, since Canvas angles start at three o'clock and
     * run clockwise), 1 at 90 (bottom); other values keep the start at 0.
     */
    int mType = 0;
    /**
     * Sweep angle in degrees, so 180 fills half the ring.
     */
    float mValue = 0;

    RectF mDiagram;
    float mStartAngle = 0;

    Canvas mCanvas;

    /**
     * Stroke width in pixels shared by both paints.
     */
    int stroke_width = 35;

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        mPaint_green = new Paint();
        mPaint_green.setColor(getResources().getColor(R.color.diagram_green));
        mPaint_green.setStrokeWidth(stroke_width);
        mPaint_green.setStyle(Paint.Style.STROKE);

        mPaint_back = new Paint();
        mPaint_back.setColor(getResources().getColor(R.color.diagram_grey));
        mPaint_back.setStrokeWidth(stroke_width);
        mPaint_back.setStyle(Paint.Style.STROKE);

        // Both attributes are read from the app namespace and default to 0 when absent.
        if(attrs != null){
            String namespace = "http://schemas.android.com/apk/res-auto";
            mType = attrs.getAttributeIntValue(namespace, "type", 0);
            mValue = attrs.getAttributeFloatValue(namespace, "value", 0);
        }
    }

    public void setValue(float value){
        mValue = value;
        // Before the first draw there is nothing to invalidate; the new value is picked up when
        // the view first draws.
        if(mCanvas != null) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        switch (mType){
            case 0:
                mStartAngle = -90;
                break;
            case 1:
                mStartAngle = 90;
                break;
            default:
                break;
        }
        int canvas_width = mCanvas.getWidth();
        int canvas_height = mCanvas.getHeight();
        // Only the width sets the size: for 400 x 600, the square is 200 wide at left 100, top
        // 200, right 300, bottom 400, using integer halves of the canvas sides.
        float diagram_width = (float) (canvas_width*0.5);
        float diagram_height = diagram_width;
        float diagram_left = (canvas_width/2) - (diagram_width/2);
        float diagram_top = (canvas_height/2) - (diagram_height/2);
        float diagram_right = (canvas_width/2) + (diagram_width/2);
        float diagram_bottom = (canvas_height/2) + (diagram_height/2);

        RectF diagram_back = new RectF();
        diagram_back.set(diagram_left, diagram_top, diagram_right, diagram_bottom);
        // The grey ring is drawn first so the green arc paints over it.
        mCanvas.drawArc(diagram_back, 0, 360, false, mPaint_back);

        mDiagram = new RectF();
        mDiagram.set(diagram_left, diagram_top, diagram_right, diagram_bottom);
        mCanvas.drawArc(mDiagram, mStartAngle, mValue, false, mPaint_green);
    }
}
