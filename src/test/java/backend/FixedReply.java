package backend;

/** Makes the backend replacement answer one endpoint with a fixed reply, as a server in trouble would, until closed. */
public final class FixedReply implements AutoCloseable {

    private final BackendServer server;
    private final String endpoint;
    private final BackendServer.Endpoint answer;

    public FixedReply(BackendServer server, String endpoint, String reply) {
        this.server = server;
        this.endpoint = endpoint;
        answer = server.routes.put(endpoint, p -> reply);
    }

    @Override
    public void close() {
        server.routes.put(endpoint, answer);
    }
}
