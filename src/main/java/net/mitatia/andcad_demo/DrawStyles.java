package net.mitatia.andcad_demo;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

/* Class/utility functions for handling line styles */

public final class DrawStyles {
	// Maps a color number to an index in the paint table
	public static final int paletteIndex[] = {
			0,13,4,5,7,9,12,1,2,2,
			13,13,13,13,13,13,14,14,0,0,
			13,13,13,13,14,14,14,14,0,0,
			15,15,15,15,14,14,14,14,0,0,
			4,4,4,4,14,14,14,14,0,0,
			4,4,4,4,4,4,14,14,0,0,
			4,4,4,4,6,6,6,6,0,0,
			5,5,6,6,6,6,6,6,0,0,
			5,5,5,5,6,6,6,6,0,0,
			5,5,5,5,5,5,6,6,0,0,
			5,5,5,5,6,6,6,6,0,0,
			5,5,6,6,6,6,6,6,0,0,
			7,7,7,7,8,8,8,8,0,0,
			7,7,7,7,7,7,8,8,0,0,
			7,7,7,7,8,8,8,8,0,0,
			8,8,8,8,8,8,8,8,0,0,
			9,9,9,9,10,10,10,10,0,0,
			9,9,9,9,9,9,10,10,0,0,
			9,9,9,9,10,10,10,10,0,0,
			11,11,11,11,11,11,11,11,0,0,
			12,12,12,12,11,11,11,11,0,0,
			12,12,12,12,12,12,11,11,0,0,
			12,12,12,12,11,11,11,11,0,0,
			12,12,12,12,11,11,11,11,0,0,
			13,13,13,13,13,13,11,11,0,0,
			0,0,2,2,1,1,
	};
	
	private Paint[] paints; // 17 objects

	public DrawStyles()
	{
		paints = new Paint[17];
		
		paints[0] = new Paint(); paints[0].setColor(Color.argb(255, 0, 0, 0)); paints[0].setAntiAlias(true); // black
		paints[1] = new Paint(); paints[1].setColor(Color.argb(255, 255, 255, 255)); paints[1].setAntiAlias(true); // white
		paints[2] = new Paint(); paints[2].setColor(Color.argb(255, 102, 102, 102)); paints[2].setAntiAlias(true); // gray
		paints[3] = new Paint(); paints[3].setColor(Color.argb(255, 51, 51, 51)); paints[3].setAntiAlias(false); // gray 20
		
		paints[16] = new Paint(); paints[16].setColor(Color.argb(255, 221, 221, 221)); paints[16].setAntiAlias(true); // silver
		paints[13] = new Paint(); paints[13].setColor(Color.argb(255, 255, 0, 0)); paints[13].setAntiAlias(true); // red
		paints[14] = new Paint(); paints[14].setColor(Color.argb(255, 253, 128, 2)); paints[14].setAntiAlias(true); // orange
		paints[15] = new Paint(); paints[15].setColor(Color.argb(255, 254, 197, 0)); paints[15].setAntiAlias(true); // yellow
		
		paints[4] = new Paint(); paints[4].setColor(Color.argb(255, 255, 255, 0)); paints[4].setAntiAlias(true); // Hot Yellow
		paints[5] = new Paint(); paints[5].setColor(Color.argb(255, 0, 255, 0)); paints[5].setAntiAlias(true); // Lime Green
		paints[6] = new Paint(); paints[6].setColor(Color.argb(255, 15, 173, 0)); paints[6].setAntiAlias(true); // Matisse
		paints[7] = new Paint(); paints[7].setColor(Color.argb(255, 0, 255, 255)); paints[7].setAntiAlias(true); // Seafoam
		paints[8] = new Paint(); paints[8].setColor(Color.argb(255, 0, 100, 181)); paints[8].setAntiAlias(true); // Kapitan Blue
		paints[9] = new Paint(); paints[9].setColor(Color.argb(255, 0, 0, 255)); paints[9].setAntiAlias(true); // Blue
		paints[10] = new Paint(); paints[10].setColor(Color.argb(255, 0, 0, 153)); paints[10].setAntiAlias(true); // Dark Navy
		paints[11] = new Paint(); paints[11].setColor(Color.argb(255, 99, 0, 165)); paints[11].setAntiAlias(true); // Purple
		paints[12] = new Paint(); paints[12].setColor(Color.argb(255, 255, 0, 255)); paints[12].setAntiAlias(true); // Hot Pink
	}
	
