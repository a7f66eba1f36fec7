/*
 * Every state GET and every heartbeat POST is counted. A heartbeat is counted before it waits on
 * the gate and before any error or 404 reply, so heartbeats() also counts held, failed and
 * unknown-worker calls. The volatile gate is awaited outside the lock, so a held heartbeat does
 * not block state reads or the setters.
 */
package com.brimenia.worker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the team's state API server, which can't be had here. It listens on 127.0.0.1 on a
 * free port and holds the team state its caller gives it:
 * {"workers":[{"id":..,"status":..,"inbox":[{"id":..,"type":..,"message":..,"urgent":..}]}]}.
 * GET /api/state answers that state; POST /api/workers/{id}/heartbeat applies the body's battery
 * and status to that worker, or answers 404 for a worker it doesn't hold. A caller can make heartbeats
 * wait for a latch, as a slow server does, or fail with an error status, as a failing one does.
 */
public class StateApiStub implements AutoCloseable {
    private final HttpServer server;

    private JSONObject state;

    private int stateReads;

    private int heartbeats;

    private volatile CountDownLatch heartbeatGate = new CountDownLatch(0);

    private int heartbeatError;

    public StateApiStub(JSONObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized JSONObject state() {
        return state;
    }

    public synchronized void setState(JSONObject state) {
        this.state = state;
    }

    public synchronized int stateReads() {
        return stateReads;
    }

    public synchronized int heartbeats() {
        return heartbeats;
    }

    public void holdHeartbeats(CountDownLatch gate) {
        heartbeatGate = gate;
    }

    public synchronized void failHeartbeats(int status) {
        heartbeatError = status;
    }

    private synchronized JSONObject worker(String id) {
        JSONArray workers = state.optJSONArray("workers");
        for (int index = 0; workers != null && index < workers.length(); index++) {
            JSONObject worker = workers.optJSONObject(index);
            if (worker != null && id.equals(worker.optString("id"))) { return worker; }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (method.equals("GET") && path.length == 3 && path[2].equals("state")) {
            synchronized (this) {
                stateReads++;
                reply(exchange, 200, state.toString());
            }
        } else if (method.equals("POST") && path.length == 5 && path[2].equals("workers") && path[4].equals("heartbeat")) {
            synchronized (this) {
                heartbeats++;
            }
            try {
                heartbeatGate.await();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                if (heartbeatError != 0) {
                    reply(exchange, heartbeatError, "{\"error\":\"unavailable\"}");
                    return;
                }
                JSONObject worker = worker(path[3]);
                if (worker == null) {
                    reply(exchange, 404, "{\"error\":\"unknown worker\"}");
                    return;
                }
                try {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (body.has("battery")) { worker.put("battery", body.getInt("battery")); }
                    if (body.has("status")) { worker.put("status", body.getString("status")); }
                } catch (JSONException error) {
                    reply(exchange, 400, JSONObject.quote(error.getMessage()));
                    return;
                }
                reply(exchange, 200, worker.toString());
            }
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
