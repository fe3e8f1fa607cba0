package com.zennotec.cp.impl.app.philipshue.data;

import com.zennotec.cp.impl.app.philipshue.ColorUtils;

/**
 * A container class for the current Philips Hue lamp/bulb state.
 * <p>
 * All color related data is in the range 0 - 1 with the exception
 * of hue which can take the values 0 - 360.
 */
public class LightState
{
    /**
     * The Hue-Saturation-Brightness mode - allows specifying a hue value (0 - 360),
     * saturation and brightness.
     */
    public final static String MODE_HS = "hs";
    
    /**
     * The CIE 1931 mode.
     */
    public final static String MODE_XY = "xy";
    
    /**
     * The color temperature mode - allows the user to specify a mired (1000000/color temperature)
     * color.
     */
    public final static String MODE_CT = "ct";
    
    /**
     * Identifies a undefined value - sometimes the Philips Hue state
     * obtained via the API does not contain all elements (no default
     * values are specified)
     */
    public final static int UNDEFINED_VALUE = -1;
    
    /** Is the lamp or bulb on? */
    private boolean isOn = false;
    
    /** 
     * The color mode in which the light is operating (use MODE constants
     * to access a color mode). The mode specifies which of the following
     * color related values to use.
     */
    private String mode = MODE_HS;
    
    /** color information expressed in hue (0 - 360) */
    private float hue = UNDEFINED_VALUE;
    
    /** color information expressed in saturation (0 - 1) */
    private float saturation = UNDEFINED_VALUE;
    
    /** color information expressed in brightness (0 - 1) */
    private float brightness;
    
    /** color information expressed in color temperature (mired) */
    private int colorTemperature = UNDEFINED_VALUE;
    
    /** color information expressed in CIE coordinate values (0 - 1) */
    private float x = UNDEFINED_VALUE;
    
    /** color information expressed in CIE coordinate values (0 - 1) */
    private float y = UNDEFINED_VALUE;
    
    /** the current lamp/bulb effect */
    private String effect;
    
    /** the alert mode that is set */
    private String alert;
    
    /** is the lamp currently reachable? */
    private boolean isReachable;
    
    /** is this state valid and initialized? */
    private boolean isInitialized;
    
    
    /**
     * Creates an uninitialized state.
     */
    public LightState()
    {
        this.isOn = false;
        this.mode = MODE_HS;
        this.hue = UNDEFINED_VALUE;
        this.saturation = UNDEFINED_VALUE;
        this.colorTemperature = UNDEFINED_VALUE;
        this.x = UNDEFINED_VALUE;
        this.y = UNDEFINED_VALUE;
        // An uninitialized state starts at full brightness, so a bulb switched on before the first
        // poll reports 255.
        this.brightness = 1.f;
        // Marks the state as a placeholder; Bridge.compareStates then reports every property on
        // the first comparison.
        this.isInitialized = false;
    }
    
    /**
     * Constructor
     * 
     * @param bulbModel the model of the lamp or bulb
     * @param on true when the bulb is on, false otherwise
     * @param colorMode the initial color mode (HS, XY, etc.)
     * @param cieX the color information (CIE coordinate value)
     * @param cieY the color information (CIE coordinate value)
     * @param ct the color temperature (mired)
     * @param hue the color hue (value range 0 - 360)
     * @param saturation the color saturation (value range 0 - 1)
     * @param brightness the color brightness (value range 0 - 1)
     * @param effect the current effect
     * @param alert the initial alert
     * @param isReachable is the lamp reachable (controllable)?
     */
    public LightState(final String bulbModel, 
                      final boolean on,
                      final String colorMode, 
                      final float cieX, 
                      final float cieY, 
                      final int ct,
                      final float hue, 
                      final float saturation,
                      final float brightness,
                      final String effect,
                      final String alert,
                      final boolean isReachable)
    {
        this.isOn = on;
        this.mode = colorMode;
        this.effect = effect;
        this.alert = alert;
        this.isReachable = isReachable;
        this.x = cieX;
        this.y = cieY;
        this.colorTemperature = ct;
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        // Any state built from bridge data counts as initialized, even if some values are
        // UNDEFINED_VALUE.
        this.isInitialized = true;
        
        // An XY color is converted and stored as hue and saturation (HS mode).
        if (MODE_XY.equals(colorMode))
        {
            // XY is never kept as the mode, so the rest of the code only has to handle HS and CT;
            // x and y stay stored as received.
            this.mode = MODE_HS;
            
            // Only hue and saturation are taken from the converted colour; the brightness received
            // from the bridge is kept.
            final float[] hsbValues = ColorUtils.getHSB(ColorUtils.colorFromXY(new float[]{cieX, cieY}, bulbModel));
            this.hue = hsbValues[0];
            this.saturation = hsbValues[1];
        }
    }
    
    /**
     * Determines if the state is valid.
     * 
     * @return true when the state was initialized, false otherwise
     */
    public boolean isInitialized()
    {
        return this.isInitialized;
    }

    /**
     * Is the bulb state set to on?
     * 
     * @return true when the bulb is on, false otherwise
     */
    public boolean isOn()
    {
        return this.isOn;
    }
    
    /**
     * Sets the on state for the bulb.
     * 
     * @param on true for on, false for off
     */
    public void setOn(final boolean on)
    {
        this.isOn = on;
    }
    
    /**
     * Determines the active color mode.
     * 
     * @return HS when Hue-Saturation-Brightness values are used
     *         XY when color is specified using CIE metric
     *         CT when color temperature is used
     */
    public String getMode()
    {
        return this.mode;
    }

