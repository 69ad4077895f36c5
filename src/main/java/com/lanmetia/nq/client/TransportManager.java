package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

@Corporate 
@Standalone
@Iot
@Lite 
public class TransportManager {

    private static final String JNQ_TCP_DESCRIPTION = "JNQ TCP/IP transport";
	private static final String JNQ_TCP_NETBIOS_DESCRIPTION = "JNQ TCP/Netbios transport";
	private static final String JNQ_QUIC_DESCRIPTION = "JNQ QUIC transport";
	
	/*
	 * String names for the valid transports
	 */
	public static final String DIRECT_TCP = "TRANSPORTSMBOVERTCP"; 
	public static final String DIRECT_TCP_NIO = "TRANSPORTSMBOVERTCPNIO";
	public static final String NETBIOS = "TRANSPORTSMBOVERNETBIOS";
    public static final String QUIC = "TRANSPORTSMBOVERQUIC";
    protected static final String[] VALID_TRANSPORTS = {DIRECT_TCP,  DIRECT_TCP_NIO, NETBIOS, QUIC};
    
    public static final String TRANSPORT_QUIC = "com.lanmetia.quic.TransportQuic";

	final static Object transportMapLock = new Object();
    /**
     * The key is the priority value, and lower numbers are tried first. Each list keeps its
     * transports in insertion order.
     */
    private static Map<Integer, LinkedList<TransportItem>> transportMap = new HashMap(); //maps each priority to the transports of that priority
 
	//set priorities of transports that are supported in the JNQ product
	public static final int HIGH_PRI = 10;
	public static final int MED_PRI = 15;
	public static final int LOW_PRI = 20;
	
	//keep copy of the string which was passed in to override the current properties, or null
	//if no value was overriden
	private static String priorTransportString = (String)com.lanmetia.nq.config.Config.jnq.getNE("TRANSPORT");
	static {

		//parse all transports passed in TRANSPORT property and create entries in Transport List for them
		transportMap = TransportManager.parseTransport(priorTransportString);
		
		//add callback function to this default TRANSPORT property, so if someone overwrites it, we
		//will be able to handle it
		com.lanmetia.nq.config.Config.jnq.setCallBacks("TRANSPORT", "com.lanmetia.nq.client.TransportManager");		

	}

	//this should never be called
	private TransportManager() {}

	/**
	 * Parse the transport string to add it to the transport list.  If transport string is blank,
	 * will add default (TCP).  If transport string is not blank, passed in transport is used
	 * and TCP is not added.
	 * 
	 *  @param transports - input transport string to be parsed and added to map
	 *  @return Map<Integer, LinkedList<TransportItem>> parameters, modified see above for details
	 *  
	 * 
	 */
	static Map<Integer, LinkedList<TransportItem>> parseTransport(String transports) {
		TraceLog.get().enter(transports, 2000 );
		Map<Integer, LinkedList<TransportItem>> localTransportMap = new HashMap();
		// A null or empty value yields only TCP/IP at HIGH_PRI on the default port.
		if ((null == transports) || (transports.length() == 0)) {
			TraceLog.get().message("No TRANSPORT config item found; using default", 2000 ); 
			Transport ip = new TransportTcpIp();   
			try {
				TransportManager.addTransport(localTransportMap, ip, TransportManager.HIGH_PRI, -1, JNQ_TCP_DESCRIPTION);
			} catch (NqException ex) {
				TraceLog.get().error("Couldn't add transport;" + ex + "; ip=" + ip.getClass().getName(), 10); 
			}
		} else {
			//there is a TRANSPORT string defined, so define a limited number of transports here
			String[] parts = transports.split(",");
			for (int i = 0; i < parts.length; i++) {
				//parts[i] is now the transport option from the available set, for instance
				//TransportsSmbOverTcp
				String part = parts[i];
				//check to see if part has a port number defined after the transport (separated by a colon)
				//such as 
				//TransportSmbOverTcp:8443
				int port = -1;
				//we will add this transport to the transport map
				int ptr = part.indexOf(':');
				String transportString = null;
				if (-1 == ptr) {
					try {
						// A name without a colon is passed untrimmed, but addTransportToMap trims
						// and upper-cases it anyway.
						TransportManager.addTransportToMap(localTransportMap, part, port);
					} catch (NqException ex) {
						TraceLog.get().error("Couldn't add transport;" + ex + "; part=" + part, 10); 
					}
				} else {
					transportString = part.substring(0, ptr).trim();
					String portString = part.substring(ptr+1);
					try {
						// The port text is not trimmed, so " 8443" fails to parse and falls back
						// to -1, the default port.
						port = Integer.parseInt(portString);
					} catch (NumberFormatException nfe) {
						TraceLog.get().error("Invalid port number defined for transport=" +  nfe + "; port=" + portString, 10); 
						//default to -1, already set earlier
					}
					try {
						// Invalid entries are logged and skipped, so one bad name does not drop
						// the rest of the list.
						TransportManager.addTransportToMap(localTransportMap, transportString, port);
					} catch (NqException ex) {
						TraceLog.get().error("Couldn't add transport;" + ex + "; transportString=" + transportString, 10); 
					}

				}
				
			}
			// If every entry was rejected, the list falls back to TCP/IP so at least one transport
			// is always present.
			if (localTransportMap.size() == 0) {
				//there were no transports added, so we will add one
				try {
					TraceLog.get().message("No valid transport added; will use default TransportTcpIp", 2000); 
					TransportManager.addTransport(localTransportMap, new TransportTcpIp(), TransportManager.HIGH_PRI, JNQ_TCP_DESCRIPTION);
				} catch (NqException ex) {
					TraceLog.get().error("Couldn't add transport;", ex, 10); 
				}
			}
		}
		TraceLog.get().exit( 2000 );
		return localTransportMap;
	}

