package com.zennotec.cp.impl.app.philipshue.data;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;

/**
 * The common part of a Philips Hue bridge: its name, its ip address and the
 * username used on it.
 * <p>
 * Two bridges are equal when they have the same ip address, since the web
 * search and the upnp search name the same bridge differently.
 */
public abstract class BridgeBase implements PhilipsHueBridge
{
    /** the name of the bridge */
    private String name = null;
    
    /** the ip address of the bridge */
    private String ipAddress = null;
    
    /** the unique username on the bridge */
    private String username = null;
    
    /**
     * Constructor
     * 
     * @param description the bridge name
     * @param bridgeIPAddress the ip address of the bridge
     * @param bridgeUsername the unique username on the bridge
     */
    public BridgeBase(final String description, 
                      final String bridgeIPAddress, 
                      final String bridgeUsername)
    {
        // No argument is checked; a null ip address is allowed and handled by equals and hashCode.
        this.name = description;
        this.ipAddress = bridgeIPAddress;
        this.username = bridgeUsername;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueBridge#getName()
     */
    public String getName()
    {
        return this.name;
    }
    
    /**
     * Sets the name of the bridge.
     * 
     * @param name the bridge name
     */
    public void setName(final String name)
    {
        // Name and username take no part in equals or hashCode, so changing them keeps a bridge
        // findable in a HashSet or HashMap.
        this.name = name;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueBridge#getIPAddress()
     */
    public String getIPAddress()
    {
        return this.ipAddress;
    }
    
    /**
     * Gets the username on the bridge.
     * 
     * @return the username
     */
    public String getUsername()
    {
        return this.username;
    }
    
    /**
     * Sets the username on the bridge.
     * 
     * @param username the username
     */
    public void setUsername(final String username)
    {
        this.username = username;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object object)
    {
        // Any subclass of BridgeBase can equal any other with the same address; a null object
        // fails instanceof and gives false.
        if (!(object instanceof BridgeBase))
        {
            return false;
        }
        
        final String otherAddress = ((BridgeBase) object).ipAddress;
        // Two bridges whose addresses are both null are equal.
        return (this.ipAddress == null) ? (otherAddress == null) : this.ipAddress.equals(otherAddress);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Matches equals: equal addresses give equal hash codes, null gives 0.
        return (this.ipAddress == null) ? 0 : this.ipAddress.hashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The text includes the username.
        final StringBuffer buffer = new StringBuffer("Bridge [name=");
        
        buffer.append(this.name);
        buffer.append(", ipAddress=");
        buffer.append(this.ipAddress);
        buffer.append(", username=");
        buffer.append(this.username);
        buffer.append("]");
        
        return buffer.toString();
    }
}
