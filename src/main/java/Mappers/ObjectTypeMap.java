package Mappers;

/**
 * Per-type settings. eventsPattern has no default and stays null until it is set.
 */
public class ObjectTypeMap {
    public String eventsPattern; // X=nothing or FFFF for all saved
    public String HTMLString = ""; // html to insert with extract
    public String dataControl = ""; // for character replacing , attribs with controls etc.
    public String loadScript = ""; // easy combine the functions to inject with object
}
