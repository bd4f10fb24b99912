package iwork.eheap2.net;

//configuration values of the network layer; none are read yet
public interface NetConfigValues {
}
