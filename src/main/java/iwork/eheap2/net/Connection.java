package iwork.eheap2.net;

import iwork.eheap2.EventHeapException;

//one end of a link between a client and the server
public interface Connection {

    //host and port of the peer
    String getRemoteAddress();

    WireBundle receive() throws EventHeapException;

    void send(WireBundle bundle) throws EventHeapException;
}
