/*
 * Builds the gateway's route query and fetches it as JSON over HttpURLConnection, which Gson reads
 * into a RouteInfoResponse. getRouteInfo only assembles the URL; the request runs when the
 * returned Observable is subscribed, on the io scheduler. get turns any status other than 200 into
 * an IOException, which reaches the subscriber as onError.
 */
package com.dordavel.channel.plugin.android.global;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import io.channel.plugin.android.model.response.RouteInfoResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The HTTP calls of the SDK; each answer is read with Gson, off the main thread.
 */
public class Api {

  private static final Api api = new Api();
  /**
   * Connect and each read both use this limit, so a stalled step fails after 10 s.
   */
  private static final int TIMEOUT_MS = 10_000;

  private final Gson gson = new Gson();

  public static Api getApi() {
    return api;
  }

  /** Asks the gateway at the endpoint where the service for the channel runs. */
  public Observable<RouteInfoResponse> getRouteInfo(
    @NonNull String endpoint,
    @Nullable String channelId,
    @NonNull String service,
    @NonNull String client
  ) {
    final Uri.Builder uri = Uri.parse(endpoint).buildUpon();
    // With no channel the query carries only service and client, for example ?service=S&client=C.
    if (channelId != null) {
      uri.appendQueryParameter("channelId", channelId);
    }
    uri.appendQueryParameter("service", service).appendQueryParameter("client", client);
    // fromCallable defers the blocking get until subscription, and an exception it throws becomes
    // the stream's error.
    return Observable.fromCallable(() -> get(uri.build().toString(), RouteInfoResponse.class))
      .subscribeOn(Schedulers.io());
  }

  private <T> T get(String url, Class<T> type) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("GET " + url + ": HTTP " + connection.getResponseCode());
      }
      try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        return gson.fromJson(reader, type);
      }
    } finally {
      // It runs on every path, including after the status check throws, so the connection is
      // always released.
      connection.disconnect();
    }
  }
}
