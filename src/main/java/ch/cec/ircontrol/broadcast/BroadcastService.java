/*
 * Base for discovery services. start runs the subclass's startDiscovery and then an observer
 * thread that calls stop once running is cleared, or after about 60 seconds. publish records IP
 * and MAC pairs in NetworkManager and hands each answer to the listener. The fields running,
 * worker and listener are shared between caller threads and the observer.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BroadcastService {

	private final ReentrantLock lock = new ReentrantLock();
	private ThreadPool.TaskThread worker;
	private boolean running = false;
	Sink listener;
	/**
	 * Anonymous subclasses have an empty simple name, so the superclass name is logged instead.
	 */
	private String getServiceName(){
		Class<?> serviceClass = getClass();
		if (!StringUtils.isEmpty(getClass().getSimpleName())){
			serviceClass = getClass();
		} else {
			serviceClass = getClass().getSuperclass();
		}
		return serviceClass.getSimpleName();
	}
	
	public abstract BaseGateway2 createDevice(BroadcastData broadcastData);

	public void setListener(Sink listener){
		this.listener = listener;
	}

	public boolean isRunning(){
		return running;
	}

	/**
	 * Returns whether this service supports the provided Class Type or not.
	 * @param classType The class type to test against
	 * @return whether this service supports the provided Class Type or not.
	 */
	public abstract boolean supportsType(Class<? extends BaseGateway2> classType);

	/**
	 * Ends a previous run first: it clears running, interrupts the observer, then polls every 50
	 * ms until the observer has set worker to null.
	 */
	public final void start(){
		if (worker != null){
			running = false;
			try {
				worker.interrupt();
			} catch (Exception e){}
			// wait until the previous observer has finished
			while (worker != null){
				try {
					Thread.sleep(50);
				} catch (Exception e){}
			}
		}
		// Locks on the same monitor as stop, so setting running and starting discovery cannot
		// interleave with stopDiscovery.
		synchronized (this) {
			running = true;
			startDiscovery();
		}

				
		worker = ThreadPool.newNamedTaskThread("Broadcast Service Observer " + getClass().getSimpleName());
		worker.execute(new Runnable(){

			@Override
			public void run() {
				// 120 rounds of 500 ms give the 60-second limit; clearing running ends the wait
				// within half a second.
				int i = 0;
				while (running && i < 120){
					try {
						Thread.sleep(500);
					} catch (Exception e){}
					++i;
				}
				// worker is cleared only after stop, which lets a waiting start go on.
				stop();
				worker = null;
			}
		});
		Log.log(getServiceName() + " started", LogCategory.NETWORK);
	}

	/**
	 * The MAC is cached only when both IP and MAC are present; the listener gets the data either
	 * way.
	 */
	public void publish(BroadcastData data) {
		if (!StringUtils.isEmpty(data.getIp()) && !StringUtils.isEmpty(data.getMac())) {
			NetworkManager.getInstance().putMac(data.getMac(), data.getIp());
		}
		
		if (listener != null) {
			listener.write(data);
		}
	}

	protected abstract void startDiscovery();

	/**
	 * Returns at once if a run is active or another thread is inside; otherwise it runs start
	 * while holding the lock.
	 */
	public final void startOnce(){
		if (lock.isLocked() || worker != null)
			return;
		if (!lock.tryLock())
			return;
		running = true;
		try {
			start();
		} finally {
			lock.unlock();
		}
	}

	public final void stop(){
		synchronized (this) {
			// stopDiscovery runs only on a running service, so repeated stops call it once. The
			// listener is dropped, so setListener must be called again before the next start
			// delivers anything.
			if (running){
				stopDiscovery();
				listener = null;
			}
			running = false;
		}
		Log.log(getServiceName() + " stopped", LogCategory.NETWORK);
	}


	public abstract void stopDiscovery();


}
