/*
 * Discovers OSC devices advertised over DNS-SD as "_osc._udp", resolves each to a non-link-local
 * address and port, and keeps them in a shared static list. startDetecting begins browsing, and
 * each found service is resolved with this same listener. A resolution adds a DetectedDevice,
 * while a lost service removes the one whose full name matches. Either change rebuilds the
 * editor's device list through refreshDeviceStates and notifies the network layer. stopDetecting
 * stops every handle and clears all shared state, and getUnusedDevices lists detected devices that
 * no editor device claims by name.
 */
package nl.lorvitro.oscseq;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

final class DeviceFinder implements BrowseListener, ResolveListener
{
	
	/**
	 * Most readers synchronize on this vector itself, because DNS-SD callbacks add to and remove
	 * from it.
	 */
	private static Vector<DetectedDevice> devices = new Vector<DetectedDevice>(0, 1);
	/**
	 * Holds the browse handle and every resolve handle, so stopDetecting can stop all of them.
	 */
	private static Vector<DNSSDService> browsers = new Vector<DNSSDService>(0, 1);
	/**
	 * These three maps are keyed by resolve handle and filled in serviceFound, so serviceResolved
	 * can rebuild the full name from the browsed name, type and domain.
	 */
	private static HashMap<DNSSDService,String> resolvedNames
		= new HashMap<DNSSDService,String>();
	private static HashMap<DNSSDService,String> resolvedTypes
		= new HashMap<DNSSDService,String>();
	private static HashMap<DNSSDService,String> resolvedDomains
		= new HashMap<DNSSDService,String>();
	
	/**
	 * Set to true even when the browse call throws, so a failed start still needs a stopDetecting
	 * before another start.
	 */
	private static boolean detecting = false;

	static void startDetecting()
	{
		if(detecting)
		{
			AppUtils.reportError("DeviceFinder: startDetecting called but already detecting");
			return;
		}
		
		AppUtils.log("DeviceFinder: starting detection.");	
		
		try
		{
			browsers.add(DNSSD.browse("_osc._udp", new DeviceFinder()));
		}
		catch(DNSSDException e)
		{
			AppUtils.reportError("DeviceFinder: problem browsing for new devices");
			e.printStackTrace();
		}
		detecting = true;
	}
	
	static void stopDetecting()
	{
		if(!detecting)
		{
			AppUtils.reportError("DeviceFinder: stopDetecting called but wasn't detecting");
			return;
		}
		
		AppUtils.log("DeviceFinder: stopping detection");
		
		for(DNSSDService s : browsers)
		{
			s.stop();
		}
		// Stopped handles and their names are dropped, so a later stop does not stop them again.
		browsers.removeAllElements();
		resolvedNames.clear();
		resolvedTypes.clear();
		resolvedDomains.clear();
		detecting = false;
		synchronized(devices)
		{
			devices.removeAllElements();
		}
	}

	public final void operationFailed(DNSSDService service, int errorCode)
	{
		AppUtils.reportError("failed: "+service+", "+errorCode);
	}