    /**
     * Sets the mode.
     * 
     * @param mode the color mode
     * @see #getMode()
     */
    public void setMode(final String mode)
    {
        this.mode = mode;
    }   
    
    /**
     * Gets the hue angle value.
     * 
     * @return a value between 0 - 360 representing a hue angle
     */
    public float getHue()
    {
        return this.hue;
    }
    
    /**
     * Gets the saturation value.
     * 
     * @return a value between 0 - 1 representing saturation
     */
    public float getSaturation()
    {
        return this.saturation;
    }
    
    /**
     * Gets the brightness value.
     * 
     * @return a value between 0 - 1 representing brightness
     */
    public float getBrightness()
    {
        return this.brightness;
    }

    /**
     * Convenience method for setting the brightness of a lamp state.
     * 
     * @param brightness a value between 0 - 1 (representing the range 0 - 255)
     */
    public void setBrightness(final float brightness)
    {
        this.brightness = brightness;
    }
    
    /**
     * Gets the RGB color for the state if possible.
     * 
     * @return a RGB packed as int value (see ColorUtils)
     *         or UNDEFINED_VALUE if RGB is not supported
     * @see #getHue()
     * @see #getSaturation()
     * @see #getBrightness()
     * @see #getMode()
     * @see ColorUtils
     */
    public int getRGBColor()
    {
        // Any of the three values at -1 makes RGB undefined; brightness only gets there if set
        // that way, since both constructors give a value.
        if ((this.hue != UNDEFINED_VALUE) &&
            (this.saturation != UNDEFINED_VALUE) &&
            (this.brightness != UNDEFINED_VALUE))
        {
            return ColorUtils.HSBtoRGB(this.hue, 
                                       this.saturation, 
                                       this.brightness);
        }
        
        // Callers must check for -1 before splitting the result into components.
        return UNDEFINED_VALUE;
    }
    
    /**
     * Convenience method for setting the color of a lamp like state.
     * 
     * @param rgbColor a RGB value packed as int value
     * @see ColorUtils
     */
    public void setRGBColor(final int rgbColor)
    {
        final float[] colorHSB = ColorUtils.getHSB(rgbColor);
        
        this.hue = colorHSB[0];
        this.saturation = colorHSB[1];
        // Setting a colour also sets brightness, so a dark colour dims the lamp, e.g. a colour at
        // half intensity gives brightness 0.5.
        this.brightness = colorHSB[2];
    }
    
    /**
     * Gets the current color temperature if supported.
     * 
     * @return the color temperature in mireds
     */
    public int getColorTemperature()
    {
        return this.colorTemperature;
    }
    
    /**
     * Sets the color temperature state if supported.
     * 
     * @param colorTemperature the color temperature in mireds
     */
    public void setColorTemperature(final int colorTemperature)
    {
        this.colorTemperature = colorTemperature;
    }
    
    /**
     * Gets the X coordinate value of the color.
     * 
     * @return a value between 0 - 1
     */
    public float getX()
    {
        return this.x;
    }
    
    /**
     * Gets the Y coordinate value of the color.
     * 
     * @return a value between 0 - 1
     */
    public float getY()
    {
        return this.y;
    }
    
    /**
     * The effect that is currently active.
     * 
     * @return the following possible values:
     *         none - no effect is active
     *         colorloop - the light is cycling through all hues using the current brightness and saturation settings
     */
    public String getEffect()
    {
        return this.effect;
    }
    
    /**
     * Sets the effect state for this light.
     * 
     * @param effect the effect to use
     */
    public void setEffect(final String effect)
    {
        this.effect = effect;
    }
    
    /**
     * The alert effect, which is a temporary change to the bulb’s state. 
     * This can take one of the following values:
     * <pre>
     * none – The light is not performing an alert
     * select – The light is performing one breathe cycle
     * lselect – The light is performing breathe cycles for 30 seconds or until an "alert": "none" command is received
     * </pre>
     * 
     * @return the current alert
     */
    public String getAlert()
    {
        return this.alert;
    }
    
    /**
     * Set the alert effect, which is a temporary change to the bulb’s state. 
     * 
     * @param alert the new alert to set
     * @see #getAlert()
     */
    public void setAlert(final String alert)
    {
        this.alert = alert;
    }
    
    /**
     * Gets whether or not the bulb can communicate with the bridge or not.
     * <p>
     * True if the bridge can reach the lamp over the Zigbee network, 
     * otherwise false when the light is unreachable.
     * 
     * @return true when the lamp is reachable (can be controlled), 
     *         false otherwise
     */
    public boolean isReachable()
    {
        return this.isReachable;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer("LightState [isOn=");
        
        buffer.append(this.isOn);
        buffer.append(", mode=");
        buffer.append(this.mode);
        buffer.append(", hue=");
        buffer.append(this.hue);
        buffer.append(", saturation=");
        buffer.append(this.saturation);
        buffer.append(", brightness=");
        buffer.append(this.brightness);
        buffer.append(", colorTemperature=");
        buffer.append(this.colorTemperature);
        buffer.append(", x=");
        buffer.append(this.x);
        buffer.append(", y=");
        buffer.append(this.y);
        buffer.append(", effect=");
        buffer.append(this.effect);
        buffer.append(", alert=");
        buffer.append(this.alert);
        buffer.append(", isReachable=");
        buffer.append(this.isReachable);
        buffer.append(", isInitialized=");
        buffer.append(this.isInitialized);
        buffer.append("]");
        
        return buffer.toString();
    }
}
