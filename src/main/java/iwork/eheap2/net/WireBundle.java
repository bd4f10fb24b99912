package iwork.eheap2.net;

import iwork.eheap2.Tuple;

import java.io.Serializable;
import java.util.Map;

//what crosses the wire: a request, or the answer to one
public class WireBundle implements Serializable {

    public String destinationTag;
    public String returnTag;
    public Tuple[] outTuples;
    public Map seqInfo;
}
