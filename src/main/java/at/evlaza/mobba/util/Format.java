/*
 * Converts Dates to and from text in a day.month.year display pattern and a year-month-day XML
 * pattern, and renders byte counts as megabytes, using shared static formatters.
 */
package at.evlaza.mobba.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Format {
	private static SimpleDateFormat humanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static DecimalFormat mbFormat = new DecimalFormat(",##0.00 MB");
	
	public static String DateToString(Date d)
	{
		return humanDateFormat.format(d);
	}
	
	public static Date StringToDate(String s)
	{
		Date d = null;
		
		try
		{
			d = humanDateFormat.parse(s);
		}
		catch(Exception ex)
		{
			// not valid date
		}
		
		// Stays null when s fails to parse, so callers must check for null.
		return d;
	}
	
	public static String DateToXmlString(Date d)
	{
		return xmlDateFormat.format(d);
	}
	
	public static Date XmlStringToDate(String s)
	{
		Date d = null;
		
		try
		{
			d = xmlDateFormat.parse(s);
		}
		catch(Exception ex)
		{
			// not valid date
		}
		
		return d;
	}
	
	public static String ByteToMbString(double d)
	{
		// Divides by 1024 twice, so 1572864 bytes give 1.50 MB, and large values get grouping
		// separators.
		return mbFormat.format(d / 1024 / 1024);
	}
}