	public final void serviceFound(DNSSDService service, int flags, int ifIndex,
			String serviceName, String regType, String domain)
	{
		// Browse results carry the type with a trailing dot, unlike the "_osc._udp" string passed
		// to browse.
		if (regType.equals("_osc._udp."))
		{
			try
			{
				DNSSDService serv = DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, this);
				resolvedNames.put(serv, serviceName);
				resolvedTypes.put(serv, regType);
				resolvedDomains.put(serv, domain);
				browsers.add(serv);
			}
			catch (DNSSDException e)
			{
				AppUtils.reportError("DeviceFinder: problem resolving new osc device");
				e.printStackTrace();
			}
		}
			
	}

	public final void serviceLost(DNSSDService browser, int flags, int ifIndex,
			String name, String type, String domain)
	{
		String found = null;
		try
		{
			found = DNSSD.constructFullName(name, type, domain);
		}
		catch(DNSSDException e)
		{
			e.printStackTrace();
		}
		// Stays -1 if the full name cannot be built or no device matches, and then nothing is
		// removed.
		int index = -1;
		if(found != null)
		{
			int position = -1;
			// Held like the other readers of devices, so a device added meanwhile waits.
			synchronized(devices)
			{
				for(DetectedDevice d : devices)
				{
					position++;
					if(found.equals(d.fullName))
					{
						index = position;
						break;
					}
				}
			}
		}
		if(index != -1)
		{
			// The rebuild after removal marks the matching non-manual editor device as not found.
			devices.remove(index);
			refreshDeviceStates();
			OscNetwork.notifyChanged();
		}
	}

	public final void serviceResolved(DNSSDService resolver, int flags, int ifIndex,
			String fullName, String hostName, int port, TXTRecord txtRecord)
	{
		InetAddress addresses[] = null;
		try
		{
			addresses = InetAddress.getAllByName(hostName);
		}
		catch (UnknownHostException e)
		{
			// A host that cannot be looked up gives no address, so no device is added.
			e.printStackTrace();
			return;
		}
		InetAddress foundAddr = null;
		// Takes the first address that is not link-local, so a host with only a 169.254.x.x or
		// fe80:: address adds no device.
		for(InetAddress addr : addresses)
		{
			if(!addr.isLinkLocalAddress())
			{
				foundAddr = addr;
				break;
			}
		}
		if(foundAddr != null)
		{
			String regName = resolvedNames.get(resolver);
			if(regName != null)
			{
				try
				{
					// The rebuilt name is the form serviceLost constructs from its own arguments,
					// so removal can find it. If construction fails, the callback's fullName is
					// kept.
					fullName = DNSSD.constructFullName(regName, resolvedTypes.get(resolver), resolvedDomains.get(resolver));
				}
				catch(DNSSDException e)
				{
					e.printStackTrace();
				}
				devices.add(new DetectedDevice(regName, foundAddr, port, fullName));
				refreshDeviceStates();
				OscNetwork.notifyChanged();
			}
			else
			{
				AppUtils.reportError("resolved device was not in any name map");
			}
		}
	}

	static void refreshDeviceStates()
	{
		//update device list in memory
		Vector<OscDevice> newList = new Vector<OscDevice>(0, 1);
		// Works on copies and hands the new list to queueSetDevices instead of changing the
		// editor's devices in place.
		for(OscDevice device : SequenceEditor2.getContent().devices)
		{
			newList.add(device.copy());
		}
		for(OscDevice d : newList)
		{
			if(d.manual)//manual devices are always found
			{
				d.found = true;
			}
			else
			{
				d.found = false;//unless found
				synchronized(devices)//find and update
				{
					for(DetectedDevice dd : devices)
					{
						// An entry with this application's local address and port is its own
						// advertisement and never marks a device found.
						if(dd.address != null
								&& dd.address.equals(OscNetwork.localAddress)
								&& dd.port == OscNetwork.getPort())
						{
							//skip this application's own entry
						}
						else if (dd.name.equals(d.name))
						{
							AppUtils.log("matching detected device found for device "+d.name);
							d.address = dd.address;
							d.port = dd.port;
							d.found = true;
							
							AppUtils.log("device updated in device list: "+d.toString());
							// When several detected devices share a name, the first in the list
							// wins.
							break;
						}
					}
				}
			}
		}
		
		SequenceEditor2.queueSetDevices(newList);
	}

	static Vector<DetectedDevice> getUnusedDevices()
	{
		Vector<DetectedDevice> unused = new Vector<DetectedDevice>(0, 1);
		synchronized(devices)
		{
			for(DetectedDevice dd : devices)
			{
				// Here the wildcard address also counts as self when the port matches.
				if(dd.address != null
						&& (dd.address.equals(OscNetwork.localAddress)
								|| dd.address.isAnyLocalAddress())
						&& dd.port == OscNetwork.getPort())
				{
					continue;//filter self
				}
				boolean match = false;
				for(OscDevice d : SequenceEditor2.getContent().devices)
				{
					if(dd.name.equals(d.name))
					{
						match = true;
						break;
					}
				}
				if(!match)
				{
					// Copies are returned, so callers never hold the shared objects.
					unused.add(dd.copy());
				}
			}
		}
		return unused;
	}

	
}
