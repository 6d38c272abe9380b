package unnamed;

/** Marks an object that registers with the state store or receives task results. */
public interface BusRegistrant {
}
