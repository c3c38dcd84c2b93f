package Mappers;

/**
 * All four strings start empty, so none is null unless assigned.
 */
public class TableSMap {
    public String DataType = ""; //IMG -> take img path , DOC-> take SQL script
    public String FilePath = ""; // file path when need is the path of the file
    public String tableID = "";
    public String newSql = "";
}
