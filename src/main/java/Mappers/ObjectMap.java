package Mappers;

/**
 * Holds one object's placement. Numeric ids default to 0, strings to empty and withData to false,
 * so unset fields are never null.
 */
public class ObjectMap {
    public Integer objectID = 0; //object id in collection
    public String fullObjID = ""; // id of object e.g. obj1, obj2
    public String objectHTML = "";// the actual object html
    public Integer parentID = 0; // id of parent which can be in section or in one object
    public Integer sectionID = 0; //id of section which is in the collection
    public Integer positionID = 0; // position id within its container
    public Integer objectType = 0; // same as positionID is it not section, if it is section it can be set like each section
    public Boolean withData = false;
    public String tableID = "";
    public String recID = "";
    public String fieldID = "";
    public String formDivID = "";

}
