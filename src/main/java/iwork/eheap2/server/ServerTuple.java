/*
 * Gives server code read and write access to the serial number field inherited from Tuple.
 */
package iwork.eheap2.server;

import iwork.eheap2.Tuple;

class ServerTuple extends Tuple {


    ServerTuple(Tuple init) {
	super(init);
    }

    void setSerialNum(int num) {
	serialNum = num;
    }

    int getSerialNum() {
	return serialNum;
    }

}
