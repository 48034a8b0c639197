package briletix.framework.tunnel;

/** Takes a port and an auth token (empty when left out), prints the tunnel's address and closes it on Enter. */
public class TunnelExample {
    public static void main(String[] args) throws Exception {
        // args[0], the port, is required; parseInt throws without it.
        try (TunnelSession session = new TunnelSession(args.length > 1 ? args[1] : "", Integer.parseInt(args[0]))) {
            session.getAddress().thenAccept(System.out::println);
            // Keeps the tunnel open until Enter.
            System.in.read();
        }
    }
}
