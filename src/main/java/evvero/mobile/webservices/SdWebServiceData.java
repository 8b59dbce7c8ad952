/*
 * Holds a record's members as strings in the raw map and reads them back as typed values. Every
 * getter returns a default (null, 0, 0.0 or false unless given) when the member is absent or fails
 * to parse, swallowing the error.
 */
package evvero.mobile.webservices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SdWebServiceData {
	public String tag = "data";
	public String content = "";
	/**
	 * Member name to its string value; all getters read from here.
	 */
	public HashMap<String, String> raw = new HashMap<String, String>();
	
	protected void populateData() {}
	
	public String getString(String member)
	{
		if(this.raw.containsKey(member))
			return this.raw.get(member);
		else
			return null;
	}
	
	public int getInt(String member)
	{
		return this.getInt(member, 0);
	}
	
	public int getInt(String member, int def)
	{
		if(this.raw.containsKey(member))
		{
			try
			{
				// "12" gives 12; "12.5", "" or a null value throws NumberFormatException and
				// yields def.
				int result = Integer.parseInt(this.raw.get(member));
				return result;
			}
			catch(Exception exc) {/* eat exception */}
		}
		return def;
	}
	
	public double getDouble(String member)
	{
		return this.getDouble(member, 0.0d);
	}
	
	public double getDouble(String member, double def)
	{
		if(this.raw.containsKey(member))
		{
			try
			{
				double result = Double.parseDouble(this.raw.get(member));
				return result;
			}
			catch(Exception exc) {/* eat exception */}
		}
		return def;
	}
	
	public boolean getBoolean(String member)
	{
		if(this.raw.containsKey(member))
		{
			try
			{
				String sData = this.raw.get(member);
				if(sData != null)
				{
					// parseBoolean is true only for "true" in any case; "yes" or "1" give false,
					// not a default.
					boolean result = Boolean.parseBoolean(this.raw.get(member));
					return result;
				}
			}
			catch(Exception exc) {/* eat exception */}
		}
		// Absent member or null value both give false.
		return false;
	}
	
	public boolean getBoolean(String member, boolean def)
	{
		if(this.raw.containsKey(member))
		{
			try
			{
				String sData = this.raw.get(member);
				if(sData != null)
				{
					// A non-"true" string returns false, so def applies only when the member is
					// absent or null.
					boolean result = Boolean.parseBoolean(this.raw.get(member));
					return result;
				}
			}
			catch(Exception exc) {/* eat exception */}
		}
		return def;
	}
	
	public Date getDate(String member, String format)
	{
		if(this.raw.containsKey(member))
		{
			try
			{
				// A bad pattern or unparseable value is swallowed and null returned.
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				Date date = sdf.parse(this.raw.get(member));
				return date;
			}
			catch (Exception exc) {/* eat exception */}
		}
		return null;
	}
}