	/**
	 * add the transport to the map that contains all the defined transports
	 * @param transportMap input - local copy of the Map.  After the transports are
	 *   parsed and confirmed,and Map should become the static Transport Map
	 * @param origTransportName
	 * @param port
	 * @throws NqException 
	 */
	private static void addTransportToMap(Map<Integer, LinkedList<TransportItem>> transportMap,
			String origTransportName, int port)
			throws NqException {
		TraceLog.get().enter(origTransportName, 2000);
		
		//upper case the name, and trim the blanks
		String transportName = origTransportName.trim().toUpperCase();
		// Matching ignores case and surrounding blanks. The constants are upper case.
		if (transportName.equals(DIRECT_TCP)) {
			addTransport(transportMap, new TransportTcpIp(), TransportManager.HIGH_PRI, port, JNQ_TCP_DESCRIPTION);
		} else if (transportName.equals(DIRECT_TCP_NIO)) {
			addTransport(transportMap, new TransportTcpNio(), TransportManager.HIGH_PRI, port, JNQ_TCP_DESCRIPTION);
		} else if (transportName.equals(NETBIOS)) {
			addTransport(transportMap, new TransportTcpNetbios(), TransportManager.LOW_PRI, port, JNQ_TCP_NETBIOS_DESCRIPTION);
		} else if (transportName.equals(QUIC)) {
			Object transportQuic = null;
			try {
				// QUIC is loaded by reflection, so it works only when that class is on the
				// classpath. If it is missing, the result is -20.
				Class transportQuicClass = Utility.isClassForName( TRANSPORT_QUIC );
				transportQuic= transportQuicClass.newInstance();
			} catch ( Exception ex ) {
				TraceLog.get().error("Trying to reference TransportQuic when not defined=", ex, 10);
				throw new NqException("Trying to reference TransportQuic when not defined=", -20);
			}
			addTransport(transportMap, (Transport)transportQuic, TransportManager.MED_PRI, port, JNQ_QUIC_DESCRIPTION);
		} 
		else {
			TraceLog.get().error("Invalid transport = ", transportName, 10);
			throw new NqException("Invalid transport = " + transportName, -20);
		}
		TraceLog.get().exit( 2000 );
	}

