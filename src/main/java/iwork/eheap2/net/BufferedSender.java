package iwork.eheap2.net;

import iwork.eheap2.EventHeapException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

//sends and receives WireBundles as Java objects over buffered socket streams
public class BufferedSender implements Connection {

    Socket sock;
    ObjectOutputStream out;
    ObjectInputStream in;

    public BufferedSender(Socket s) throws EventHeapException {
	sock = s;
	try {
	    // our header goes out before the peer's is read, so both ends can start at once
	    out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
	    out.flush();
	    in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
	} catch(Exception ex) {
	    throw new EventHeapException(ex);
	}
    }

    public String getRemoteAddress() {
	return sock.getInetAddress().getHostAddress() + ":" + sock.getPort();
    }

    public WireBundle receive() throws EventHeapException {
	try {
	    return (WireBundle) in.readObject();
	} catch(Exception ex) {
	    throw new EventHeapException(ex);
	}
    }

    public synchronized void send(WireBundle bundle) throws EventHeapException {
	try {
	    out.writeObject(bundle);
	    // forget what was sent, so a long-lived connection does not keep it all
	    out.reset();
	    out.flush();
	} catch(Exception ex) {
	    throw new EventHeapException(ex);
	}
    }
}
