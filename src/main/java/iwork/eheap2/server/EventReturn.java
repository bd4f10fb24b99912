/*
 * Callback through which a request's result, one event or many, is sent back.
 */
package iwork.eheap2.server;

interface EventReturn {
	
    public void returnEvents(ServerEvent[] returnedEvent);
    public void returnEvent(ServerEvent returnedEvent);

}