	/**
	 * add the transport to the map for this particular port.  This is the original code sequence which verified and accessed the 
	 * transport map, and is called by other methods
	 * 
	 * @param transportMap input - map of the transport to be changed
	 * @param transport - transport object to be added
	 * @param priority - priority of the transport in list
	 * @param port - port or -1 (which defaults to whatever is defined by transport)
	 * @throws NqException 
	 */
	private static void addTransport(Map<Integer, LinkedList<TransportItem>> transportMap,
									Transport transport, int priority, int port, String description) throws NqException {
		TraceLog.get().enter(2000 );
		if (null == transport) {
			TraceLog.get().error("Null transport was passed in", 10);
			throw new NqException("Null transport was passed into method addTransport", -20 );
		}
		
		// -1 is allowed and means the transport's default port. Anything else must fit in
		// 0..65535.
		if ((port < -1) || (port > 65535)) {
			TraceLog.get().error("Invalid port number was passed in", 10);
			throw new NqException("Invalid port number was passed into method addTransport", -20 );
		}

		//create a new entry to add to the list
		TransportItem transportItem = new TransportItem(transport, priority, port, description);
		
		//add the item at the corresponding position in the list
		synchronized(transportMapLock) {
			LinkedList<TransportItem> transportItemList = transportMap.get(priority);
			if (null != transportItemList) {
				//check to see whether the transport is already to the list
				for (Iterator itListe =  transportItemList.iterator(); itListe.hasNext();) {
					TransportItem ti = (TransportItem)itListe.next();
					// Duplicates are found by class within the same priority only. A transport
					// whose class is the same as, or a subclass of, an existing entry's class is
					// silently ignored. Its port and description are not applied.
					if(ti.transport.getClass().isAssignableFrom(transport.getClass())) {
					    TraceLog.get().message("We already have transport ", transport, 2000);
					    return;
					}
				}
			}
			
			if (null == transportItemList) {
				transportItemList = new LinkedList<TransportItem>();
			}
			transportItemList.add(transportItem);
			// The list is put back on every add so that a newly created list is stored in the map.
			transportMap.put(priority, transportItemList);
			TraceLog.get().message("Added transport item "+ transportItem + " to transport list."); 
		}
		TraceLog.get().exit( 2000 );
	}
	
	
	/**
	 * Add the transport to the map, and validate that transport has not already been added
	 * @param transport
	 * @param priority
	 * @param port
	 * @param description
	 * @throws NqException
	 */
	public synchronized static void addTransport(Transport transport, int priority, int port, String description) throws NqException {
		// Changes the current static map in place. A later setProperty or configuration callback
		// discards it by rebuilding the map.
		synchronized(transportMapLock){
    		addTransport(transportMap, transport, priority, port, description);
    	}
	}
	
	private static void addTransport(Map<Integer, LinkedList<TransportItem>> transportMap,
			Transport transport, int priority, String description) throws NqException {
		addTransport( transportMap, transport, priority, -1, description);
	}
	
	static synchronized void setTransportMap(Map<Integer, LinkedList<TransportItem>> inputTransportMap) {
		transportMap = inputTransportMap;
	}
	
	static synchronized Map<Integer, LinkedList<TransportItem>> getTransportMap() {
		return transportMap;
	}
	

	
    /**
     * Tries the defined transports in priority order and returns the first one that connects.
	 *
	 * @return the connected transport, or null if no transport could connect
     */
    public static Transport connect(InetAddress[] ips, String serverName, ClientSmb smb, Server server,
            boolean temporaryFlag, byte[] captureHdr, MountParams mountParams ) {
        TraceLog.get().enter( "ips=", Arrays.toString( ips ), 2000 );
        // The transports read their timeouts from the mount parameters, so none given means all
        // unset.
        if (null == mountParams) {
            mountParams = new MountParams();
        }
        
        // The map is taken by reference. Only mount-time transports get a private parsed map.
        Map<Integer, LinkedList<TransportItem>> localTransportMap = getTransportMap();

		//transports given in the mount parameters override the configured ones
		if ((null != mountParams) && (null != mountParams.transports) && (mountParams.transports.length() > 0)) {
			localTransportMap = parseTransport(mountParams.transports);
		}

		//grab all the keys and sort them, which will of course place them in the right order,
		//since the keys inherently specify the priority, ie, these keys are priorities, not IDs
		Integer keys[] = localTransportMap.keySet().toArray(new Integer[localTransportMap.size()]);
		// Sorting the priority keys puts HIGH_PRI (10) before MED_PRI (15) before LOW_PRI (20).
		Arrays.sort(keys);

		//put all transports in the correct order into a list, which should have priorities that
		//ascend as the list indexes ascend
		LinkedList<TransportItem> transportItems = new LinkedList<TransportItem>();
		for (int key : keys) {
			LinkedList<TransportItem> items = localTransportMap.get(key);
			transportItems.addAll(items);
		}
		
		//allow for some easy tracing to verify the transport list
		if (TraceLog.get().canLog(300)) {	
			TraceLog.get().message("List of all transports defined=", 300);
			for (TransportItem item : transportItems) {
				TraceLog.get().message("\t", item, 300);
			}
		}
		
		//try each transport 
		for (TransportItem transportItem : transportItems) {
		    Transport transport = null;
		    
			//make a copy because we'll connect using this
            transport = transportItem.getTransport().copy();
            boolean result;
            
			//check transport port number
			int port = transportItem.port;
			// The mount port overrides only transports whose description is the TCP one, which
			// covers both TCP/IP and TCP NIO. NetBIOS and QUIC keep their configured ports.
			if ((null != mountParams) && (-1 != mountParams.port) && (transportItem.description.equalsIgnoreCase(JNQ_TCP_DESCRIPTION))) {
				port = mountParams.port;
			}
		
		    TraceLog.get().message("calling transport "+ transport + " for server " + server, 300);
		    //the connect returns true if the connection is good
		    result = transport.connect(ips, serverName, smb, server,
		            temporaryFlag, captureHdr, port, mountParams);
		    TraceLog.get().message("Local Transport returned = ", result, 300);
		    
		    if (result) {
				// The first success becomes the server's transport and is given receive mode.
				// Lower-priority transports are never tried.
				server.setTransport(transport);
				transport.setDoReceive(true);
				TraceLog.get().exit( "result of call to connect() = ", transport, 300 );
				return transport;
		    }
		}
		TraceLog.get().exit( "Unable to use any transport", 10 );
		// null means every transport failed. Callers must check for it.
		return null;
	}
	
