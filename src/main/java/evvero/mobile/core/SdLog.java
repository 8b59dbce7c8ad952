/*
 * Wraps Android logcat under one fixed tag, prefixing each message with the current date in the
 * default locale's format. The short d, w and e methods pick debug, warning or error level by
 * calling log, and getStackTrace renders an exception's trace as text so it can be logged.
 */
package evvero.mobile.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class SdLog
{	
	private static final String LOGNAME = "SdMobile";

	public static final String NOTE_STRING="Log";
	public static final String WARNING_STRING="Log";
	public static final String ERROR_STRING="Log";
	
	public static final int NOTE=0;
	public static final int WARNING=1;
	public static final int ERROR=2;

	public static void log(String msg) 
	{
		log(msg, NOTE, false);
	}

	/*
	 * just wrap around android logcat with a date stamp
	 */
	public static void log(String msg, int logtype, Boolean print2console) 
	{
		// The stamp carries no time of day, so every entry from the same day gets the same prefix.
		String today_date = DateFormat.getDateInstance().format(new Date());

		// Any level other than WARNING or ERROR, NOTE included, is written at debug level.
		switch (logtype) {
		case NOTE:
			Log.d(LOGNAME, today_date+" "+msg );
			break;
		case WARNING:
			Log.w(LOGNAME, today_date+" "+msg);
			break;
		case ERROR:
			Log.e(LOGNAME, today_date+" "+msg);
			break;
			
			default:
				Log.d(LOGNAME, today_date+" "+msg );
				break;

		}

	}
	
	public static void d (String message) 
	{
		log (message, NOTE, false);
	}
	
	public static void e (String errorMessage)
	{
		log (errorMessage, ERROR, false );
	}
	
	public static void w (String warningMessage)
	{
		log (warningMessage, WARNING, false );
	}
	
	public static String getStackTrace (Exception exc) {
		StringWriter errors = new StringWriter();
		exc.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
}
