/*
 * Provides static text helpers: reading a stream into a string, extracting text between two
 * markers, formatting distances, sizes, durations and elapsed times as English phrases, hashing to
 * hex MD5, and null-tolerant equality. The methods stand alone except for overloads that delegate,
 * such as the string distance parser handing its float to the float formatter.
 */
package evvero.mobile.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Date;
import java.util.regex.Pattern;

public class StringTools {
	
	public static String convertToString (InputStream inputStream )
	{
		// The reader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);
		StringBuilder builder = new StringBuilder();
        String line = "";
        String responseString = "";

        try {
            // readLine drops line breaks, so lines are joined with nothing between them; a read
            // error returns an empty string, not the partial text.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            responseString = builder.toString();
        } catch (Exception e) {

        } finally {
            // Closing the reader also closes the caller's stream.
            try { reader.close(); } catch (Exception e) {}
        }
        
        return responseString;
	}
	
	public static String getStringBetween (String content, String startTag, String endTag, int startIndex)
	{
		// The search starts at startIndex and the end tag is sought only after the start tag: for
		// "a[x]b" with "[" and "]" the result is "x"; a missing tag gives an empty string.
		int firstTagIndex = content.indexOf(startTag, startIndex);
		
		if (firstTagIndex == -1)
			return "";
		
		int lastTagIndex = content.indexOf(endTag, firstTagIndex + startTag.length());
		if (lastTagIndex == -1)
			return "";
		
		return (content.substring(firstTagIndex + startTag.length(), lastTagIndex));
	}
	
	public static boolean isNumeric(String str)  
	{  
	  // matches needs the whole string to be digits, so an empty string, a sign or a decimal point
	  // gives false, and a null str throws.
	  return Pattern.compile("\\d+").matcher(str).matches();
	}
	
	public static String getEllipsis (String input)
	{
		return getEllipsis (input, 36);
	}
	
	public static String getEllipsis (String input, int max_length)
	{
		return input;
	}
	
	public static String getStringOfDistance (String rawDistance)
	{
		try 
		{
			float distance = Float.parseFloat (rawDistance);
			return getStringOfDistance (distance);
		}
		catch (Exception e)
		{
			// Null or unparsable input is reported as zero metres.
			return "0 metres";
		}
	}
	
	public static String getStringOfDistance (float distance)
	{
		// Example: 999.6 rounds to 1000 and prints "1000 metres", while 1500 prints "1.50
		// kilometres"; the decimal separator follows the default locale.
		if (distance < 1000)
		{
			return String.format ("%d metres", Math.round(distance));
		}
		
		Float kilometre = distance / 1000;
		
		return String.format("%.2f kilometres", kilometre);
	}
	
	public static String getStringOfDistanceShort (double distance)
	{
		if (distance < 1000)
		{
			return String.format ("%d m", (int)Math.round(distance));
		}
		
		double kilometre = distance / 1000;
		// Example: 1234 gives 1.234 and prints "1.23 km".
		return String.format("%.2f km", kilometre);		
	}
	
	public static String md5(String in) {
	    MessageDigest digest;
	    
	    try 
	    {
	        digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII text can hash differently
	        // across devices.
	        digest.update(in.getBytes());
	        byte[] hashBytes = digest.digest();
	        int len = hashBytes.length;
	        StringBuffer sb = new StringBuffer();
	        
	        for(int i = 0; i < len; i++) 
	        {
	        		// Masking with 0xFF turns a negative byte such as -1 into 255, printed "ff";
	        		// the loop pads single digits, so 0x0a becomes "0a".
	        		String s = Integer.toHexString(hashBytes[i] & 0x000000FF);
	        		while (s.length() < 2) s = "0" + s;
	            sb.append(s);
	        }
	        
	        return sb.toString();
	    } catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    
	    return "";
	}
	
