package unnamed;

/** What PlukService is doing, posted on the state store whenever it changes. */
public enum ServiceState {
    IDLE,
    LISTENING,
    PLUKING
}
