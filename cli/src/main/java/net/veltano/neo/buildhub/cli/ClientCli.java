/*
 * Parses a command line into a command, a hub UUID, a server URL and an optional proxy, then opens
 * a WebSocket to that hub with the Tyrus client and sends three JSON text messages before closing.
 * For start, a fresh UUID is generated and printed to stdout. For stop, the UUID is read from the
 * arguments. The static argIndex is a cursor shared by every swallowArgument call, so arguments
 * must be read in their positional order. The static session carries the connection from
 * connectToURI back to main.
 */
package net.veltano.neo.buildhub.cli;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class ClientCli {
    enum Command {
        start,
        stop,
    };

    /**
     * Set by connectToURI. Any earlier session is closed there before it is replaced.
     */
    private static volatile Session session = null;

    /**
     * Position of the next unread argument. Each swallowArgument call advances it by one.
     */
    private static int argIndex = 0;

    private final static String usage = "Usage: cmd [start|stop <uuid>] [ws|wss]://<host>[:<port>][/<context>] [<proxy-url>]";

    /**
     * Returns args[argIndex] and echoes "key: value" to stderr. Reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String swallowArgument(String key, String[] args) {
        String value = args[argIndex++];
        System.err.println(key+": "+value);
        return value;
    }

    public static void main(String[] args) throws IOException, DeploymentException, InterruptedException, URISyntaxException {

        ClientManager clientManager = new ClientManager();

        try {
            if (args.length < 2) {
                throw new IllegalArgumentException(usage);
            }

            String writeOnCloseEventValue;
            UUID uuid;
            // valueOf is case-sensitive. An unknown name throws IllegalArgumentException, which
            // lands in the catch below.
            Command cmd = Command.valueOf( swallowArgument("cmd", args) );

            if (cmd.equals(ClientCli.Command.start)) {
                writeOnCloseEventValue = "false";
                // no uuid so lets create a fresh uuid
                uuid = UUID.randomUUID();
                System.out.println(uuid.toString());
            }
            else if (cmd.equals(ClientCli.Command.stop)) {
                writeOnCloseEventValue = "true";
                // A malformed UUID string also throws IllegalArgumentException.
                uuid = UUID.fromString( swallowArgument("uuid", args) );
            }
            else {
                throw new IllegalArgumentException(usage);
            }

            // For example, "stop <uuid>" alone gives argIndex 2 and length 2, so the usage message
            // is shown.
            if (argIndex >= args.length) {
                throw new IllegalArgumentException(usage);
            }
            String server = swallowArgument("server", args);

            // Only the single argument after the server is taken as the proxy. Any further
            // arguments are ignored.
            if (argIndex <= args.length-1) {
                String proxy = swallowArgument("proxy", args);
                clientManager.getProperties().put("org.glassfish.tyrus.client.proxy", proxy);
            }

            URI uri = new URI(server+"/hub/"+uuid.toString());

            // SSL support
            if (uri.getScheme().equals("wss")) {
                SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(new SslContextConfigurator());
                sslEngineConfigurator.setHostVerificationEnabled(true);
                clientManager.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
            }

            // redirection support
            clientManager.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);

            connectToURI(uri, clientManager);

            if (session != null) {
                // The order is fixed: init, then writeOnClose ("false" for start, "true" for
                // stop), then close.
                session.getBasicRemote().sendText("{\"key\":\"init\",\"value\":\"init\",\"level\":null}");

                session.getBasicRemote().sendText("{\"key\":\"writeOnClose\",\"value\":\""+writeOnCloseEventValue+"\",\"level\":null}");

                session.getBasicRemote().sendText("{\"key\":\"close\",\"value\":\"close\",\"level\":null}");

                session.close();
            }
            session = null;
        }
        catch(IllegalArgumentException iae) {
            // The message goes to stdout and the process exits with status 1.
            System.out.println(iae.getMessage());
            System.exit(1);
        }
    }

    private static void connectToURI(URI uri, WebSocketContainer webSocketContainer) throws DeploymentException, IOException {
        // Reads the volatile field once, so the null check and the close act on the same session.
        Session localCopy = session;
        if (localCopy != null) {
            localCopy.close();
        }
        localCopy = webSocketContainer.connectToServer(new ClientEndpoint(), uri);
        session = localCopy;
    }

    /**
     * Every handler is empty, so incoming text, binary and pong messages, errors and close events
     * are ignored.
     */
    @javax.websocket.ClientEndpoint
	public static class ClientEndpoint {

		@OnMessage
	    public void onMessage(String message) throws IOException
	    {
	    }

		@OnMessage
	    public void onMessage(byte[] message) throws IOException
	    {
	    }

		@OnError
	    public void onError(Throwable error) throws IOException
	    {
	    }

		@OnClose
	    public void onClose(CloseReason close) throws IOException
	    {
	    }

		@OnMessage
	    public void onMessage(PongMessage pongMessage) throws IOException
	    {
	    }
	}
}
