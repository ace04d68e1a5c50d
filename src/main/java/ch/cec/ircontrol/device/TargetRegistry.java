/*
 * Static tables mapping each supported Device2 class to a display name and a numeric type id, both
 * filled once by the static initializer. getTargetId returns a class's id, and getTargetInfo wraps
 * the class with its name; for example, HttpTarget gives 17 and "HTTP Target". Lookups use the
 * exact class, so an unregistered class, including a subclass of a registered one, finds nothing.
 * getTargetId then returns null, and getTargetInfo returns a TargetInfo whose name is null.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.appletv.AppleTvDevice;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.broadlink.BroadlinkRcTarget;
import ch.cec.ircontrol.chromecast.ChromecastTarget;
import ch.cec.ircontrol.fritzbox.BaseDevice;
import ch.cec.ircontrol.fritzbox.ThermostatDevice;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.hue.HueGroup;
import ch.cec.ircontrol.hue.HueLight;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.GcRelayTarget;
import ch.cec.ircontrol.itach.GcSensorTarget;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.mystrom.BulbDevice;
import ch.cec.ircontrol.mystrom.MyStromBulbGroup;
import ch.cec.ircontrol.mystrom.MyStromSwitch;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.tuya.EachenDevice;
import ch.cec.ircontrol.tuya.PearlDevice;
import ch.cec.ircontrol.tuya.SmartLifeIrDevice;

import java.util.HashMap;

public class TargetRegistry {

	/**
	 * Display names. BaseDevice and ThermostatDevice share "FRITZ!Target", so a name alone does
	 * not identify a type.
	 */
	private static HashMap<Class<? extends Device2>, String> targetNames;
	/**
	 * Ids run from 1 to 28, one distinct value per class. A newly supported class needs entries in
	 * both maps to get both a name and an id.
	 */
	private static HashMap<Class<? extends Device2>, Integer> targetIds;

	static {
		targetNames = new HashMap<Class<? extends Device2>, String>();
		targetNames.put(BroadlinkIrTarget.class, "Broadlink Infrared Target");
		targetNames.put(BroadlinkRcTarget.class,
				"Broadlink Radio Control Target");
		targetNames.put(HarmonyDevice.class, "Harmony Target");
		targetNames.put(IrTarget.class, "IRTrans Target");
		targetNames.put(SonyTarget.class, "Sony Target");
		targetNames.put(UdpDevice.class, "UDP Target");
		targetNames.put(MyStromSwitch.class, "MyStrom Power Switch");
		targetNames.put(BulbDevice.class, "MyStrom Bulb");
		targetNames.put(MyStromBulbGroup.class, "MyStrom Bulb Group");
		targetNames.put(ItPowerTarget.class, "Intertechno Target");
		targetNames.put(HueLight.class, "Philips Hue Light");
		targetNames.put(HueGroup.class, "Philips Hue Group");
		targetNames.put(OpenHabThing.class, "openHAB Thing");
		targetNames.put(ChromecastTarget.class, "Chromecast Target");
		targetNames.put(IrDroidTarget.class, "IrDroid Target");
		targetNames.put(IRBlasterDevice.class, "IRBlaster Target");
		targetNames.put(HttpTarget.class, "HTTP Target");
		targetNames.put(GcItachTarget.class, "Global Caché IR Target");
		targetNames.put(GcRelayTarget.class, "Global Caché Relay Target");
		targetNames.put(GcSensorTarget.class, "Global Caché Sensor Target");
		targetNames.put(SerialTarget.class, "Global Caché Serial Target");
		targetNames.put(AppleTvDevice.class, "Apple TV Target");
		targetNames.put(TcpDevice.class, "TCP Target");
		targetNames.put(BaseDevice.class, "FRITZ!Target");
		targetNames.put(ThermostatDevice.class, "FRITZ!Target");
		targetNames.put(PearlDevice.class, "Pearl IR Target");
		targetNames.put(EachenDevice.class, "Eachen IR Target");
		targetNames.put(SmartLifeIrDevice.class, "SmaftLife IR Target");

		targetIds = new HashMap<Class<? extends Device2>, Integer>();
		targetIds.put(BroadlinkIrTarget.class, 1);
		targetIds.put(BroadlinkRcTarget.class, 2);
		targetIds.put(HarmonyDevice.class, 3);
		targetIds.put(IrTarget.class, 4);
		targetIds.put(SonyTarget.class, 5);
		targetIds.put(UdpDevice.class, 6);
		targetIds.put(MyStromSwitch.class, 7);
		targetIds.put(BulbDevice.class, 8);
		targetIds.put(MyStromBulbGroup.class, 9);
		targetIds.put(ItPowerTarget.class, 10);
		targetIds.put(HueLight.class, 11);
		targetIds.put(HueGroup.class, 12);
		targetIds.put(OpenHabThing.class, 13);
		targetIds.put(ChromecastTarget.class, 14);
		targetIds.put(IrDroidTarget.class, 15);
		targetIds.put(IRBlasterDevice.class, 16);
		targetIds.put(HttpTarget.class, 17);
		targetIds.put(GcItachTarget.class, 18);
		targetIds.put(GcRelayTarget.class, 19);
		targetIds.put(GcSensorTarget.class, 20);
		targetIds.put(SerialTarget.class, 21);
		targetIds.put(AppleTvDevice.class, 22);
		targetIds.put(TcpDevice.class, 23);
		targetIds.put(BaseDevice.class, 24);
		targetIds.put(ThermostatDevice.class, 25);
		targetIds.put(PearlDevice.class, 26);
		targetIds.put(EachenDevice.class, 27);
		targetIds.put(SmartLifeIrDevice.class, 28);

		// never read
		@SuppressWarnings("unchecked")
		Class<? extends Device2>[] loadClasses = new Class[] {
				ChromecastTarget.class, BulbDevice.class, AppleTvDevice.class,
				BaseDevice.class, ThermostatDevice.class };
	}

	/**
	 * Returns null for classes not in the table, so unboxing the result to int works only for
	 * registered classes.
	 */
	public static Integer getTargetId(Class<? extends Device2> clazz) {
		return targetIds.get(clazz);
	}

	public static TargetInfo getTargetInfo(Class<? extends Device2> clazz) {
		return new TargetInfo(clazz, targetNames.get(clazz));
	}

	/**
	 * Pairs a Device2 class with its display name. toString returns the name, so a TargetInfo
	 * appears as that text wherever it is turned into a string.
	 */
	public static class TargetInfo {
		private Class<? extends Device2> type;
		private String name;

		public TargetInfo(Class<? extends Device2> type, String name) {
			this.type = type;
			this.name = name;
		}

		public Class<? extends Device2> getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		/**
		 * Equality depends only on the type, so the two FRITZ! entries stay distinct despite equal
		 * names. Infos built for the same class are equal even if their names differ.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TargetInfo) {
				TargetInfo ti = (TargetInfo) obj;
				return ti.type.equals(this.type);
			}
			return false;
		}

		@Override
		public String toString() {
			return name;
		}
	}

}
