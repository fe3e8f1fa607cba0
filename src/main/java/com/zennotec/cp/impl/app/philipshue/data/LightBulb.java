/*
 * Holds one lamp's id, name and model and a local LightState, and sends each change request for
 * the lamp to its bridge through PhilipsHueAdmin. A request method takes the IP address and
 * username from the associated bridge, checks the matching success flag of the returned
 * UpdateResponse, and only then updates the local LightState and tells the given
 * LightStateChangedCallback about values that actually differ. The bridge has to be set with
 * setBridge before any request method runs; Bridge's constructor does this for each bulb it
 * receives, and Bridge.update later swaps in polled states through setLightState. Any exception
 * raised while sending or updating is logged and reported as false.
 */
package com.zennotec.cp.impl.app.philipshue.data;

import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.impl.app.philipshue.ColorUtils;
import com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback;
import com.zennotec.cp.impl.app.philipshue.Logger;
import com.zennotec.cp.impl.app.philipshue.PhilipsHueAdmin;
import com.zennotec.cp.impl.app.philipshue.PhilipsHueAppService;
import com.zennotec.cp.impl.app.philipshue.UpdateResponse;

/**
 * Represents a lamp of the Philips Hue lighting system.
 */
public class LightBulb implements PhilipsHueLightBulb
{
    /** identifier of a lamp */
    private String id = null;
    
    /** name of a lamp */
    private String name = null;
    
    /** model type of a lamp */
    private String model = null;
    
    /** the lamp state */
    private LightState lightState = null;
    
    /** the bridge associated with this lamp */
    private BridgeBase bridge = null;
    
