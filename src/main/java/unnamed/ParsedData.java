package unnamed;

/**
 * What a JsonParser builds from a JSON object.
 */
public interface ParsedData {
}
