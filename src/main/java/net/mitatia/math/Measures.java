/*
 * Turns float lengths into display strings: plain decimals, inches with a reduced fraction, or
 * feet and inches. The class also has helpers for file base names, a case-insensitive in-place
 * sort and zero-padded array copies. formatMeasure picks the style from measureType and hands the
 * fractional part to fractionText. A fraction that rounds up to a whole unit comes back as "1/1",
 * and the caller turns it into a carry.
 */
package net.mitatia.math;

import java.text.DecimalFormat;

public final class Measures
{
	public static final String formatTwoDecimals(float val)
	{
		return Measures.formatDecimals(val, 2);	
	}

	private static String formatDecimals(float val, int places)
	{
		String tmp = "0";
		
		// Builds a DecimalFormat pattern, for example "0.00" when places is 2; zero or negative
		// places gives "0" with no decimal point.
		if (places > 0)
		{
			tmp += ".";
			for (int i = 0 ; i < places ; i++) tmp += "0";
		}
		
		DecimalFormat decimalFormat = new DecimalFormat(tmp);  
		
		return decimalFormat.format(val);
	}
    
	public static final String formatMeasure(float val, int measureType, int fractionalDenon)
	{
	    String retVal = "";

	    // For type 0, fractionalDenon is the number of decimal places; types 1 and 2 give it as a
	    // fraction code. Any other type returns an empty string.
	    if (measureType == 0)
        {  
            retVal = Measures.formatDecimals(val, fractionalDenon);
        }

        else if (measureType == 1)
        {
        	if (fractionalDenon == 0)
        	{
        		retVal = String.valueOf(Math.round(val));
        	}
        	else
        	{
        		int wholeNum = (int) Math.floor(val);
        		String fraction = Measures.fractionText(val, fractionalDenon);
        		retVal = String.valueOf(wholeNum);
        		if (fraction.length() > 0) 
        		{
        			// Example: val 2.97 with code 1 rounds 0.97 to 8/8, which reduces to "1/1", so
        			// the result is 3" and not 2-1/1".
        			if (fraction.compareToIgnoreCase("1/1") == 0)
        			{
        				retVal = String.valueOf(wholeNum+1);
        			}
        			else
        			{
        				retVal += "-"+fraction;
        			}
        		}
        	}
    		retVal += "\"";
    		
        }
        else if (measureType == 2)
        {
        	// 13" == 1' 1"
        	
        	int feet = (int) Math.floor(val / 12);
        	// Example: 13 gives feet 1 and inches 1, printed as 1' 1".
        	float inches = val - feet*12;
        	
        	
        	if (fractionalDenon == 0)
        	{
        		int roundedInches = Math.round(inches);
        		
        		// Rounding such as 11.6 up to 12 inches must carry into feet, or the output would
        		// show 12 inches.
        		if (roundedInches == 12)
        		{
        			feet++;
        			roundedInches = 0;
        		}
        		retVal = feet+"' "+roundedInches;
        	}
        	else
        	{
        		int wholeInches = (int) Math.floor(inches);	
        		String fraction = Measures.fractionText(inches, fractionalDenon);
        		
        		retVal = feet+"' "+wholeInches;
        		if (fraction.length() > 0)
        		{
        			if (fraction.compareToIgnoreCase("1/1") == 0)
        			{
        				wholeInches++;
        				if (wholeInches == 12)
            			{
            				feet++;
            				wholeInches = 0;
            			}
        				retVal = feet+"' "+wholeInches;
        			}
        			else
        			{
        			retVal += "-"+fraction;
        			}
        		}
        	}

        	retVal += "\"";
        }
        return retVal;
	}

	public static final String baseName(String fileName)
	{
        String retVal = "";
        try
        {
        	int start = fileName.lastIndexOf("/") + 1;
        	int dot = fileName.lastIndexOf(".");
        	// Example: "dir/name.txt" gives start 4 and dot 8, so "name". With no dot after the
        	// last slash the rest of the string is kept; any exception, such as a null name,
        	// leaves "".
        	retVal = fileName.substring(start, dot < start ? fileName.length() : dot);
        }
        catch(Exception exp){}
        
        return retVal;
	}


	public static final void sortStrings(String[] list)
	{
		int n = list.length;
		
		if (n > 1)
		{
			n--;
			
			boolean didSwap = false;
			do
			{
				didSwap = false;
				for (int i = 0 ; i < n ; i++)
					if (list[i].compareToIgnoreCase(list[i+1]) > 0)
					{
						String tmp = list[i];
						list[i] = list[i+1];
						list[i+1] = tmp;
						didSwap = true;
					}
				// Each pass moves the largest remaining item to the end, so the next pass can stop
				// one place sooner; the loop ends after a pass with no swaps.
				n--;
			}while(didSwap);
		}
	}

	
	public static final float[] copyFloats(float[] src, int count)
	{
		float[] retVal = new float[count];
		if (src != null)
		{
			int dataCopyCount = Math.min(src.length, count);
			// The left-hand index is read before src[i++] increments i, so each element goes to
			// the same index. Slots past src.length stay zero, and a null src gives all zeros.
			for (int i = 0 ; i < dataCopyCount ; retVal[i] = src[i++]);
		}
		return retVal;
	}
	
	public static final int[] copyInts(int[] src, int count)
	{
		int[] retVal = new int[count];
		if (src != null)
		{
			int dataCopyCount = Math.min(src.length, count);
			for (int i = 0 ; i < dataCopyCount ; retVal[i] = src[i++]);
		}
		return retVal;
	}
	
	
	private static String fractionText(float val, int den)
	{
		String retVal = "";
		
		if (den > 0)
		{
			float fractionalPart = val;
			if (val >= 1) fractionalPart = (float) (val - Math.floor(val));
			
			// Code 2 means 16ths, 3 means 32nds, 4 means 64ths; 1 and any other positive code mean
			// 8ths.
			int denominator = 8;
			
			if (den == 2) denominator = 16;
			if (den == 3) denominator = 32;
			if (den == 4) denominator = 64;
			
			int numerator = Math.round(denominator*fractionalPart);
			
			if (numerator > 0)
			{
				// Halving both parts while the numerator is even reduces the fraction, for example
				// 4/16 to 1/4. A zero numerator is never reduced and gives an empty string.
				while (numerator%2 == 0)
			  	{
					numerator *= .5f;
					denominator *= .5f;
			  	}
				retVal += numerator+"/"+denominator;
			}
		}
		
		return retVal;
	}

}
