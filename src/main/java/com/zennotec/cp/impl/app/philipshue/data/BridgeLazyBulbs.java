package com.zennotec.cp.impl.app.philipshue.data;

import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.impl.app.philipshue.Logger;
import com.zennotec.cp.impl.app.philipshue.PhilipsHueAdmin;

/**
 * A class that associates a physical Philips Hue bridge with light bulbs.
 * <p>
 * This bridge representation loads the light bulbs lazily, on the first
 * request for the associated bulbs.
 */
public class BridgeLazyBulbs extends BridgeBase
{
    /** the bulbs associated with this bridge */
    private PhilipsHueLightBulb[] bulbs = null;    
    
    /**
     * Constructor
     * 
     * @param description the bridge description
     * @param bridgeIPAddress the ip address of the bridge
     * @param bridgeUsername the unique username on the bridge
     */
    public BridgeLazyBulbs(final String description, 
                           final String bridgeIPAddress, 
                           final String bridgeUsername)
    {
        // Bulbs are not fetched here; the first call to getAssociatedLightBulbs does it.
        super(description, bridgeIPAddress, bridgeUsername);
    }
    
    /**
     * Gets the lamps associated with the bridge.
     * <p>
     * All lamp related information is requested when the first call is performed.
     * 
     * @return the lamps associated with the bridge
     */
    public PhilipsHueLightBulb[] getAssociatedLightBulbs()
    {
        // A failed fetch leaves the field null, so the next call tries again; a successful fetch
        // is cached and never refreshed, even if it returned an empty array.
        if (this.bulbs == null)
        {
            if (Logger.isDebugOn())
                Logger.debug("get all bulbs...");
            
            try
            {
                this.bulbs = PhilipsHueAdmin.getLightBulbs(this);
            }
            catch (Exception exception)
            {
                // On failure this returns null to the caller, unlike an empty array.
                Logger.error("", exception);
            }
        }
        
        return this.bulbs;
    }
}
