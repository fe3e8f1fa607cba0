package com.zennotec.cp.impl.app.philipshue.data;

import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback;
import com.zennotec.cp.impl.app.philipshue.Logger;
import com.zennotec.cp.impl.app.philipshue.PhilipsHueAdmin;

/**
 * Holds a fixed set of bulbs given at construction and refreshes their state from the bridge on
 * each update call; every bulb passed in is bound back to this bridge.
 */
public class Bridge extends BridgeBase
{
    private int pollTimeout = 0;
    private String configNodeName = null;
    
    /** the bulbs associated with this bridge */
    private LightBulb[] bulbs = null;
    
    /**
     * Constructor
     * 
     * @param configNodeName the configuration node name
     * @param description the bridge
     * @param bridgeIPAddress the ip address of the bridge
     * @param bridgeUsername the unique username on the bridge
     * @param pollTimeoutInSeconds the poll timeout
     * @param lampsAssociatedWithBridge the lamps associated with the bridge
     */
    public Bridge(final String configNodeName, 
                  final String description,
                  final String bridgeIPAddress, 
                  final String bridgeUsername, 
                  final int pollTimeoutInSeconds, 
                  final LightBulb[] lampsAssociatedWithBridge)
    {
        super(description, bridgeIPAddress, bridgeUsername);
        this.configNodeName = configNodeName;
        this.pollTimeout = pollTimeoutInSeconds;
        // The array is stored as given, so later changes by the caller to its elements are visible
        // through this bridge.
        this.bulbs = lampsAssociatedWithBridge;
        
        // A null bulb array fails here with a NullPointerException, and a null element fails on
        // setBridge; an empty array is accepted and makes update a no-op.
        for (int ii = 0; ii < lampsAssociatedWithBridge.length; ii++)
        {
            final LightBulb bulb = lampsAssociatedWithBridge[ii];
            bulb.setBridge(this);
        }
    }
    
    /**
     * Gets the node configuration name.
     * 
     * @return a String that represents the config node name
     */
    public String getConfigNodeName()
    {
        return this.configNodeName;
    }
    
