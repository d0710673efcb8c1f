package backend;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes the backend replacement answer one endpoint otherwise until closed: with a fixed reply, as a server in
 * trouble would, or with its own reply held back until a gate opens, as a slow server would.
 */
public final class FixedReply implements AutoCloseable {

    private final BackendServer server;
    private final String endpoint;
    private final BackendServer.Endpoint answer;

    public FixedReply(BackendServer server, String endpoint, String reply) {
        this.server = server;
        this.endpoint = endpoint;
        // put returns the previous route, which close puts back.
        answer = server.routes.put(endpoint, p -> reply);
    }

    public FixedReply(BackendServer server, String endpoint, CountDownLatch gate) {
        this.server = server;
        this.endpoint = endpoint;
        answer = server.routes.get(endpoint);
        // The held-back route still ends in the server's own reply.
        server.routes.put(endpoint, p -> {
            // The await result is ignored: if the gate never opens, the reply comes anyway after
            // 10 seconds.
            gate.await(10, TimeUnit.SECONDS);
            return answer.call(p);
        });
    }

    @Override
    public void close() {
        // Puts back the route saved at construction.
        server.routes.put(endpoint, answer);
    }
}
