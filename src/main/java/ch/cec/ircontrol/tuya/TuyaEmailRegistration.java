/*
 * Asks Tuya to email a registration validation code to the given address for the given country
 * code. The SDK's result is passed on to this object's onSuccess or onError.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class TuyaEmailRegistration extends BaseTuyaCallback
{

	public void requestEmailCode(String countryCode, String email)
	{
			try {
				Log.log("Call Tuya Email registration "+email, LogCategory.GATEWAYCOMM);

				TuyaHomeSdk.getUserInstance().getRegisterEmailValidateCode(
						countryCode,			//String countryCode, 
						email,					//String email,
						new IResultCallback()
						{
							
							@Override
							public void onSuccess()
							{
								Log.logWithoutThrowable("Request for EMail Validation code successfully sent", LogCategory.GATEWAYCOMM);
								TuyaEmailRegistration.this.onSuccess();
								
							}
							
							@Override
							public void onError(String code, String error)
							{
								// Failures are logged verbosely and passed on with the SDK's code
								// and message unchanged.
								Log.logVerbose("Error while sending request for EMail Validation "+code+" "+error, LogCategory.GATEWAYCOMM);
								TuyaEmailRegistration.this.onError(code,error);
							}
						});
			} catch (Exception e)
			{
				// An exception while issuing the request is only logged; neither callback runs, so
				// the caller gets no result.
				Log.logThrowable("Error while send command to tuya", LogCategory.NETWORK, e);
			}
	
		
		
	}

}
