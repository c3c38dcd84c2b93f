package Mappers;

/**
 * Pairs a tag key with one attribute value. The value starts empty and the key starts null.
 */
public class AttribCollMap {
    public String tagKey; //tag index
    public String attribVal = "";//attribute value
}
