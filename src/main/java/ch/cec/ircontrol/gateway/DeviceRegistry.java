/*
 * Static registry of the gateway classes that the setup screens can offer. A class initializer
 * fills three tables: display names, numeric type ids, and a list of types that are offered only
 * while none of them exists. getDeviceTypes joins the name table with the gateways currently held
 * by SetupDataManager to build a sorted list of types to offer. getTypeId maps a class to its
 * number. getManualUrl picks a help page for a gateway instance through a chain of instanceof
 * tests, with one set for language "de" and a default set for all others.
 */
package ch.cec.ircontrol.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import ch.cec.ircontrol.appletv.AppleTvGateway;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.fritzbox.FritzBoxGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.MyStromButton;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.tuya.EachenIrTransmitter;
import ch.cec.ircontrol.tuya.PearlIrTransmitter;
import ch.cec.ircontrol.tuya.SmartLifeIrTransmitter;

public class DeviceRegistry {

	/**
	 * The keys of this map are exactly the types getDeviceTypes can offer; two classes have a type
	 * id but no display name, so they are never offered.
	 */
	private static HashMap<Class<? extends BaseGateway2>, String> displayNames = new HashMap<Class<? extends BaseGateway2>, String>();
	/**
	 * Ids are fixed per class and not contiguous: no class maps to 19, and the highest is 25.
	 * Changing an existing number changes what getTypeId returns for that class.
	 */
	private static HashMap<Class<? extends BaseGateway2>, Integer> typeIds = new HashMap<Class<? extends BaseGateway2>, Integer>();
	/**
	 * Assigned in the static block after the two maps are filled; getDeviceTypes reads it for
	 * every named type.
	 */
	private static ArrayList<Class> hiddenTypes;
	
	static {
		// The static initializer runs once, when the class is first used, so every table is filled
		// before any static method reads it.
		displayNames.put(BluesoundSystem.class, "Bluesound System");
		displayNames.put(IRTransGateway.class, "IRTrans Transmitter");
		displayNames.put(HueGateway.class, "Philips Hue Bridge");
		displayNames.put(MyStromGateway.class, "MyStrom Switch");
		displayNames.put(Bulb.class, "MyStrom Bulb");
		displayNames.put(SonyIrGateway.class, "Sony IR Interface");
		displayNames.put(UdpGateway.class, "UDP Gateway");
		displayNames.put(HarmonyGateway.class, "Harmony Hub");
		displayNames.put(CommonNetworkDevice.class, "Common Network Device");
		displayNames.put(IntertechnoGateway.class, "Intertechno ITGW-433");
		displayNames.put(BroadlinkGateway.class, "Broadlink RM pro");
		displayNames.put(OpenHabGateway.class, "openHAB 2.0");
		displayNames.put(ChromecastGateway.class, "Chromecast");
		displayNames.put(IrDroidUsbGateway.class, "IrDroid USB Transceiver");
		displayNames.put(IRBlasterGateway.class, "IRBlaster");
		displayNames.put(HttpGateway.class, "HTTP Gateway");
		displayNames.put(ItachGateway.class, "Global Cach\u00e9 iTach");
		displayNames.put(TcpGateway.class, "TCP Gateway");
		displayNames.put(FritzBoxGateway.class, "FRITZ!Box");
		displayNames.put(PearlIrTransmitter.class, "Pearl IR Transmitter");
		displayNames.put(EachenIrTransmitter.class, "Eachen IR Transmitter");
		displayNames.put(SmartLifeIrTransmitter.class, "Smart Life IR Transmitter");
		
		typeIds.put(BluesoundSystem.class, 1);
		typeIds.put(BluesoundDevice.class, 2);
		typeIds.put(IRTransGateway.class, 3);
		typeIds.put(HueGateway.class, 4);
		typeIds.put(MyStromGateway.class, 5);
		typeIds.put(Bulb.class, 6);
		typeIds.put(SonyIrGateway.class, 7);
		typeIds.put(UdpGateway.class, 8);
		typeIds.put(HarmonyGateway.class, 9);
		typeIds.put(CommonNetworkDevice.class, 10);
		typeIds.put(IntertechnoGateway.class, 11);
		typeIds.put(BroadlinkGateway.class, 12);
		typeIds.put(OpenHabGateway.class, 13);
		typeIds.put(ChromecastGateway.class, 14);
		typeIds.put(IrDroidUsbGateway.class, 15);
		typeIds.put(IRBlasterGateway.class, 16);
		typeIds.put(HttpGateway.class, 17);		
		typeIds.put(ItachGateway.class, 18);
		typeIds.put(TcpGateway.class, 20);
		typeIds.put(MyStromButton.class, 21);
		typeIds.put(FritzBoxGateway.class, 22);
		typeIds.put(PearlIrTransmitter.class, 23);
		typeIds.put(EachenIrTransmitter.class, 24);
		typeIds.put(SmartLifeIrTransmitter.class, 25);
		
		// Four of the named types are restricted here; each also has a display name, and
		// displayNames is the only table getDeviceTypes iterates.
		hiddenTypes = new ArrayList<Class>();
		hiddenTypes.add(SonyIrGateway.class);
		hiddenTypes.add(IRBlasterGateway.class);
		hiddenTypes.add(IrDroidUsbGateway.class);
		hiddenTypes.add(HttpGateway.class);
	}

