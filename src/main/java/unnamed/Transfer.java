/*
 * Interface for resetting, reading, writing and flushing timestamped payloads.
 */
package unnamed;

interface Transfer {

    void reset();
    byte[] readBytes();
    Metadata getMetadata();
    void write(long timestamp, String payload);
    void flush();

}
