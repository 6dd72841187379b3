/*
 * Starts a loopback HTTP server that hands the decoded query of every request, whatever its path,
 * to DarkBotAccess.action and writes the answer as JSON, then starts the effect server on the next
 * port number. premain and agentmain run the same start.
 */
package joker.darkbot;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Agent start: the bridge's HTTP server on PORT and the effect probe on PORT+1.
 */
public final class BridgeAgent {
    private static final int DEFAULT_PORT = 8787;

    private BridgeAgent() {}

    public static void premain(String args, Instrumentation inst) throws IOException {
        // A missing or blank argument gives 8787; any other text must parse as an int, or the
        // start fails with NumberFormatException.
        int port = args == null || args.trim().isEmpty() ? DEFAULT_PORT : Integer.parseInt(args.trim());
        final DarkBotAccess access = new DarkBotAccess(inst);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> PetLinkEffectServer.writeJson(ex, access.action(query(ex.getRequestURI().getRawQuery()))));
        server.setExecutor(PetLinkEffectServer.daemonExecutor("JokerDarkBotBridge-Http"));
        server.start();
        PetLinkEffectServer.start(port + 1, inst);
    }

    public static void agentmain(String args, Instrumentation inst) throws IOException {
        premain(args, inst);
    }

    /**
     * A null raw query gives an empty map. A pair without '=' gets an empty value, and a repeated
     * key keeps its last value, so a=1&a=2 gives a=2.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return q;
    }
}
