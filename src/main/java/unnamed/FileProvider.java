package unnamed;

import java.io.File;

/**
 * Provides a File reference.
 */
public interface FileProvider {
    /**
     * May be called repeatedly; the contract does not say whether the same File is returned.
     */
    File getFile();
}
