package com.lanmedex.sdp.Models;

/**
 * One pin temperature reading of a dozer track check: which chain (LH or RH), which pin, and the
 * temperature measured. Read by Gson from the form's DozerPinsTemperatures array.
 */
public class DozerPinsTemperature {
    public String ID = "";
    public String JobID = "";
    public String Side = "";
    public String PinNo = "";
    public String Temperature = "";
}
