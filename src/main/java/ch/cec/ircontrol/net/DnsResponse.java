/*
 * Holds what is gathered from one parsed mDNS reply and decodes the raw payloads of its records.
 * The caller stores the domain and host address and passes PTR, SRV and TXT payloads to parseName,
 * parseServiceRecord and parseTextRecords, which fill the collections the getters read. setDomain
 * must come before parseName, because a compressed name is completed with the stored domain.
 */
package ch.cec.ircontrol.net;

import java.util.ArrayList;
import java.util.HashMap;

public class DnsResponse
{
	private String instanceName;
	private String hostAddress;
	private String domain;
	private HashMap<String, String> textRecords = new HashMap<String, String>();
	private ArrayList<ServiceRecord> serviceRecords = new ArrayList<ServiceRecord>();
	private ArrayList<String> aliases = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private String location;
	private Object userData;

	public String getTextRecord(String key)
	{
		return textRecords.get(key);
	}

	public void setUserData(Object o)
	{
		this.userData = o;
	}

	/**
	 * Parse a name like _hap._tcp.local (without type A, PTR, TXT, ...)
	 */
	public void parseName(byte[] dataBytes)
	{
		int i1 = 0;
		String name = "";
		while (i1 < dataBytes.length && dataBytes[i1] != 0)
		{
			// A 0xC0 compression marker ends the name and appends the stored domain, so 03 'f' 'o'
			// 'o' C0 with domain "_hap._tcp.local" gives "foo._hap._tcp.local".
			if ((dataBytes[i1] & 0xFF) == 0xC0)
			{
				name += "." + domain;
				break;
			}
			else
			{
				if (name.length() > 0)
				{
					name += '.';
				}
				int len = dataBytes[i1++] & 0xFF;

				int j = 0;
				while (j < len && dataBytes.length > i1)
				{
					name += (char) (dataBytes[i1++] & 0xFF);
					j++;
				}
			}
		}
		names.add(name);
	}

	public String[] getTextKeys()
	{
		return textRecords.keySet().toArray(new String[textRecords.size()]);
	}

	/**
	 * The first parsed PTR name is used; instanceName is the fallback only when none was parsed.
	 */
	public String getServiceName()
	{
		if (names.size() == 0)
		{
			return instanceName;
		}
		else
		{
			return names.get(0);
		}
	}

	public class ServiceRecord
	{
		private int port;
		private String target;

		public ServiceRecord(int priority, int weight, int port, String target)
		{
			this.port = port;
			this.target = target;
		}

		public int getPort()
		{
			return port;
		}

		public String getTarget()
		{
			return target;
		}
	}

	public void setDomain(String name)
	{
		domain = name;
	}

	public void parseServiceRecord(byte[] data)
	{
		// More than seven bytes are needed: six fixed bytes for priority, weight and port, plus at
		// least one target label. Values are big-endian, so port bytes 1F 90 give 8080.
		if (data.length > 6 + 1)
		{
			int priority = (data[0] & 0xFF) << 8;
			priority += data[1] & 0xFF;
			int weight = (data[2] & 0xFF) << 8;
			weight += data[3] & 0xFF;

			int port = (data[4] & 0xFF) << 8;
			port += data[5] & 0xFF;

			int i1 = 6;
			String target = "";
			while (i1 < data.length)
			{
				int len = data[i1++] & 0xFF;
				// A zero length or a compression marker ends the target, and the compressed rest
				// is not followed.
				if (len == 0xC0 || len == 0)
				{
					break;
				}
				else
				{
					if (target.length() > 0)
					{
						target += '.';
					}
					int j = 0;
					while (j < len && i1 < data.length)
					{
						target += (char) (data[i1++] & 0xFF);
						j++;
					}
				}
			}

			ServiceRecord rec = new ServiceRecord(priority, weight, port, target);

			// already in List ?
			for (ServiceRecord r : serviceRecords)
			{
				if (rec.getTarget() != null && rec.getTarget().equals(r.getTarget()))
				{
					return;
				}
				else if (rec.getTarget() == null && r.target == null)
				{
					return;
				}
			}

			// A record whose target matches one already stored is dropped, so the first port seen
			// for a target is kept.
			serviceRecords.add(rec);
		}
	}

	public String getDomain()
	{
		return domain;
	}

	public void setHostAddress(String hostAddress)
	{
		this.hostAddress = hostAddress;
	}

	public void parseTextRecords(byte[] data)
	{
		int i = 0;
		// Only strings that split into exactly two parts around '=' are kept, so "md=Bridge"
		// stores md, while "flag", "key=" and "a=b=c" are ignored. A repeated key overwrites the
		// earlier value.
		while (i < data.length)
		{
			int len = data[i] & 0xFF;
			++i;
			String txt = "";
			for (int j = 0; j < len && i < data.length; ++j, ++i)
			{
				txt += (char) (data[i] & 0xFF);
			}
			String[] split = txt.split("[=]");
			if (split.length == 2)
			{
				textRecords.put(split[0], split[1]);
			}
		}
	}

	public Object getUserData()
	{
		return this.userData;
	}

	public void setInstanceName(String name)
	{
		// Each distinct name is recorded once in aliases, while the instance name is replaced on
		// every call.
		if (!aliases.contains(name))
		{
			aliases.add(name);
		}
		this.instanceName = name;
	}

	public String getHostAddress()
	{
		return this.hostAddress;
	}

	public void setLocation(String name)
	{
		location = name;
	}

	public String getDisplayName()
	{
		String disp = instanceName;
		if (disp == null)
		{
			if (names.size() > 0)
			{
				return names.get(0);
			}
			disp = "unknown";
		}
		return disp;
	}

	public String getLocation()
	{
		return location;
	}

	public int getPort()
	{
		// A port is given only when exactly one service record exists; with none or several the
		// result is 0.
		if (serviceRecords.size() == 1)
		{
			return serviceRecords.get(0).getPort();
		}
		return 0;
	}

	public ServiceRecord[] getServiceRecords()
	{
		return serviceRecords.toArray(new ServiceRecord[serviceRecords.size()]);
	}
}