	public static String getStringOfTimeGap (Date startDate, Date endDate)
	{
		if (startDate != null && endDate != null)
		{
			long beginningInMillis = startDate.getTime();
			long endingInMillis = endDate.getTime();
			
			// Integer division truncates, e.g. a gap of 119,999 ms counts as 119 seconds.
			long deltaDateInSeconds = (endingInMillis - beginningInMillis) / 1000;
			
			// A gap of one second or less, including an end before the start, is "just now".
			if (deltaDateInSeconds > 1) 
			{
				// Each unit is floor-divided and compared with ">", so exactly 60 seconds prints
				// "60 seconds ago" and 61 to 119 seconds print "one minute ago"; hours and days
				// follow the same pattern.
				if (deltaDateInSeconds > 60)
				{
					long deltaDateInMinutes = deltaDateInSeconds / 60; 
					if (deltaDateInMinutes > 60)
					{
						long deltaDateInHours = deltaDateInMinutes / 60;
						if (deltaDateInHours > 24) 
						{
							long deltaDateInDays = deltaDateInHours / 24;
							// Months are taken as 30 days and years as 12 such months: 400 days
							// gives 13 months, hence one year and "one year ago".
							if (deltaDateInDays > 30)
							{
								long deltaDateInMonths = deltaDateInDays / 30;
								if (deltaDateInMonths > 12)
								{
									long deltaDateInYears = deltaDateInMonths / 12;
									if (deltaDateInYears > 1)
									{
										return deltaDateInYears + " years ago";
									}
									else {
										return "one year ago";
									}
								}
								else if (deltaDateInMonths > 1) {
									return deltaDateInMonths + " months ago";
								}
								else {
									return "one month ago";
								}
							}
							else if (deltaDateInDays > 7) {
								// Example: 8 to 13 days floor to one week, while 14 days gives "2
								// weeks ago"; 30 days still lands here as "4 weeks ago".
								long deltaDateInWeeks = deltaDateInDays / 7;
								
								if (deltaDateInWeeks > 1) {
									return deltaDateInWeeks + " weeks ago";
								}
								else {
									return "one week ago";
								}
							}
							else if (deltaDateInDays > 1) {
								return deltaDateInDays + " days ago";
							}
							else {
								return "one day ago";
							}
						}
						else {
							if (deltaDateInHours > 1) {
								return deltaDateInHours + " hours ago";
							}
							else {
								return "one hour ago";
							}
						}
					}
					else {
						if (deltaDateInMinutes > 1) {
							return deltaDateInMinutes + " minutes ago";
						}
						else {
							return "one minute ago";
						}
					}
				}
				else  {
					if (deltaDateInSeconds > 1)
						
						return deltaDateInSeconds + " seconds ago";
					else if (deltaDateInSeconds > 0) {
						return "one second ago";
					}
				}
			}
			else {
				return "just now";
			}
		}
		
		// Reached when either date is null.
		return null;
						
	} // end of getStringOfTimeGap
	
	/**
	 * Example: 1536 gives kilo 1.5 and mega below 1, so "1.50 KB"; amounts of 1024 GB or more stay
	 * in GB.
	 */
	public static String getStringOfSize (double size)
	{
		/**
		 * Converting bytes to other units related to size : kilo, mega, giga
		 */
		
		// kilo
		double kilo = size / 1024;
		
		if (kilo < 1)
		{
			return (String.format ("%.2f bytes", size));
		}
		
		// mega
		double mega = kilo / 1024;
		
		if (mega < 1)
		{
			return (String.format ("%.2f KB", kilo));
		}
		
		// giga
		double giga = mega / 1024;
		
		if (giga < 1)
		{
			return (String.format("%.2f MB", mega));
		}
		
		return (String.format ("%.2f GB", giga));
	}
	
	/**
	 * Example: 5400 seconds gives 90 minutes and 1.5 hours, under a day, so "1.5 hr"; %.0f rounds,
	 * so 59.6 seconds prints "60 sec".
	 */
	public static String getStringOfTime (double second)
	{
		double minute = second / 60;
		double hour, day;
		
		if (minute < 1)
		{
			return (String.format ("%.0f sec", second));
		}
		hour = minute / 60;
		
		if (hour < 1)
		{
			return (String.format ("%.0f min", minute));
		}
		
		day = hour / 24;
		if (day < 1)
		{
			return (String.format ("%.1f hr", hour));
		}
		
		return (String.format ("%.1f days", day));
	}
	
	public static String getStringOfTimeFromMinute (double minute)
	{
		double hour, day;
		
		// Example: 90 minutes gives 1.5 hours and prints "1.5 hr", while 1440 minutes makes
		// exactly one day and prints "1.0 days".
		hour = minute / 60;
		
		if (hour < 1)
		{
			return (String.format ("%.0f min", minute));
		}
		
		day = hour / 24;
		if (day < 1)
		{
			return (String.format ("%.1f hr", hour));
		}
		
		return (String.format ("%.1f days", day));
	}
	
	public static boolean isEqual(String str1, String str2)
	{
		// The identity check makes two nulls equal; exactly one null is unequal.
		if (str1 == str2) return true;
		if (str1 == null || str2 == null) return false;
		
		return str1.equals(str2);
	}
}
