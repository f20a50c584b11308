/*
 * Provides an Android view where the user paints cells of a small RGB pixel grid by touch, shown
 * scaled up under grid lines, and where the grid can also be filled from text or an image file.
 * Each pixel takes three bytes stored blue, green, red, in one of four frame buffers used as a
 * ring. Each new stroke copies the current frame into the next slot and edits only that copy. Call
 * Init before drawing, and call MakeMap before BuildData, which packs the current frame in that
 * scan order through a gamma table into sbuf.
 */
package com.example.leddpf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class DoodleView extends View
{	
	public int srcWid=320;
	public int srcHei=320;
	public int gridWid=320;
	public int gridHei=320;
	/**
	 * Side of one cell in screen pixels.
	 */
	public int dx=10;
	/**
	 * Left offset that centres the grid horizontally.
	 */
	public int sx=0;
	
	Paint mPaint=null;	
	/**
	 * Four frames; cur selects the one shown and edited.
	 */
	byte pix[][]=new byte[4][];
	byte cur=0;
	boolean run=true;
	boolean isDown=false;
	/**
	 * Paint colour as red, green, blue.
	 */
	public byte[] c=null;	
	/**
	 * Last cell touched, where the next line segment starts.
	 */
	int mx=0,my=0;
	int posx=0,posy=0;

	public DoodleView(Context context) { 
        super(context); 
    }	
	
	public DoodleView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
		setFocusable(true);
		setFocusableInTouchMode(true);	
		c=new byte[3];
		c[0]=(byte)255;c[1]=0;c[2]=0;
		mPaint = new Paint();
        mPaint.setColor(0xFF0000FF);
        mPaint.setStrokeWidth(1);
		// The buffers hold 3072 pixels, so wid*hei may be at most 3072.
		scanOffsets=new short[64*48];
		sbuf=new byte[96*32*3];
		for(int i=0;i<4;i++){
			pix[i]=new byte[96*32*3];
		}		
    } 

	int byteNum;
	/**
	 * Example: diswid 320, 64x48 gives dx=min(310/64, 320/48)=min(4,6)=4, grid 256x192, and
	 * sx=(320-256)/2=32.
	 */
	public void Init(int diswid,byte width,byte height,byte icType)
	{
		srcWid=diswid;	
		wid=width;
		hei=height;
		ictype=icType;
		byteNum=wid*hei*3;
		dx=(srcWid-10)/wid;
		sx=srcHei/hei;
		if(sx<dx)dx=sx;
		gridWid=dx*wid;
		gridHei=dx*hei;
		sx=(srcWid-gridWid)/2;
	}
	
	/**
	 * Fills scanOffsets with byte offsets in serpentine order; the inner ++x/--y/++y steps handle
	 * the reversed line. Example for mode 3 with a 4x2 grid: 0,3,6,9 then 21,18,15,12. Any other
	 * mode leaves every offset at zero.
	 */
	public void MakeMap(int mode) 
	{		
		int k = 0;
		int x = 0, y = 0;
		Arrays.fill(scanOffsets, (short) 0);
		if (mode == 0) 
		{
			for (x = 0; x < wid; x++) 
			{
				for (y = hei - 1; y >= 0; y--) 
					scanOffsets[k++] = (short) ((y * wid + x) * 3);
				if (++x < wid)
					for (y = 0; y < hei; y++) 
						scanOffsets[k++] = (short) ((y * wid + x) * 3);
			}
		}
		else if (mode == 1) 
		{
			for (y = hei - 1; y >= 0; y--) 
			{
				for (x = 0; x < wid; x++)
					scanOffsets[k++] = (short) ((y * wid + x) * 3);
				if (--y >= 0)
					for (x = wid - 1; x >= 0; x--) 
						scanOffsets[k++] = (short) ((y * wid + x) * 3);
			}
		} 
		else if (mode == 2) 
		{
			for (x = 0; x < wid; x++) 
			{
				for (y = 0; y < hei; y++)
					scanOffsets[k++] = (short) ((y * wid + x) * 3);
				if (++x < wid)
					for (y = hei - 1; y >= 0; y--) 
						scanOffsets[k++] = (short) ((y * wid + x) * 3);
			}
		} 
		else if (mode == 3) 
		{
			for (y = 0; y < hei; y++) 
			{
				for (x = 0; x < wid; x++) 
					scanOffsets[k++] = (short) ((y * wid + x) * 3);
				if (++y < hei)
					for (x = wid - 1; x >= 0; x--) 
						scanOffsets[k++] = (short) ((y * wid + x) * 3);
			}
		}
	}	
	
	@Override protected void onDraw(Canvas canvas) { 
		int i,j,x,y;
		for(i=0;i<hei;i++)
			for(j=0;j<wid;j++){
				x=(wid*i*3+j*3);
				// The low byte is blue, matching the b/g/r layout written by touch.
				mPaint.setColor(0xFF000000|(pix[cur][x]&0xff)|((pix[cur][x+1]&0xFF)<<8)|((pix[cur][x+2]&0xFF)<<16));
				x=j*dx+sx;
				y=i*dx;
				canvas.drawRect(x,y,x+dx,y+dx,mPaint);
			}
		mPaint.setColor(0x88888888);
		for(x=gridWid+sx;x>=sx;x-=dx)
			canvas.drawLine(x, 0, x, gridHei, mPaint);
		for(y=0;y<=gridHei;y+=dx)
			canvas.drawLine(sx, y, sx+gridWid, y, mPaint);
		super.onDraw(canvas); 		
	} 	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// Converts screen coordinates to a cell index.
		int x=(int)event.getX()-sx;
		int y=(int)event.getY();		
		x=x/dx;
		y=y/dx;
		// A touch outside the grid is still consumed.
		if(x>=wid||y>=hei||x<0||y<0)return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isDown = true;
			mx = x;
			my = y;
			// Starts a stroke by moving to the next ring slot, seeded with the previous frame;
			// nothing is painted yet.
			x = cur;
			if (++cur >= 4)
				cur = 0;
			System.arraycopy(pix[x], 0, pix[cur], 0, byteNum); 
		}else{
			if (event.getAction() == MotionEvent.ACTION_UP) {
				isDown = false;
			}else
			if (event.getAction() == MotionEvent.ACTION_MOVE && (x != mx || y != my)) {
				// A move into a new cell without a preceding down starts a stroke the same way.
				if (isDown == false) {
					isDown = true;
					mx = x;
					my = y;
					x = cur;
					if (++cur >= 4)
						cur = 0;
					System.arraycopy(pix[x], 0, pix[cur], 0, byteNum);
					return true;
				}else {
					// Steps along the longer axis from the new cell toward (mx,my), excluding that
					// end. Division is safe because the stepped axis differs. Example: from (5,2)
					// to (1,4) paints (1,4),(2,4),(3,3),(4,3), since the integer division
					// truncates toward zero.
					int offx=mx-x;
					int offy=my-y;
					if(offx<0)offx=-offx;
					if(offy<0)offy=-offy;
					int i,j,k;
					if(offx>offy){
						i=x;
						while(i!=mx){
							j=y+(i-x)*(my-y)/(mx-x);
							k=wid*j*3+i*3;
							pix[cur][k]=c[2];//b
							pix[cur][k+1]=c[1];//g
							pix[cur][k+2]=c[0];//r
							if(mx<x)i--;
							else i++;
						}
					}else{
						j=y;
						while(j!=my){
							i=x+(j-y)*(mx-x)/(my-y);
							k=wid*j*3+i*3;
							pix[cur][k]=c[2];//b
							pix[cur][k+1]=c[1];//g
							pix[cur][k+2]=c[0];//r
							if(my<y)j--;
							else j++;
						}
					}
					mx = x;
					my = y;
				}
			}else{
				// A move within the same cell, or any other action, paints just that cell.
				mx = x;
				my = y;
				x=wid*y*3+x*3;
				pix[cur][x]=c[2];//b
				pix[cur][x+1]=c[1];//g
				pix[cur][x+2]=c[0];//r
			}
			postInvalidate();
			sendcount = 5;
		}
		return true;
	}	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Ignores the measure specs.
		setMeasuredDimension(srcWid + 1, gridHei + 25);
	}
	
	/**
	 * MSB-first CRC over the first len bytes, with polynomial 0x1021 and initial value 0. The
	 * compound ^= keeps only the low 16 bits of the shifted byte.
	 */
	short CRC_16(byte[] bytes, int len) {
		int i, j;
		short crc_gen = 0x1021;
		short crc = 0;
		for (i = 0; i < len; i++) {
			crc ^= (bytes[i] << 8);
			for (j = 0; j < 8; j++) {
				if ((0x8000 & crc) > 0) {
					crc = (short) ((crc << 1) ^ crc_gen);
				} else {
					crc <<= 1;
				}
			}
		}
		return crc;
	}	
	final short gammaTable[]={  0,0,0,0,0,0,0,0,0,0,0,0
	   ,1,1,1,1,1,1,1	
	   ,1,2,2,2,2,2,2
	   ,3,3,3,3,4,4,4
	   ,4,5,5,5,5,6,6,6
	   ,7,7,7,8,8,8,9,9
	   ,9,10,10,11,11,11,12
	   ,12,13,13,14,14,15,15
	   ,16,16,17,17,18,18,19
	   ,19,20,20,21,21,22,23
	   ,23,24,24,25,26,26,27
	   ,28,28,29,30,30,31,32
	   ,32,33,34,35,35,36,37
	   ,38,38,39,40,41,42,42
	   ,43,44,45,46,47,47,48
	   ,49,50,51,52,53,54,55
	   ,56,56,57,58,59,60,61
	   ,62,63,64,65,66,67,68
	   ,69,70,71,73,74,75,76
	   ,77,78,79,80,81,82,84
	   ,85,86,87,88,89,91,92
	   ,93,94,95,97,98,99,100
	   ,102,103,104,105,107,108,109,111
	   ,112,113,115,116,117,119,120,121
	   ,123,124,126,127,128,130,131,133
	   ,134,136,137,139,140,142,143,145
	   ,146,148,149,151,152,154,155,157
	   ,158,160,162,163,165,166,168,170
	   ,171,173,175,176,178,180,181,183
	   ,185,186,188,190,192,193,195,197
	   ,199,200,202,204,206,207,209,211
	   ,213,215,217,218,220,222,224,226
	   ,228,230,232,233,235,237,239,241
	   ,243,245,247,249,251,253,255

	   };
	byte[] sbuf=null;
	/**
	 * rgb gives the in-pixel byte positions to emit first, second and third. Since storage is
	 * b,g,r, {2,1,0} emits red, green, blue. The result fills 3*wid*hei bytes of sbuf.
	 */
	void BuildData(byte[] rgb){
		int mn=wid*hei,i,j,k;
		for(i=j=0;i<mn;i++){
			k=scanOffsets[i];			
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[0]+k]&0xff)];
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[1]+k]&0xff)];
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[2]+k]&0xff)];
		}
	}
	
	/**
	 * Draws text centred, with its baseline at skx+fontsize-2, on a transparent bitmap the grid's
	 * size. It then copies only pixels with nonzero RGB over the current frame, leaving the rest
	 * unchanged. This leaves the shared paint's text size and alignment altered.
	 */
	public void PutText(String text,int fontsize,int skx){		
		int color=c[0]&0xFF;
		color=(color<<8)|(c[1]&0xFF);color=(color<<8)|(c[2]&0xFF);
		Bitmap tempBitmap=Bitmap.createBitmap(wid,hei,
			  Bitmap.Config.ARGB_8888);
		Canvas tempCanvas=new Canvas(tempBitmap);
		mPaint.setColor(0xFF000000|color);
		mPaint.setTextSize(fontsize);
		mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
		tempCanvas.drawText(text, wid / 2,skx+fontsize-2, mPaint);
		int x,y,i;
		for(x=0;x<wid;x++)
			for(y=0;y<hei;y++){
				i=wid*y*3+x*3;
				color=tempBitmap.getPixel(x, y);
				if((color&0xFFFFFF)>0){
					pix[cur][i+2]=(byte)((color&0xFF0000)>>16);
					pix[cur][i+1]=(byte)(color>>8&0xFF);
					pix[cur][i]=(byte)(color&0xFF);
				}
			}
		postInvalidate();
		sendcount = 5;			
	}
	
	/**
	 * Scales the whole image to the grid and overwrites every pixel of the current frame, dropping
	 * alpha. Does nothing if the file can't be decoded.
	 */
	public void SetPicture(String path){ 

		Bitmap tempBitmap=BitmapFactory.decodeFile(path,null);
		if(tempBitmap==null)return;
		Bitmap bitmap=Bitmap.createBitmap(wid,hei,
		  Bitmap.Config.ARGB_8888);
		Canvas tempCanvas=new Canvas(bitmap);			
		tempCanvas.drawBitmap(tempBitmap,null, new RectF(0,0,wid,hei),mPaint);    
		int i,x,y,color;
		for(y=0;y<hei;y++)
			for(x=0;x<wid;x++){
				i=wid*y*3+x*3;
				color=bitmap.getPixel(x, y);
				pix[cur][i+2]=(byte)((color&0xFF0000)>>16);
				pix[cur][i+1]=(byte)(color>>8&0xFF);
				pix[cur][i]=(byte)(color&0xFF);
			}
		postInvalidate();
		sendcount = 5;
	}

	/**
	 * Dimensions default to 64x48 until Init; sendcount is set to 5 after each edit.
	 */
	byte wid=64,hei=48,ictype=0,sendcount=0;
	short[] scanOffsets=null;
}
