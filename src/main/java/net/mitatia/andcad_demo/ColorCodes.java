/*
 * Reads the text typed for a drawing input into a small float array whose first element is a flag
 * naming the form found, and maps encoded key colors to the key codes that build such text.
 * parseDimension picks, by input mode, which parsers to try and in what order. Each parser returns
 * null instead of throwing, and every distance goes through parseFeetInches. The symbol codes from
 * colorToCode (' < @ , - / .) are the characters these parsers read.
 */
package net.mitatia.andcad_demo;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ColorCodes
{
	/**
	 * Returns the first non-null result from the parsers the mode allows, or null when none
	 * accepts the text or the mode is not listed. For example, in mode 101 the text 12 has no
	 * comma and no <, so coordinates and polar fail and parseLength gives {3, 12}. In mode 105 the
	 * same text gives {6, -12}, and in mode 108 it gives {7, 12}.
	 */
	public static final float[] parseDimension(int mode, String text)
	{
        float[] result = null;

        switch(mode)
        {
            case 100:                            //coordinates only
            case 102:
            case 104:
            case 107:
            case 305:
            case 307:
            case 309:
            case 311:
            case 313:
            case 316:
            case 317:
            case 319:
            result = parseCoordinates(text);                  //accepts: coordinates
            break;

            case 101:                            //coordinates, polar or length
            case 103:
            case 306:
            case 308:
            case 312:
            case 314:
            case 315:
            case 318:
            case 320:
            case 322:
            case 323:
            case 324:
            case 325:
            	result = parseCoordinates(text);
                if (result == null) result = parsePolar(text);
                if (result == null) result = parseLength(text);
            break;

            case 105:                        //coordinates, polar or offset
            case 106:
            	result = parseCoordinates(text);
            	if (result == null) result = parsePolar(text);
            	if (result == null) result = parseOffset(text);
            break;

            case 108: //coordinates, polar or absolute value
            case 109:
            	result = parseCoordinates(text);
            	if (result == null) result = parsePolar(text);
            	if (result == null) result = parseAbsolute(text);
            break;

            case 310:
            	result = parseCoordinates(text);
            	if (result == null) result = parseLength(text);
            break;

            case 321:
            	result = parseLength(text);
            break;
        }

        return result;
	}

	private static final float[] parseCoordinates(String text)
	{
		float x, y;

		//relative flag: 1 = absolute, 2 = relative
		float[] result = new float[3];

		//remove leading @ symbol (if any) and set flag
		if (text.startsWith("@"))
		{
			result[0] = 2;
			text = text.substring(1);
		}

		else result[0] = 1;

		//attempt to parse each value
		String[] values = text.split(",");

		if (values.length == 2)
		{
			try
			{
				x = parseFeetInches(values[0]);
				// The y value is stored with its sign flipped; the polar angle and the offset are
				// flipped the same way.
				y = parseFeetInches(values[1]) * -1;
				result[1] = x;
				result[2] = y;
			}

			catch (NumberFormatException ex)
            {
                result = null;
            }
		}

        else result = null;

        return result;
	}

	private static final float[] parsePolar(String text)
	{
		float[] result;

		//distance and angle
		float r, a;

		//relative flag: 4 = absolute, 5 = relative
		result = new float[3];

		if (text.startsWith("@"))
		{
			result[0] = 5;
			text = text.substring(1);
		}

		else result[0] = 4;

		//attempt to parse each value
		String[] values = text.split("<");

		if (values.length == 2)
		{
			try
			{
				r = parseFeetInches(values[0]);

				if (r <= 0)
                {
                    result = null;
                }

				else
				{
					a = Float.parseFloat(values[1]) * -1;
					result[1] = r;
					result[2] = a;
				}
			}

			catch (NumberFormatException ex)
            {
                result = null;
            }
		}

        else result = null;

        return result;
	}

	/**
	 * Returns {3, length} for a single positive distance, so 2'6 gives {3, 30}. Zero, negative or
	 * unparsable text gives null, and a leading @ is not accepted here.
	 */
	private static final float[] parseLength(String text)
	{
		float length;

		//length flag: 3
		float[] result = new float[2];
		result[0] = 3;

		try
        {
			length = parseFeetInches(text);

			if (length <= 0)
            {
                result = null;
            }

			else result[1] = length;
        }

		catch (NumberFormatException ex)
        {
            result = null;
        }

        return result;
	}

	/**
	 * Returns {6, -offset} for any plain number, zero and negatives included; feet and inches are
	 * not read here, so 1'6 gives null.
	 */
	private static final float[] parseOffset(String text)
	{
		float offset;

        //offset flag: 6
		float[] result = new float[2];
        result[0] = 6;

        try
        {
			offset = Float.parseFloat(text);
			result[1] = offset * -1;
        }

        catch (NumberFormatException ex)
        {
            result = null;
        }

        return result;
	}

	/**
	 * Returns {7, value} for a plain number greater than zero, else null; feet and inches are not
	 * read here.
	 */
	private static final float[] parseAbsolute(String text)
	{
		float absolute;
		float[] result = new float[2];
		result[0] = 7;

		try
        {
			absolute = Float.parseFloat(text);

			if (absolute <= 0)
            {
                result = null;
            }

			else  result[1] = absolute;
        }

		catch (NumberFormatException ex)
        {
            result = null;
        }

        return result;
	}

	/**
	 * Converts a distance to inches by trying the patterns in order and using the first that
	 * matches. Worked: 10'2-9/16 is 120 + 2 + 9/16 = 122.5625, 2-9/16 is 2.5625, 5.5' is 66 and
	 * 6'0 is 72. A matched group with no digits, such as the missing inches in 5'-1/2, makes
	 * Float.parseFloat throw NumberFormatException, which the callers catch.
	 */
	private static final float parseFeetInches(String text)
	{
		float result = Float.NaN;
		String pattern;

		Pattern p;

		Matcher m;
		// The bare-feet pattern comes before the feet-and-inches one, so 5' is read as 60 and
		// never reaches that later pattern, whose empty inches group would throw.
		String[] patterns =
        {                                               //10'2-9/16       feet, inches and a fraction
				"^([-]?[0-9]*)'([0-9]*)-([0-9]*)/([0-9]*)$",
				                                        //2-9/16          inches and a fraction
				"^([-]?[0-9]*)-([0-9]*)/([0-9]*)$",
				                                        //5' or 5.5'
				"^([-]?[0-9]*[.]?[0-9]*)'$",
												        //6'0             feet and inches
				"^([-]?[0-9]*)'([0-9]*[.]?[0-9]*)$",
				                                        // or any regular numeric value
				"^([-]?[0-9]*[.]?[0-9]*)$"
		};

		for (int i = 0; i < patterns.length; i++)
        {
			pattern = patterns[i];
			p = Pattern.compile(pattern);
			m = p.matcher(text);

			if (m.find())
			{
				//inches take the sign of the feet: -1'6 is -18
				float sign = m.group(1).startsWith("-") ? -1 : 1;

				if (i == 0)
					result = (Float.parseFloat(m.group(1)) * 12 + sign *
							  (Float.parseFloat(m.group(2)) +
							  Float.parseFloat(m.group(3)) / Float.parseFloat(m.group(4))));

				else if (i == 1)
					result = (Float.parseFloat(m.group(1)) + sign *
						      Float.parseFloat(m.group(2)) / Float.parseFloat(m.group(3)));

				else if (i == 2)
					result = (Float.parseFloat(m.group(1)) * 12);

				else if (i == 3)
					result = (Float.parseFloat(m.group(1)) * 12 + sign *
						      Float.parseFloat(m.group(2)));

			    else if (i == 4)
				     result = Float.parseFloat(m.group(1));
				// A fraction of 0/0 leaves result NaN, which the check below rejects just like
				// unmatched text.
				break;
			}
		}

		//text matching no pattern is no number
		if (Float.isNaN(result)) throw new NumberFormatException(text);

		return result;
	}

    /**
     * Translate an encoded key color to its key code.
     * A green value selects a direction key, a blue value a symbol or command key,
     * otherwise the red value divided by 10 gives a digit.
     * @param c The encoded color value
     * @return The key code, or an empty string if the color is not a key
     */
    public static final String colorToCode(int c)
	{
        String code = "";

        // Colors with alpha under 10 count as no key and give an empty string.
        if (Color.alpha(c) < 10) return code;

        // Green is tested before blue, so a color with both set is read as a direction. A green or
        // blue value not in its list also gives an empty string.
        if (Color.green(c) > 0)
        {
            if (Color.green(c) == 10) code = "UL";
            else if (Color.green(c) == 20) code = "UP";

            else if (Color.green(c) == 30) code = "UR";
            else if (Color.green(c) == 40) code = "LF";

            else if (Color.green(c) == 50) code = "RT";
            else if (Color.green(c) == 60) code = "DL";

            else if (Color.green(c) == 70) code = "DN";
            else if (Color.green(c) == 80) code = "DR";
        }

        else if (Color.blue(c) > 0)
        {
            if (Color.blue(c) == 10) code = "'";
            else if (Color.blue(c) == 20)  code = "<";

            else if (Color.blue(c) == 30)  code = "BK";
            else if (Color.blue(c) == 40) code = "GO";

            else if (Color.blue(c) == 50) code = ".";
            else if (Color.blue(c) == 60)  code = ",";

            else if (Color.blue(c) == 70) code = "-";
            else if (Color.blue(c) == 80) code = "/";

            else if (Color.blue(c) == 90) code = "@";
            else if (Color.blue(c) == 100) code = "LP";
        }

        else code = Color.red(c) / 10+"";

        // Only when green and blue are both 0 does red decide the code: red 30 gives 3 and red 0
        // gives 0.
        return code;
	}
}
