/*
 * Reports whether the device has a connected active network and, when it has not, shows an alert
 * whose OK button or cancellation can close the calling activity. checkConnection calls
 * isConnectionAvailable and returns its result at once; the dialog does not block, so the caller
 * gets false before the user answers.
 */
package evvero.mobile.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltetec.mel.R;

public class NetworkConnectionChecker 
{
	public static boolean isConnectionAvailable(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo yields null when no network is active, and the null check below
		// turns that into false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return (networkInfo != null && networkInfo.isConnected());
	}
	
	public static boolean checkConnection (final Context context, final boolean finishActivityIfNoConnection)
	{
		boolean isConnected = isConnectionAvailable (context);
		
		if (!isConnected)
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder (context);
			
			alertBuilder
				.setTitle(R.string.bookmark_select_list_no_network_dialog_title)
				.setMessage(R.string.bookmark_select_list_no_network_dialog_message)
				.setPositiveButton ("OK", new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which)
					{
						// Finishing happens only when asked and when the context is an Activity;
						// with any other context the dialog just closes.
						if (finishActivityIfNoConnection && context instanceof Activity)
						{
							((Activity)context).finish();
						}
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						if (finishActivityIfNoConnection && context instanceof Activity)
						{
							((Activity)context).finish();
						}						
					}
				})
				.show();
		}
		
		return isConnected;
	}
}
