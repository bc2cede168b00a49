// Small replacement for Shazam's and NetEase's recognition servers, which can't be had. It answers
// Shazam's tag request (by the signature URI in the posted JSON) and NetEase's audio match request
// (by the rawdata fingerprint in the query) from the songs it holds, in each service's shape, and
// with no match otherwise. It listens on 127.0.0.1; the recognizers reach it through their
// origin settings.
package com.syvovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, JSONObject> shazamTracks = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> neteaseSongs = new ConcurrentHashMap<>();
  /** The last tag request Shazam's endpoint received, so a run can read what was sent. */
  public volatile JSONObject lastShazamRequest;

  public RecognitionServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/discovery/", this::tag);
    server.createContext("/api/music/audio/match", this::match);
    server.start();
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void addShazamTrack(String signatureUri, JSONObject track) {
    shazamTracks.put(signatureUri, track);
  }

  public void addNeteaseSong(String rawdata, JSONObject song) {
    neteaseSongs.put(rawdata, song);
  }

  private void tag(HttpExchange exchange) throws IOException {
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      lastShazamRequest = request;
      JSONObject track = shazamTracks.get(request.getJSONObject("signature").getString("uri"));
      JSONObject answer = new JSONObject().put("timestamp", request.optLong("timestamp"));
      if (track == null) {
        answer.put("matches", new JSONArray());
      } else {
        answer.put("matches", new JSONArray().put(new JSONObject().put("id", track.optString("key"))));
        answer.put("track", track);
      }
      reply(exchange, 200, answer);
    } catch (JSONException e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
    }
  }

  private void match(HttpExchange exchange) throws IOException {
    String rawdata = null;
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("rawdata=")) rawdata = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
    }
    JSONObject song = rawdata == null ? null : neteaseSongs.get(rawdata);
    JSONArray result = new JSONArray();
    try {
      if (song != null) result.put(new JSONObject().put("song", song).put("startTime", 0));
      reply(exchange, 200, new JSONObject().put("code", 200).put("data", new JSONObject().put("result", result)));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
