package iwork.eheap2;

//thrown for any failure of the event heap or its connections
public class EventHeapException extends Exception {

    public EventHeapException(String message) {
	super(message);
    }

    public EventHeapException(Throwable cause) {
	super(cause);
    }
}