	/**
	 * Returns null for a class with no entry. Because the HashMap lookup matches the exact Class
	 * key, this includes a subclass of a registered class.
	 */
	public static Integer getTypeId(Class<? extends BaseGateway2> type) {
		return typeIds.get(type);
	}
	
	/**
	 * For language "de" the first chain is tried. A gateway that chain does not match, and any
	 * other language including null, falls through to the default chain. Returns null when neither
	 * chain matches, and for a null gateway, since instanceof is false for null.
	 */
	public static String getManualUrl(BaseGateway2 gateway, String language) {
		if ("de".equals(language)) {
			// The tests run in order and the first match wins, so an object matching two tested
			// types gets the page of whichever is tested first; moving a branch can change the
			// result for subclasses.
			if (gateway instanceof AppleTvGateway) {
				return "http://docs.example/handbuch/devices-targets/apple-tv";
			} else if (gateway instanceof BluesoundSystem || gateway instanceof BluesoundDevice) {
				return "http://docs.example/handbuch/devices-targets/bluesound-system";
			} else if (gateway instanceof BroadlinkGateway) {
				return "http://docs.example/handbuch/devices-targets/broadlink";
			} else if (gateway instanceof ChromecastGateway) {
				return "http://docs.example/handbuch/devices-targets/chromecast";
			} else if (gateway instanceof CommonNetworkDevice) {
				return "http://docs.example/handbuch/devices-targets/common-network-device";
			} else if (gateway instanceof FritzBoxGateway) {
				return "http://docs.example/handbuch/devices-targets/fritzbox";
			} else if (gateway instanceof ItachGateway) {
				return "http://docs.example/handbuch/devices-targets/globalcache";
			} else if (gateway instanceof HarmonyGateway) {
				return "http://docs.example/handbuch/devices-targets/harmony-hub";
			} else if (gateway instanceof HttpGateway) {
				return "http://docs.example/handbuch/devices-targets/http-gateway";
			} else if (gateway instanceof IntertechnoGateway) {
				return "http://docs.example/handbuch/devices-targets/intertechno-itgw-433";
			} else if (gateway instanceof IRBlasterGateway) {
				return "http://docs.example/handbuch/devices-targets/irblaster";
			} else if (gateway instanceof IrDroidUsbGateway) {
				return "http://docs.example/handbuch/devices-targets/irdroid-usb-transceiver";
			} else if (gateway instanceof IRTransGateway) {
				return "http://docs.example/handbuch/devices-targets/irtrans-wifi";
			} else if (gateway instanceof Bulb) {
				return "http://docs.example/handbuch/devices-targets/mystrom-bulb";
			} else if (gateway instanceof MyStromGateway) {
				return "http://docs.example/handbuch/devices-targets/mystrom-switch";
			} else if (gateway instanceof OpenHabGateway) {
				return "http://docs.example/handbuch/devices-targets/openhab-2-0";
			} else if (gateway instanceof HueGateway) {
				return "http://docs.example/handbuch/devices-targets/philips-hue-bridge";
			} else if (gateway instanceof SonyIrGateway) {
				return "http://docs.example/handbuch/devices-targets/sony-infrarot-interface";
			} else if (gateway instanceof TcpGateway) {
				return "http://docs.example/handbuch/devices-targets/tcp-gateway";
			} else if (gateway instanceof UdpGateway) {
				return "http://docs.example/handbuch/devices-targets/udp-gateway";
			} else if (gateway instanceof PearlIrTransmitter) {
				return "https://docs.example/handbuch/devices-targets/tuya-device/";
			} else if (gateway instanceof EachenIrTransmitter) {
				return "https://docs.example/handbuch/devices-targets/tuya-device/";
			} else if (gateway instanceof SmartLifeIrTransmitter) {
				return "https://docs.example/handbuch/devices-targets/tuya-device/";
			}
		}
		// The default chain, also reached by "de" callers whose gateway matched nothing above.
		if (gateway instanceof AppleTvGateway) {
			return "http://docs.example/manual/devices-targets/apple-tv";
		} else if (gateway instanceof BluesoundSystem || gateway instanceof BluesoundDevice) {
			return "http://docs.example/manual/devices-targets/bluesound-system";
		} else if (gateway instanceof BroadlinkGateway) {
			return "http://docs.example/manual/devices-targets/broadlink";
		} else if (gateway instanceof ChromecastGateway) {
			return "http://docs.example/manual/devices-targets/chromecast";
		} else if (gateway instanceof CommonNetworkDevice) {
			return "http://docs.example/manual/devices-targets/common-network-device";
		} else if (gateway instanceof FritzBoxGateway) {
			return "http://docs.example/manual/devices-targets/fritzbox";
		} else if (gateway instanceof ItachGateway) {
			return "http://docs.example/manual/devices-targets/globalcache";
		} else if (gateway instanceof HarmonyGateway) {
			return "http://docs.example/manual/devices-targets/harmony-hub";
		} else if (gateway instanceof HttpGateway) {
			return "http://docs.example/manual/devices-targets/http-gateway";
		} else if (gateway instanceof IntertechnoGateway) {
			return "http://docs.example/manual/devices-targets/intertechno-itgw-433";
		} else if (gateway instanceof IRBlasterGateway) {
			return "http://docs.example/v/devices-targets/irblaster";
		} else if (gateway instanceof IrDroidUsbGateway) {
			return "http://docs.example/manual/devices-targets/irdroid  ";
		} else if (gateway instanceof IRTransGateway) {
			return "http://docs.example/manual/devices-targets/irtrans-wifi";
		} else if (gateway instanceof Bulb) {
			return "http://docs.example/manual/devices-targets/mystrom-bulb";
		} else if (gateway instanceof MyStromGateway) {
			return "http://docs.example/manual/devices-targets/mystrom-switch";
		} else if (gateway instanceof OpenHabGateway) {
			return "http://docs.example/manual/devices-targets/openhab";
		} else if (gateway instanceof HueGateway) {
			return "http://docs.example/manual/devices-targets/philips-hue-bridge";
		} else if (gateway instanceof SonyIrGateway) {
			return "http://docs.example/manual/devices-targets/sony-infrared-interface";
		} else if (gateway instanceof TcpGateway) {
			return "http://docs.example/manual/devices-targets/tcp-gateway";
		} else if (gateway instanceof UdpGateway) {
			return "http://docs.example/manual/devices-targets/udp-gateway";
		} else if (gateway instanceof PearlIrTransmitter) {
			return "https://docs.example/manual/devices-targets/tuya-device-2/";
		} else if (gateway instanceof EachenIrTransmitter) {
			return "https://docs.example/manual/devices-targets/tuya-device-2/";
		} else if (gateway instanceof SmartLifeIrTransmitter) {
			return "https://docs.example/manual/devices-targets/tuya-device-2/";
		}
		return null;
	}
	
