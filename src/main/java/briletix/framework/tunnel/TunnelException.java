/*
 * Checked I/O exception that carries only a message, thrown for tunnel failures.
 */
package briletix.framework.tunnel;

import java.io.IOException;

public class TunnelException extends IOException {
    public TunnelException(String message) {
        super(message);
    }
}
