package iwork.eheap2;

//configuration values of the event heap; none are read yet
public interface EventHeapConfigValues {
}
