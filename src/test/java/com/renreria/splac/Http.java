/*
 * Builds raw HTTP/1.1 requests by hand, sends them one per socket and reads the full reply. It
 * also pulls the status code, a header, the body text or the parsed JSON body out of the raw
 * response string.
 */
package com.renreria.splac;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: raw HTTP/1.1 on 127.0.0.1, one request a connection, so a body can also be cut short.
 */
public final class Http {
    public static final String HOST = "127.0.0.1";

    private Http() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 makes the system pick an unused port, which is read back and then
        // released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends the head and the body, closes the sending side and returns the whole raw response.
     */
    public static String exchange(int port, String head, String body) throws IOException {
        try (Socket socket = new Socket(HOST, port)) {
            OutputStream out = socket.getOutputStream();
            // The head must end in CRLF; Host and Connection: close are appended, then the blank
            // line that ends the headers, then the body.
            out.write((head + "Host: " + HOST + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Closing only the sending side marks the end of the body, while reading to end of
            // stream still collects the whole reply.
            socket.shutdownOutput();
            return new String(ByteStreams.toByteArray(socket.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    public static String post(int port, String path, String json) throws IOException {
        return exchange(port, "POST " + path + " HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
                + json.getBytes(StandardCharsets.UTF_8).length + "\r\n", json);
    }

    public static JsonObject call(int port, String path, String json) throws IOException {
        return body(post(port, path, json));
    }

    public static int status(String response) {
        // The status line has the form HTTP/1.1 200 OK, so the second space-separated token gives
        // 200.
        return Integer.parseInt(response.split(" ")[1]);
    }

    public static String header(String response, String name) {
        for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n")) {
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
                // Matching ignores case, and name.length() + 1 skips the name and its colon before
                // trim drops the space.
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    public static String text(String response) {
        // The 4 skips the CRLF CRLF that separates the headers from the body.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    public static JsonObject body(String response) {
        return JsonParser.parseString(text(response)).getAsJsonObject();
    }
}
