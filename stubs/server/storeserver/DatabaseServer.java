/*
 * Stand-in for the store's database server, which cannot be had here. It answers the scanning
 * screen's lookups from a CSV in the app's import format (code;product;price;barcode;quantity;unit,
 * CP1251): each code the app sends gets one JSON object with the keys code, product, price,
 * barcode, unit and quantity of the first product whose barcode contains it, or "\n" when none
 * does.
 *
 * Start: java stubs/server/storeserver/DatabaseServer.java PORT [CSV]
 * (the CSV defaults to stubs/server/products.csv)
 */
package storeserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DatabaseServer {

    private static final String[] KEYS = {"code", "product", "price", "barcode", "quantity", "unit"};

    private final File csv;

    public DatabaseServer(File csv) {
        this.csv = csv;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File csv = new File(args.length > 1 ? args[1] : "stubs/server/products.csv");
        ServerSocket serverSocket = new ServerSocket(port);
        System.out.println("Database server stand-in on port " + port + ", products from " + csv);
        new DatabaseServer(csv).serve(serverSocket);
    }

    /** Accepts clients, each on a thread of its own, until the server socket is closed. */
    public void serve(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                new Thread(() -> answer(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Every read from the client is one code; every code gets one reply. */
    private void answer(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String[] row = find(new String(buffer, 0, n, StandardCharsets.UTF_8).trim());
                out.write((row == null ? "\n" : toJson(row)).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("Client: " + e.getMessage());
        }
    }

    /** The first six-column row whose barcode contains the code, or null. */
    private String[] find(String code) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csv), "CP1251"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.split(";");
                if (columns.length == KEYS.length && columns[3].trim().contains(code)) {
                    return columns;
                }
            }
        }
        return null;
    }

    private static String toJson(String[] columns) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < KEYS.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(KEYS[i]).append("\":\"")
                    .append(columns[i].trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