	// Parses our linetype name and returns the proper line style
	public static final int parseLineType(String ltName)
	{
		if(ltName.compareToIgnoreCase("CONTINUOUS") == 0)
			return 0;
		else if(ltName.compareToIgnoreCase("HIDDEN") == 0 || 
				ltName.compareToIgnoreCase("HIDDEN2") == 0 || 
				ltName.compareToIgnoreCase("HIDDENX2") == 0)
			return 1;
		else if(ltName.compareToIgnoreCase("DASHED") == 0 || 
				ltName.compareToIgnoreCase("DASHED2") == 0 || 
				ltName.compareToIgnoreCase("DASHEDX2") == 0)
			return 1;
		else if(ltName.compareToIgnoreCase("CENTER") == 0 || 
				ltName.compareToIgnoreCase("CENTER2") == 0 || 
				ltName.compareToIgnoreCase("CENTERX2") == 0)
			return 2;
		else if(ltName.compareToIgnoreCase("PHANTOM") == 0 || 
				ltName.compareToIgnoreCase("PHANTOM2") == 0 || 
				ltName.compareToIgnoreCase("PHANTOMX2") == 0)
			return 3;
		else if(ltName.compareToIgnoreCase("DOT") == 0 || 
				ltName.compareToIgnoreCase("DOT2") == 0 || 
				ltName.compareToIgnoreCase("DOTX2") == 0)
			return 4;
		else // unknown names fall back to continuous
			return 0;
	}//parseLineType
	
	// Function returns the size of a text string.
	public final static Rect measureText(float textSize, String text, Paint.Align alignment)
	{
		Rect bounds = new Rect();
		Paint textPaint = new Paint();
		
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(alignment);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		
		return bounds;
	}
	
	public static final String lineTypeName(int lineStyle)
	{
		return ((lineStyle == 0)?"CONTINUOUS":((lineStyle == 1)?"HIDDEN":((lineStyle == 2)?"CENTER":((lineStyle == 3)?"PHANTOM":((lineStyle == 4)?"DOT":((lineStyle == 5)?"CONTINUOUS":"CONTINUOUS"))))));
	}
	
	/* Function returns the DXF color number (group code 62) for the specified pen index */
	public static final int dxfColorNumber(int penIndex)
	{
		int pw = 7;
		if( penIndex == 13 ) { pw = 1; }
		else if( penIndex == 14 ) { pw = 24; }
		else if( penIndex == 15 ) { pw = 31; }
		else if( penIndex == 4 ) { pw = 2; }
		else if( penIndex == 5 ) { pw = 3; }
		else if( penIndex == 6 ) { pw = 84; }
		else if( penIndex == 7 ) { pw = 4; }
		else if( penIndex == 8 ) { pw = 144; }
		else if( penIndex == 9 ) { pw = 5; }
		else if( penIndex == 10 ) { pw = 176; }
		else if( penIndex == 11 ) { pw = 204; }
		else if( penIndex == 12 ) { pw = 6; }
		else if( penIndex == 1 ) { pw = 7; }
		else if( penIndex == 0 ) { pw = 250; }
		else if( penIndex == 2 ) { pw = 9; } // 40% gray
		return pw;
	}
	
	// Returns the paint table index for a color number
	public static final int getPaletteIndex(int penIndex)
	{
		return paletteIndex[penIndex];
	}
	// Returns the color value at an index
	public final int getColor(int colorIndex)
	{
		return paints[colorIndex].getColor();
	}
	
