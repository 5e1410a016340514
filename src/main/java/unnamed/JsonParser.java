package unnamed;

import org.json.JSONObject;

/**
 * Builds parsed data from a JSON object.
 */
public interface JsonParser {

    /**
     * The json argument is the object to read; response supplies the context the result is built
     * in.
     */
    ParsedData parse(ParseContext response, JSONObject json);
}