    /**
     * Gets the poll timeout.
     * 
     * @return the poll timeout
     */
    public int getPollTimeout()
    {
        return this.pollTimeout;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueBridge#getAssociatedLightBulbs()
     */
    public PhilipsHueLightBulb[] getAssociatedLightBulbs()
    {
        // Returns the internal array itself, so a caller writing into it changes the bulbs that
        // update walks.
        return this.bulbs;
    }
    
    /**
     * Updates the state of the lights connected to this bridge and
     * informs a listener about the changes (if there are any).
     * 
     * @param lightStateChangedCallback the callback that is informed
     *        about changed lamp states
     */
    public void update(final LightStateChangedCallback lightStateChangedCallback)
    {
        // No IP address known => nothing to update
        if (this.getIPAddress() == null)
        {
            return;
        }
                
        try
        {
            // Fetches fresh bulb objects from the bridge; only their states are taken over, the
            // bulbs held here stay the same instances.
            final LightBulb[] lightsUpdatedWithNewState = PhilipsHueAdmin.getLightBulbsWithState(this);
            LightBulb currentLamp = null;
            LightBulb updatedLamp;
            
            // Matching is by id in a nested loop, so the cost is bulbs times fetched lights; a
            // held bulb with no match keeps its old state unchanged.
            for (int ii = 0; ii < this.bulbs.length; ii++)
            {
                final LightState oldState = this.bulbs[ii].getLightState();
                LightState newState = null;
                
                currentLamp = this.bulbs[ii];
                updatedLamp = null;
                
                // Get the old values and set the new values
                for (int jj = 0; jj < lightsUpdatedWithNewState.length; jj++)
                {
                    // A held bulb with a null id throws here, which ends the whole update through
                    // the catch below and leaves later bulbs unrefreshed.
                    if (currentLamp.getId().equals(lightsUpdatedWithNewState[jj].getId()))
                    {
                        updatedLamp = lightsUpdatedWithNewState[jj];
                        newState = updatedLamp.getLightState();

                        // Only the first fetched light with a matching id is used; duplicates
                        // after it are ignored.
                        break;
                    }
                }
                
                if (newState != null)
                {
                    // A null old state suppresses all callbacks for this round, but the new state
                    // is still stored, so the next round compares normally.
                    if (oldState != null)
                    {
                        // The light was updated => determine if i.e. the color changed
                        compareStates(lightStateChangedCallback, currentLamp, oldState, newState);
                    }
                    
                    // update the light bulb's state with the newly obtained state
                    this.bulbs[ii].setLightState(newState);
                }
            }
        }
        catch(final Exception exception)
        {
            // Any failure, including one from the callback, is swallowed; it is logged only when
            // debug logging is on, and bulbs already processed keep their new states.
            if (Logger.isDebugOn())
            {
                Logger.error("", exception);
            }
        }
    }

    /**
     * Compares a bulb's old and it's new state and informs a callback about changes.
     * If the old state is not initialized all settings are informed.
     * 
     * @param lightStateChangedCallback the callback to inform about lamp changes
     * @param bulb the lamp to compare
     * @param oldState the old lamp state
     * @param newState the new lamp state
     */
    private static void compareStates(final LightStateChangedCallback lightStateChangedCallback, 
                                      final LightBulb bulb, 
                                      final LightState oldState, 
                                      final LightState newState)
    {
        if (Logger.isDebugOn())
            Logger.debug("after bridge update, old state: " + oldState + ", new state: " + newState);
        
        // An uninitialized old state reports every property once, so listeners get a full snapshot
        // after the first real poll.
        if (!oldState.isInitialized() || (oldState.isOn() != newState.isOn()))
        {
            if (Logger.isDebugOn())
                Logger.debug("on state was changed: " + newState.isOn());
            
            lightStateChangedCallback.handleLampOnStateChanged(bulb, newState.isOn());
        }

        // Only the colour attribute of the new mode is compared; a switch from HS to CT with an
        // unchanged temperature reports nothing about colour.
        if (LightState.MODE_HS.equals(newState.getMode()))
        {
            // getRGBColor is recomputed from hue, saturation and brightness, so a brightness
            // change alone also counts as a colour change here.
            if (!oldState.isInitialized() || 
                (oldState.getRGBColor() != newState.getRGBColor()))
            {
                if (Logger.isDebugOn())
                    Logger.debug("color was changed: " + newState.getRGBColor());
                
                lightStateChangedCallback.handleLampColorChanged(bulb, newState.getRGBColor());
            }
        }
        else if (LightState.MODE_CT.equals(newState.getMode()))
        {
            if (!oldState.isInitialized() || 
                (oldState.getColorTemperature() != newState.getColorTemperature()))
            {
                if (Logger.isDebugOn())
                    Logger.debug("color temperature was changed: " + newState.getColorTemperature());
            
                lightStateChangedCallback.handleLampColorTemperatureChanged(bulb, newState.getColorTemperature());
            }
        }

        // Switching on is reported as a brightness change even when the level is the same, so
        // listeners redraw the lamp at its stored level.
        if (!oldState.isInitialized() || 
            (oldState.getBrightness() != newState.getBrightness()) || 
            (!oldState.isOn() && newState.isOn()))
        {
            if (Logger.isDebugOn())
                Logger.debug("brightness was changed: " + newState.getBrightness());

            // Brightness 0 to 1 is scaled to 0 to 255, e.g. 0.5 * 255 = 127.5 rounds to 128.
            lightStateChangedCallback.handleLampBrightnessChanged(bulb, Math.round(newState.getBrightness() * 255));
        }

        if (!oldState.isInitialized() || (oldState.isReachable() != newState.isReachable()))
        {
            if (Logger.isDebugOn())
                Logger.debug("reachable state was changed: " + newState.isReachable());
            
            lightStateChangedCallback.handleLampReachableStateChanged(bulb, newState.isReachable());
        }
    }
}
