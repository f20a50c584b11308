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
	public int dx=10;
	public int sx=0;
	
	Paint mPaint=null;	
	byte pix[][]=new byte[4][];
	byte cur=0;
	boolean run=true;
	boolean isDown=false;
	public byte[] c=null;	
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
		scanOffsets=new short[64*48];
		sbuf=new byte[96*32*3];
		for(int i=0;i<4;i++){
			pix[i]=new byte[96*32*3];
		}		
    } 

	int byteNum;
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
				mPaint.setColor((int)(0xFF000000|(pix[cur][x]&0xff)|((pix[cur][x+1]&0xFF)<<8)|((pix[cur][x+2]&0xFF)<<16)));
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
		int x=(int)event.getX()-sx;
		int y=(int)event.getY();		
		x=x/dx;
		y=y/dx;
		if(x>=wid||y>=hei||x<0||y<0)return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isDown = true;
			mx = x;
			my = y;
			x = cur;
			if (++cur >= 4)
				cur = 0;
			System.arraycopy(pix[x], 0, pix[cur], 0, byteNum); 
		}else{
			if (event.getAction() == MotionEvent.ACTION_UP) {
				isDown = false;
			}else
			if (event.getAction() == MotionEvent.ACTION_MOVE && (x != mx || y != my)) {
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
		setMeasuredDimension(srcWid + 1, gridHei + 25);
	}
	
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
	final short gammaTable[]={  (short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0,(short)0
	   ,(short)1,(short)1,(short)1,(short)1,(short)1,(short)1,(short)1	
	   ,(short)1,(short)2,(short)2,(short)2,(short)2,(short)2,(short)2
	   ,(short)3,(short)3,(short)3,(short)3,(short)4,(short)4,(short)4
	   ,(short)4,(short)5,(short)5,(short)5,(short)5,(short)6,(short)6,(short)6
	   ,(short)7,(short)7,(short)7,(short)8,(short)8,(short)8,(short)9,(short)9
	   ,(short)9,(short)10,(short)10,(short)11,(short)11,(short)11,(short)12
	   ,(short)12,(short)13,(short)13,(short)14,(short)14,(short)15,(short)15
	   ,(short)16,(short)16,(short)17,(short)17,(short)18,(short)18,(short)19
	   ,(short)19,(short)20,(short)20,(short)21,(short)21,(short)22,(short)23
	   ,(short)23,(short)24,(short)24,(short)25,(short)26,(short)26,(short)27
	   ,(short)28,(short)28,(short)29,(short)30,(short)30,(short)31,(short)32
	   ,(short)32,(short)33,(short)34,(short)35,(short)35,(short)36,(short)37
	   ,(short)38,(short)38,(short)39,(short)40,(short)41,(short)42,(short)42
	   ,(short)43,(short)44,(short)45,(short)46,(short)47,(short)47,(short)48
	   ,(short)49,(short)50,(short)51,(short)52,(short)53,(short)54,(short)55
	   ,(short)56,(short)56,(short)57,(short)58,(short)59,(short)60,(short)61
	   ,(short)62,(short)63,(short)64,(short)65,(short)66,(short)67,(short)68
	   ,(short)69,(short)70,(short)71,(short)73,(short)74,(short)75,(short)76
	   ,(short)77,(short)78,(short)79,(short)80,(short)81,(short)82,(short)84
	   ,(short)85,(short)86,(short)87,(short)88,(short)89,(short)91,(short)92
	   ,(short)93,(short)94,(short)95,(short)97,(short)98,(short)99,(short)100
	   ,(short)102,(short)103,(short)104,(short)105,(short)107,(short)108,(short)109,(short)111
	   ,(short)112,(short)113,(short)115,(short)116,(short)117,(short)119,(short)120,(short)121
	   ,(short)123,(short)124,(short)126,(short)127,(short)128,(short)130,(short)131,(short)133
	   ,(short)134,(short)136,(short)137,(short)139,(short)140,(short)142,(short)143,(short)145
	   ,(short)146,(short)148,(short)149,(short)151,(short)152,(short)154,(short)155,(short)157
	   ,(short)158,(short)160,(short)162,(short)163,(short)165,(short)166,(short)168,(short)170
	   ,(short)171,(short)173,(short)175,(short)176,(short)178,(short)180,(short)181,(short)183
	   ,(short)185,(short)186,(short)188,(short)190,(short)192,(short)193,(short)195,(short)197
	   ,(short)199,(short)200,(short)202,(short)204,(short)206,(short)207,(short)209,(short)211
	   ,(short)213,(short)215,(short)217,(short)218,(short)220,(short)222,(short)224,(short)226
	   ,(short)228,(short)230,(short)232,(short)233,(short)235,(short)237,(short)239,(short)241
	   ,(short)243,(short)245,(short)247,(short)249,(short)251,(short)253,(short)255

	   };
	byte[] sbuf=null;
	void BuildData(byte[] rgb){
		int mn=wid*hei,i,j,k;
		for(i=j=0;i<mn;i++){
			k=scanOffsets[i];			
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[0]+k]&0xff)];
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[1]+k]&0xff)];
			sbuf[j++]=(byte)gammaTable[(pix[cur][rgb[2]+k]&0xff)];
		}
	}
	
	public void PutText(String text,int fontsize,int skx){		
		int color=0;color=c[0]&0xFF;
		color=(color<<8)|(c[1]&0xFF);color=(color<<8)|(c[2]&0xFF);
		Bitmap tempBitmap=Bitmap.createBitmap(wid,hei,
			  Bitmap.Config.ARGB_8888);
		Canvas tempCanvas=new Canvas(tempBitmap);
		mPaint.setColor((int)(0xFF000000|color));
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

	byte wid=64,hei=48,ictype=0,sendcount=0;
	short[] scanOffsets=null;
}
