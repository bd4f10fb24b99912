package iwork.eheap2;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

//a set of named fields, each holding one value
public class Tuple implements Serializable {

    protected int serialNum;
    Map fields = new LinkedHashMap();

    public Tuple() {
    }

    public Tuple(Tuple init) {
	fields.putAll(init.fields);
	serialNum = init.serialNum;
    }

    public void setPostValue(String name, Object value) {
	fields.put(name, value);
    }

    public Object getPostValue(String name) throws EventHeapException {
	if(!fields.containsKey(name))
	    throw new EventHeapException("No field named " + name);
	return fields.get(name);
    }

    //true when every field of the template is here with an equal value,
    //a template value of null matching any value
    public boolean matches(Tuple template) {
	Iterator it = template.fields.entrySet().iterator();
	while(it.hasNext()) {
	    Map.Entry field = (Map.Entry) it.next();
	    if(!fields.containsKey(field.getKey()))
		return false;
	    if(field.getValue() != null && !field.getValue().equals(fields.get(field.getKey())))
		return false;
	}
	return true;
    }

    public String toString() {
	return "Tuple #" + serialNum + " " + fields;
    }
}
