package unnamed;

/**
 * The context a JsonParser builds its result in.
 */
public interface ParseContext {
}
