/*
 * Asks the Tuya user SDK to cancel the current account and calls this object's onSuccess when the
 * SDK reports success. onSuccess does nothing here, so callers override it to react.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class TuyaAccountCancel extends BaseTuyaCallback
{

	public void cancelAccount()
	{
		
		try
		{
			TuyaHomeSdk.getUserInstance().cancelAccount(
			new IResultCallback()
			{
				@Override
				public void onSuccess()
				{
					Log.log("Tuya Account canceled", LogCategory.GATEWAYCOMM);
					TuyaAccountCancel.this.onSuccess();
				}

				@Override
				public void onError(String code, String error)
				{
					// Errors are only logged; no callback reaches the caller.
					Log.logWithoutThrowable("Error while register Tuya Account " + code + " " + error, LogCategory.GATEWAYCOMM);
				}
			});
			
		} catch (Exception e)
		{
			// An exception while issuing the request is logged, and neither result path runs.
			Log.logThrowable("Error while send command to tuya",LogCategory.NETWORK,e);
		}
	
	}

	@Override
	public void onSuccess()
	{
	}

}
