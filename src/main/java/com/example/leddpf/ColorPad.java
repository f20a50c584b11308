/*
 * Paints a six-segment color spectrum between columns sx and srcWid and turns a touch into an RGB
 * triple: onTouchEvent stores the touched column in curx, fills c[0..2] with the same segment math
 * onDraw uses, then redraws so onDraw can mark curx. c is allocated elsewhere and must hold three
 * bytes before the first touch.
 */
package com.example.leddpf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPad extends View {
	public int srcWid = 320;
	public int srcHei = 80;
	public int sx = 0; 
	Paint mPaint = null;
	public byte c[] = null;

public ColorPad(Context context) {
	super(context);
}

public ColorPad(Context context, AttributeSet attrs) {
	super(context, attrs);
	setFocusable(true);
	
	// 创建画刷
	mPaint = new Paint();
	// 设置颜色
	mPaint.setColor(0xff0000ff);
	mPaint.setStrokeWidth(1);
}

int curx = 0;
@Override
protected void onDraw(Canvas canvas) {
	int x;
	// With srcWid 320 and sx 0, segLen is 53, so columns 318 and 319 give seg 6 and take the pure
	// red fallback.
	short segLen = (short)((srcWid - sx) / 6);
	for (x=sx; x<srcWid; x++) {
		short seg = (short)((x-sx) / segLen);
		short k = (short)((x-sx) % segLen);
		// Example: x 60 gives seg 1, k 7 and i 33, so red falls to 222 while green stays 255.
		short i = (short)(k * 255 / segLen);
		if (seg == 0) {
			mPaint.setColor(0xffff0000 | (i << 8));
		} else if (seg == 1) {
			mPaint.setColor(0xff00ff00 | ((255 - i) << 16));
		} else if (seg == 2) {
			mPaint.setColor(0xff00ff00 | i);
		} else if (seg == 3) {
			mPaint.setColor(0xff0000ff | ((255 - i) << 8));
		} else if (seg == 4) {
			mPaint.setColor(0xff0000ff | (i << 16));
		} else if (seg == 5) {
			mPaint.setColor(0xffff0000 | (255 - i));
		} else {
			mPaint.setColor(0xffff0000);
		}
		// Only curx gets a full-height line plus a tab in the top 8 pixels; every other column
		// starts at y 8.
		if (curx == x) {
			canvas.drawLine(x, 0, x, srcHei, mPaint);
			canvas.drawLine(x-1, 0, x-1, 8, mPaint);
			canvas.drawLine(x+1, 0, x+1, 8, mPaint);
			canvas.drawLine(x-2, 0, x-2, 8, mPaint);
			canvas.drawLine(x+2, 0, x+2, 8, mPaint);
		} else {
			canvas.drawLine(x, 8, x, srcHei, mPaint);
		}
	}
	super.onDraw(canvas);
}

@Override
public boolean onTouchEvent(MotionEvent event) {
	int x = (int)event.getX();
	if ((x < sx) || (x > srcWid)) {
		return true;
	}
	curx = x;
	
	x = x - sx;
	
	short segLen = (short)((srcWid - sx) / 6);
	short seg = (short)(x / segLen);
	short k = (short)(x % segLen);
	// The byte cast keeps the low 8 bits, so i of 200 stored as -56 still gives (byte)(255 - i) as
	// 55.
	byte i = (byte)(k * 255 / segLen);
	c[0] = c[1] = c[2] = (byte)0xff;
	if (seg == 0) {
		c[1] = i;
		c[2] = 0;
	} else if (seg == 1) {
		c[0] = (byte)(255 - i);
		c[2] = 0;
	} else if (seg == 2) {
		c[0] = 0;
		c[2] = i;
	} else if (seg == 3) {
		c[0] = 0;
		c[1] = (byte)(255 - i);
	} else if (seg == 4) {
		c[0] = i;
		c[1] = 0;
	} else if (seg == 5) {
		c[1] = 0;
		c[2] = (byte)(255 - i);
	} else {
		c[2] = c[1] = 0;
	}
	
	postInvalidate();
	return true;
	
}
protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
	// Always asks for srcWid by srcHei and ignores the parent's specs.
	setMeasuredDimension(srcWid, srcHei);
}
}
