/*
 * Runs Tuya EZ-mode Wi-Fi pairing. startActivator builds the activator on the UI thread from SSID,
 * password and token, then starts it. The SDK listener forwards success to onDeviceAdded and
 * errors to onError; callers must override both because the defaults throw. stopActivator stops
 * the activator created by the last start.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class TuyaDeviceActivator extends BaseTuyaCallback
{

	/**
	 * Assigned inside the posted UI task; stopActivator needs that task to have run first.
	 */
	private ITuyaActivator activator;

	private String deviceId;
	
	public void startActivator(String token, String ssid, String pssw)
	{
		try {
			

			// The try block covers only the posting; an exception inside run happens later on the
			// UI thread and is not caught here.
			ThreadPool.postToUiThread(new NoOpTask()
			{
				@Override
				public void run()
				{
					Log.log("Call Tuya Activator", LogCategory.GATEWAYCOMM);

					ActivatorBuilder actBuilder = new ActivatorBuilder()
						.setSsid(ssid)
						.setContext(IRControlApplication.getInstance())
						.setPassword(pssw)
						.setActivatorModel(ActivatorModelEnum.TY_EZ)
						.setToken(token)
						.setListener(new ITuyaSmartActivatorListener()
						{

							@Override
							public void onError(String code, String errorMsg)
							{
								Log.logWithoutThrowable("Error while call Tuya MultiActivator: " + code, LogCategory.GATEWAYCOMM);
								TuyaDeviceActivator.this.onError(code,errorMsg);
								
							}

							@Override
							public void onStep(String step, Object data)
							{
								Log.log("MultiActivator onStep " + step, LogCategory.GATEWAYCOMM);
							}

							@Override
							public void onActiveSuccess(DeviceBean devResp)
							{
								Log.log("Device Bean received: "+devResp.devId, LogCategory.GATEWAYCOMM);
								TuyaDeviceActivator.this.onDeviceAdded(devResp);
								// The device id is recorded only after onDeviceAdded has returned.
								deviceId=devResp.getDevId();
							}
						});

					activator = TuyaHomeSdk.getActivatorInstance().newEZWifiConfigDevActivator(actBuilder);

					activator.start();
				}
			});
		} catch (Exception e)
		{
			Log.logThrowable("Error while calling MultiActivator", LogCategory.GATEWAYCOMM, e);
		}
	}
	
	public void onDeviceAdded(DeviceBean deviceBean)
	{
		throw new NullPointerException();
	}

	@Override
	public void onError(String code, String errorMsg)
	{
		throw new NullPointerException();
	}


	public void stopActivator()
	{
		activator.stop();
	}

	
}
