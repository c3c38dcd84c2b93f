/*
 * Keyed store whose entries are built on first add through createNewInstance, which subclasses
 * override to create the stored value.
 */
package com.talvebex;

import java.util.HashMap;

public class DictionaryManager {
     HashMap<String, Object> contents = new HashMap<String, Object>(); // the dictionary


    public void addToDict(String dictKey, Object obj) {

        Object existing=contents.get(dictKey);

        // A key that already holds a value is left as is, so repeated adds never create a second
        // instance.
        if (existing!=null) return;

        contents.put(dictKey, createNewInstance(dictKey,obj));

    }

    public void removeFromDict(String dictKey){
        contents.remove(dictKey);
    }

    public Object getFromDict(String xKey){
        return contents.get(xKey);
    }

    /**
     * The default stores the passed object unchanged.
     */
    public Object createNewInstance(String dictKey,Object obj) {
        return obj;
    }
}