	// Function returns a pointer to a Paint structure that can be used
	// to draw with a simple dashed line of the given width.
	public final Paint dashedPaint(int colorIndex, float lineWidth)
	{
		paints[colorIndex].setStyle(Paint.Style.STROKE);
		paints[colorIndex].setStrokeWidth(lineWidth);
		paints[colorIndex].setAlpha(255);
		float intervals[] = {5, 5};
		paints[colorIndex].setPathEffect(new DashPathEffect(intervals, 0));
		return paints[colorIndex];
	}
	
	// Function returns a pointer to a Paint structure that can be used
	// to draw with a custom dashed or styled line.  Valid style can be:
	// HIDDEN, CENTER, PHANTOM, DOT or a translucent fill.
	public final Paint styledPaint(int colorIndex, float lineWidth, int lineStyle)
	{
		Paint result;

		if(lineStyle == 1) // HIDDEN
		{
			paints[colorIndex].setStyle(Paint.Style.STROKE);
			paints[colorIndex].setStrokeWidth(lineWidth);
			paints[colorIndex].setAlpha(255);
			float intervals[] = {10, 10};
			paints[colorIndex].setPathEffect(new DashPathEffect(intervals, 0));
			result = paints[colorIndex];
		}
		else if(lineStyle == 2) // CENTER
		{
			paints[colorIndex].setStyle(Paint.Style.STROKE);
			paints[colorIndex].setStrokeWidth(lineWidth);
			paints[colorIndex].setAlpha(255);
			float intervals[] = {120, 15, 20, 15};
			paints[colorIndex].setPathEffect(new DashPathEffect(intervals, 0));
			result = paints[colorIndex];
		}
		else if(lineStyle == 3) // PHANTOM
		{
			paints[colorIndex].setStyle(Paint.Style.STROKE);
			paints[colorIndex].setStrokeWidth(lineWidth);
			paints[colorIndex].setAlpha(255);
			float intervals[] = {120, 15, 20, 15, 20, 15};
			paints[colorIndex].setPathEffect(new DashPathEffect(intervals, 0));
			result = paints[colorIndex];
		}
		else if(lineStyle == 4) // DOT
		{
			paints[colorIndex].setStyle(Paint.Style.STROKE);
			paints[colorIndex].setStrokeWidth(lineWidth);
			paints[colorIndex].setAlpha(255);
			float intervals[] = {2, 3};
			paints[colorIndex].setPathEffect(new DashPathEffect(intervals, 0));
			result = paints[colorIndex];
		}
		else if(lineStyle == 5) // translucent fill
		{
			paints[colorIndex].setStyle(Paint.Style.FILL);
			paints[colorIndex].setAlpha(80);
			result = paints[colorIndex];
		}
		else // Regular line style
		{
			result = strokePaint(colorIndex, lineWidth);
		}
		
		return result;
	}
	
	// Function sets the text size, alignment, resets dash path, and returns
	// a Paint object for drawing to the screen.
	public final Paint textPaint(int colorIndex, float textSize, Paint.Align textAlign)
	{
		paints[colorIndex].setTextSize(textSize);
		paints[colorIndex].setTextAlign(textAlign);
		paints[colorIndex].setPathEffect(null);
		paints[colorIndex].setStyle(Paint.Style.FILL);
		return paints[colorIndex];
	}
	
	// Returns a paint instance with the specified color and fill style
	public final Paint fillPaint(int colorIndex)
	{
		paints[colorIndex].setStyle(Paint.Style.FILL);
		paints[colorIndex].setAlpha(255);
		return paints[colorIndex];
	}
	
	// Returns a paint instance with the specified color and line width
	// with a solid stroke and no transparency.
	public final Paint strokePaint(int colorIndex, float lineWidth)
	{
		paints[colorIndex].setStyle(Paint.Style.STROKE);
		paints[colorIndex].setStrokeWidth(lineWidth);
		paints[colorIndex].setAlpha(255);
		paints[colorIndex].setPathEffect(null);
		return paints[colorIndex];
	}
}