	/**
	 * Builds a fresh array on each call from displayNames and the current gateways, so it reflects
	 * gateways added or removed since the last call. Every named type appears except a restricted
	 * type of which a gateway already exists.
	 */
	public static DeviceType[] getDeviceTypes() {
		ArrayList<DeviceType> types = new ArrayList<DeviceType>();
		BaseGateway2[] gateways = SetupDataManager.getInstance().getGateways();
		
		// HashMap iteration order is unspecified; the sort below makes the order of the result
		// independent of it.
		for (Class type: displayNames.keySet()) {
			// these types are only offered as long as no gateway of that type exists
			if (hiddenTypes.contains(type)) {
				boolean foundGood = false;
				for (BaseGateway2 gateway: gateways) {
					// Compares exact classes, so an instance of a subclass does not hide its
					// parent type.
					if (gateway.getClass().equals(type)) {
						foundGood = true;
					}
				}
				if (foundGood) {
					continue;
				}
			}
			types.add(new DeviceType(type, displayNames.get(type)));
		}
		// Sorts case-insensitively by lowercasing both names. For example, "abc" and "ABD" compare
		// as "abc" and "abd", so "abc" comes first; a plain compareTo would put "ABD" first,
		// because uppercase letters sort before lowercase ones.
		Collections.sort(types, new Comparator<DeviceType>() {
			@Override
			public int compare(DeviceType t1, DeviceType t2) {
				return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
			}
		});
		
		return types.toArray(new DeviceType[types.size()]);
	}
	
	/**
	 * Pairs a gateway class with its display name for the selection list. toString returns the
	 * name, so an adapter that renders items through toString shows it directly.
	 */
	public static class DeviceType {
		
		private Class<? extends BaseGateway2> deviceClass;
		private String name;

		public DeviceType(Class<? extends BaseGateway2> deviceClass, String name) {
			this.deviceClass = deviceClass;
			this.name = name;
		}

		public Class<? extends BaseGateway2> getDeviceClass() {
			return deviceClass;
		}

		public String getName() {
			return name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
		
}
