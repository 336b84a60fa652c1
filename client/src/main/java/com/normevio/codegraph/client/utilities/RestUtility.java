/*
 * Sends one JSON request per call over HttpURLConnection and returns the answer's body as a UTF-8
 * string. post and get both go through call, and they differ only in whether a body is written.
 * Transport failures and HTTP error statuses both come out as RestUtilityException, so callers
 * handle one exception type.
 */
package com.normevio.codegraph.client.utilities;

import com.normevio.codegraph.client.exceptions.RestUtilityException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON calls to the CodeGraph REST service.
 */
public final class RestUtility {

  private RestUtility() {
  }

  public static String post(URL url, String jsonBody) throws RestUtilityException {
    return call(url, "POST", jsonBody);
  }

  public static String get(URL url) throws RestUtilityException {
    return call(url, "GET", null);
  }

  /**
   * Sends the request and returns the answer's body; a failed call or an error status throws,
   * with the service's answer in the message.
   */
  private static String call(URL url, String method, String jsonBody)
      throws RestUtilityException {
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      if (jsonBody != null) {
        // Output must be enabled before getOutputStream is called, and opening that stream sends
        // the request line and headers.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // From status 400 on, getInputStream throws, so the error stream is read instead. That
      // stream can be null when the answer has no body, which gives an empty string.
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (status >= 400) {
        throw new RestUtilityException(
            method + " " + url.getPath() + " answered " + status + " " + body);
      }
      return body;
    } catch (IOException e) {
      throw new RestUtilityException(method + " " + url.getPath() + " failed: " + e.getMessage(), e);
    }
  }
}