	/**
	 * reInitTransport - create a new instance of the transport
	 * 
	 * @param origTransport - the original Transport object; we will look at the class type, and
	 * create a new instance of it.
	 * @return the new transport
	 */
	public static Transport reInitTransport(Transport origTransport) throws NqException {
		TraceLog.get().enter( origTransport, 2000 );
		
		Class<? extends Transport> cls = (Class<? extends Transport>)origTransport.getClass();
		Transport newTransport = null;
		try {
			// Needs a public no-argument constructor. The new instance copies no settings such as
			// port or description from the original.
			newTransport = cls.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			TraceLog.get().exit("Unable to create new Transport; ", ex, 10);
			throw new ClientException("Internal error: Unable to create new transport; "+origTransport.getClass().getName());
		} 
		TraceLog.get().exit( newTransport, 2000 );
		return newTransport;
	}
	

	/**
	 * Returns a Properties object that will have ONLY properties related to this Manager's purpose.  For instance,
	 * if there is a property registered to be used for the handling in this class, which happens to be used (or was previously
	 * used)in another class for something unrelated, it will not be included in the properties returned
	 *  
	 * @return java.util.Properties
	 */
	public static Properties getProperties() {
		//narrow this down to only properties related to this TransportManager - if another
		//aspect related to another class is allocated the same property, its value should
		//not be given back
		Properties properties = new Properties();
		synchronized(TransportManager.class) {
			// Properties rejects a null value, so TRANSPORT is left out if it was never configured.
			if (null != priorTransportString) {
				properties.setProperty("TRANSPORT", priorTransportString);
			}
		}
		return properties;
	}
	
	static class TransportItem {
		/**
		 * the transport itself 
		 */
		Transport transport;
		
		/**
		 * description of the transport
		 */
		String description;
		
		/**
		 * the priority given to this transport.  Higher priority will be processed first.
		 * Higher priority is indicated by lower priority value (such as priority of 1 is higher
		 * than priority 35000).
		 */
		int priority;
		
		/**
		 * port used by this transport.  The port will be -1 to indicate a transport that 
		 * uses doesn't require a port or defaults to some fixed port 
		 */
		int port;

		/**
		 * Create a new transport item with the transport obj, priority and valid port number
		 * @param transport
		 * @param priority
		 * @param port
		 * @param description 
		 */
		public TransportItem(Transport transport, int priority, int port, String description ) {
			this.transport = transport;
			this.priority = priority;
			this.port = port;
			this.description = description;
		}

		/**
		 * @return the transport
		 */
		public Transport getTransport() {
			return transport;
		}

		@Override
		public String toString() {
			return "TransportItem [transport=" + transport + ", port=" + port
					+ ", priority=" + priority + ", description="+description+"]";
		}
	}

	/**
	 * Sets the specified property with the specific value.
	 * 
	 * @param propertyName
	 * 					- the name of the property to change
	 * @param propertyValue	- the new value of the property
	 */
	public static void setProperty(String propertyName, Object propertyValue) {
		TraceLog.get().enter(propertyName, propertyValue, 1000);
		synchronized(TransportManager.class) {
			if (propertyName.equals("TRANSPORT")) {		    
				// Holding the class lock keeps the stored string and the rebuilt map consistent
				// with each other for readers that use the same lock.
				priorTransportString = (String)propertyValue;
				transportMap = TransportManager.parseTransport(priorTransportString);
			} else {
				TraceLog.get().error("Trying to set at invalid property not related to this class", 10);
			}
		}
		TraceLog.get().exit(propertyName, 1000);
	}

	
}
