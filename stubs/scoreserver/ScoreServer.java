/*
 * Stand-in for the game's online score server (the address in the JAD's param_3). It reads each
 * request as unnamed.ServerConnection.sendRequest writes it and answers in the layout that
 * ServerConnection.handleResponse reads. Players and their best score per level are kept in
 * memory while it runs. Start: java -cp target/classes scoreserver.ScoreServer [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    private static final int SHOWN = 5;

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, int[]> bestScores = new HashMap<>();
    private int sessions;

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("score server on http://localhost:" + port + "/Receiver.do");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(new DataInputStream(exchange.getRequestBody()));
        } catch (IOException e) {
            // A request that is not in the game's layout gets an empty answer, which the game
            // takes as a failure.
            e.printStackTrace();
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Reads the fields in the order sendRequest writes them. */
    synchronized byte[] answer(DataInputStream in) throws IOException {
        in.readByte();
        in.readInt();
        in.readByte();
        in.readByte();
        in.readUTF(); // the name saved on the phone
        String name = in.readUTF();
        String code = in.readUTF();
        in.readInt(); // mode
        in.readInt(); // retry count
        in.readInt();
        boolean sending = in.readBoolean();
        int score = in.readInt();
        int level = in.readByte();
        int rank = in.readByte();

        if (!sending) {
            if (codes.containsKey(name)) {
                return error("THE NAME " + name + " IS TAKEN.");
            }
            codes.put(name, code);
            bestScores.put(name, new int[8]);
        } else if (!codes.containsKey(name)) {
            return error("NO PLAYER " + name + ". REGISTER AS A NEW PLAYER.");
        } else if (!codes.get(name).equals(code)) {
            return error("WRONG CODE FOR " + name + ".");
        }
        int[] best = bestScores.get(name);
        if (level >= 0 && level < best.length && rank >= 1 && rank <= 3 && score > best[level]) {
            best[level] = score;
        }
        return ranking(name, level);
    }

    /** The first players by score on the level (all levels summed for no level), and the sender's row. */
    private byte[] ranking(String name, int level) throws IOException {
        List<String> order = new ArrayList<>(bestScores.keySet());
        order.sort((a, b) -> score(b, level) != score(a, level) ? score(b, level) - score(a, level) : a.compareTo(b));
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            if (i < SHOWN || order.get(i).equals(name)) {
                rows.add(i);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(11);
        out.writeUTF(name);
        out.writeUTF(String.valueOf(++sessions));
        out.writeByte(rows.size());
        for (int i : rows) {
            out.writeInt(i + 1);
            out.writeByte(order.get(i).equals(name) ? 1 : 0);
            out.writeUTF(order.get(i));
            out.writeInt(score(order.get(i), level));
        }
        return bytes.toByteArray();
    }

    private int score(String name, int level) {
        int[] best = bestScores.get(name);
        if (level >= 0 && level < best.length) {
            return best[level];
        }
        int sum = 0;
        for (int s : best) {
            sum += s;
        }
        return sum;
    }

    private static byte[] error(String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-1);
        out.writeByte(-6);
        out.writeUTF(message);
        return bytes.toByteArray();
    }
}