    /**
     * Constructor
     * 
     * @param bulbId the identifier of a lamp
     * @param bulbName the name  of a lamp
     */
    public LightBulb(final String bulbId, final String bulbName)
    {
        // The id is what Bridge.update compares with equals to pair this bulb with a freshly
        // polled bulb, so it must match the id the bridge reports.
        this.id = bulbId;
        this.name = bulbName;
        // A new bulb starts with an uninitialized LightState, so the first poll in Bridge.update
        // reports every value (on, color or temperature, brightness, reachable) to the callback.
        this.lightState = new LightState();
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#getName()
     */
    public String getName()
    {
        return this.name;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#getId()
     */
    public String getId()
    {
        return this.id;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#getModel()
     */
    public String getModel()
    {
        return this.model;
    }
    
    /**
     * Sets the model of the lamp.
     * 
     * @param model the lamp model
     */
    public void setModel(final String model)
    {
        // The model is passed along with color updates and may still be null if this setter was
        // never called.
        this.model = model;
    }
    
    /**
     * Gets the current state of the lamp.
     * 
     * @return the current lamp state
     */
    public LightState getLightState()
    {
        return this.lightState;
    }
    
    /**
     * Sets the current lamp state.
     * 
     * @param lightState the current lamp state
     */
    public void setLightState(final LightState lightState)
    {
        // Bridge.update replaces the whole state object here, so later calls to getLightState
        // return the polled object rather than one obtained earlier.
        this.lightState = lightState;
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#switchOn(boolean, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean switchOn(final boolean on, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // Only the on flag is sent; the local state stays untouched until the response
            // confirms the change.
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbOnState(this.bridge.getIPAddress(), 
                                                                                         this.bridge.getUsername(), 
                                                                                         this.id, 
                                                                                         on);
            
            // On failure the local state is left as it was and no callback runs.
            if (!updateResponse.wasOnUpdateSuccessfull())
            {
                return false;
            }
            
            if (Logger.isDebugOn())
                Logger.debug("update was successfull, update light state: on=" + on);

            // The old value is read before setOn so the comparison sees the previous state; for
            // example a lamp already on, switched on again, returns true without a callback.
            final boolean oldOnState = this.lightState.isOn();
            this.lightState.setOn(on);
            // The on state is reported only when it really changed.
            if (oldOnState != on)
            {
                lightStateChangedCallback.handleLampOnStateChanged(this, on);
            }
            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setColor(int, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setColor(final int color, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // The request carries the current local on flag, HS mode, the packed color and
            // UNDEFINED_VALUE in the temperature slot.
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbColor(this.bridge.getIPAddress(), 
                                                                                       this.bridge.getUsername(),
                                                                                       this.model,
                                                                                       this.id,
                                                                                       this.lightState.isOn(),
                                                                                       LightState.MODE_HS, 
                                                                                       color, 
                                                                                       LightState.UNDEFINED_VALUE);
            
            // Read after the request but before any local change, so it still holds the on state
            // from before this call.
            final boolean oldOnState = this.lightState.isOn();
            if (!updateResponse.wasColorUpdateSuccessfull())
            {
                return false;
            }

            if (Logger.isDebugOn())
                Logger.debug("update was successfull, update light state: on=" + updateResponse.isOnAfterUpdate() + 
                             ", mode=" + LightState.MODE_HS + ", color=" + color);
            
            // The new on state comes from the response's isOnAfterUpdate, not from the on flag
            // that was sent.
            this.lightState.setOn(updateResponse.isOnAfterUpdate());
            this.lightState.setMode(LightState.MODE_HS);
            
            // An update of the color also changes the brightness of the lamp
            final float oldBrightness = this.lightState.getBrightness();

            // setRGBColor recomputes hue, saturation and brightness from the packed color, which
            // is why the brightness was saved just before this line.
            this.lightState.setRGBColor(color);
            
            if (oldOnState != this.lightState.isOn())
            {
                lightStateChangedCallback.handleLampOnStateChanged(this, this.lightState.isOn());
            }

            // Brightness is kept as 0 to 1 and reported on a 0 to 255 scale; 0.5f becomes
            // Math.round(127.5f) = 128. No color callback is sent here, only on and brightness
            // changes.
            if (oldBrightness != this.lightState.getBrightness())
            {
                lightStateChangedCallback.handleLampBrightnessChanged(this, 
                                                                      Math.round(this.lightState.getBrightness() * 255.f));
            }

            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setColorComponent(int, int, int, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setColorComponent(final int red, final int green, final int blue, final LightStateChangedCallback lightStateChangedCallback)
    {
        // When the state has no hue or saturation, getRGBColor returns UNDEFINED_VALUE and any
        // kept components are taken from that value.
        final int oldRGB = this.lightState.getRGBColor();
        
        // A component passed as UNDEFINED_VALUE keeps its current value; setColorComponent(255,
        // -1, -1, cb) replaces only red.
        final int updatedRed = (red != LightState.UNDEFINED_VALUE) ? red : ColorUtils.red(oldRGB);
        final int updatedGreen = (green != LightState.UNDEFINED_VALUE) ? green : ColorUtils.green(oldRGB);
        final int updatedBlue = (blue != LightState.UNDEFINED_VALUE) ? blue : ColorUtils.blue(oldRGB);
        
        final int newRGB = ColorUtils.rgb(updatedRed, updatedGreen, updatedBlue);
        
        // Sending, state update and callbacks all happen in setColor, so the result and
        // notifications are the same as for a full color.
        return setColor(newRGB, lightStateChangedCallback);
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setColorTemperature(int, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setColorTemperature(final int colorTemperature, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // The current brightness is sent along on the 0 to 255 scale; a stored 1.0f becomes
            // 255.
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbColorTemperature(this.bridge.getIPAddress(), 
                                                                                                  this.bridge.getUsername(),
                                                                                                  this.id,
                                                                                                  Math.round(this.lightState.getBrightness() * 255.f),
                                                                                                  colorTemperature);
            
            final boolean oldOnState = this.lightState.isOn();
            
            // The outcome is judged by the colour result, which counts the brightness sent along
            // too.
            if (!updateResponse.wasColorUpdateSuccessfull())
            {
                return false;
            }

            if (Logger.isDebugOn())
                Logger.debug("update was successfull, " +
                             "update light state: on=" + updateResponse.isOnAfterUpdate() + 
                             ", mode=" + LightState.MODE_CT + 
                             ", colorTemperature=" + colorTemperature);
            
            // Only on state, mode and temperature change locally; brightness and hue values stay
            // as they were.
            this.lightState.setOn(updateResponse.isOnAfterUpdate());
            this.lightState.setMode(LightState.MODE_CT);
            this.lightState.setColorTemperature(colorTemperature);

            // The on state is the only value reported; the new temperature is stored without a
            // callback.
            if (oldOnState != this.lightState.isOn())
            {
                lightStateChangedCallback.handleLampOnStateChanged(this, this.lightState.isOn());
            }

            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setBrightness(int, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setBrightness(final int brightness, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // Color temperature is not always part of a light state
            // => add one for update!            
            int currentColorTemperature = this.lightState.getColorTemperature();
            
            // A missing temperature is replaced by PhilipsHueAppService.mapToCT(0) so the request
            // always carries one.
            if (currentColorTemperature == LightState.UNDEFINED_VALUE)
                currentColorTemperature = PhilipsHueAppService.mapToCT(0);
            
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbBrightness(this.bridge.getIPAddress(), 
                                                                                            this.bridge.getUsername(),
                                                                                            this.id,
                                                                                            brightness,
                                                                                            currentColorTemperature);
            
            final boolean oldOnState = this.lightState.isOn();
            final float oldBrightness = this.lightState.getBrightness();

            // The temperature is stored only when the bridge accepted the whole request, the
            // brightness part included.
            if (updateResponse.wasColorUpdateSuccessfull())
            {
                // This runs before the brightness check, so the temperature can be stored even
                // when the method then returns false.
                this.lightState.setColorTemperature(currentColorTemperature);
            }
            
            if (!updateResponse.wasBrightnessUpdateSuccessfull())
            {
                return false;
            }

            if (Logger.isDebugOn())
                Logger.debug("update was successfull, " +
                             "update light state: on=" + updateResponse.isOnAfterUpdate() + 
                             ", brightness=" + brightness);

            this.lightState.setOn(updateResponse.isOnAfterUpdate());
            // The argument is on the 0 to 255 scale and is stored as a fraction; 128 becomes 128 /
            // 255 ≈ 0.502.
            this.lightState.setBrightness(brightness / 255.f);
            
            if (oldOnState != this.lightState.isOn())
            {
                lightStateChangedCallback.handleLampOnStateChanged(this, this.lightState.isOn());
            }

            // A brightness change is reported as a color change, because getRGBColor folds
            // brightness into the packed value; it yields UNDEFINED_VALUE when hue or saturation
            // is undefined.
            if (oldBrightness != this.lightState.getBrightness())
            {
                lightStateChangedCallback.handleLampColorChanged(this, this.lightState.getRGBColor());
            }

            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setEffect(java.lang.String, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setEffect(final String effect, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // The effect string is passed through unchanged; the local state is only updated after
            // the bridge confirms it.
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbEffect(this.bridge.getIPAddress(), 
                                                                                        this.bridge.getUsername(),
                                                                                        this.id,
                                                                                        effect);
            
            if (!updateResponse.wasEffectUpdateSuccessfull())
            {
                return false;
            }
            
            // The effect is not handled by any callback so just update the local state
            this.lightState.setEffect(effect);

            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.cp.app.philipshue.PhilipsHueLightBulb#setAlert(java.lang.String, com.zennotec.cp.impl.app.philipshue.LightStateChangedCallback)
     */
    public boolean setAlert(final String alert, final LightStateChangedCallback lightStateChangedCallback)
    {
        try
        {
            // The alert string is passed through unchanged; as with effects, the local value
            // follows only a successful response.
            final UpdateResponse updateResponse = PhilipsHueAdmin.updateLightBulbAlert(this.bridge.getIPAddress(), 
                                                                                       this.bridge.getUsername(),
                                                                                       this.id,
                                                                                       alert);
            
            if (!updateResponse.wasAlertUpdateSuccessfull())
            {
                return false;
            }
            
            // The alert is not handled by any callback so just update the local state
            this.lightState.setAlert(alert);

            return true;
        }
        catch(final Exception exception)
        {
            Logger.error("", exception);
            return false;
        }
    }
    
    /**
     * Gets the bridge associated with the lamp.
     * 
     * @return <tt>null</tt> when there is no bridge associated with the lamp,
     *         the associated bridge otherwise
     */
    public PhilipsHueBridge getAssociatedBridge()
    {
        // Returns null until setBridge has been called.
        return this.bridge;
    }
    
    /**
     * Sets the bridge associated with this lamp.
     * 
     * @param bridge the bridge to associate with this lamp
     */
    public void setBridge(final BridgeBase bridge)
    {
        // The request methods read the IP address and username from this bridge on every call, so
        // changing it redirects later requests.
        this.bridge = bridge;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Includes the bridge's and the light state's own toString output, so the result also
        // lists every LightState field.
        final StringBuffer buffer = new StringBuffer("LightBulb [bridge=");
        
        buffer.append(this.bridge);
        buffer.append(", id=");
        buffer.append(this.id);
        buffer.append(", name=");
        buffer.append(this.name);
        buffer.append(", model=");
        buffer.append(this.model);
        buffer.append(", lightState=");
        buffer.append(this.lightState);
        buffer.append("]");
        
        return buffer.toString();
    }
}
