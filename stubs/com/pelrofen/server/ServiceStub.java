/*
 * STAND-IN for the SDK maker's online services (licence, SDK updates, precise recognition), which
 * can't be had here: one small HTTPS server on this machine, with the key pair in
 * stubs/localhost.p12, which the tests and the start's run also trust (javax.net.ssl.trustStore).
 * start() points the SDK at it through BaseApiClient.API_HOST_PROPERTY.
 * - /auth, the licence check: always refused (403).
 * - /query_updates2: to a client whose engine version (PV) is older than the one the server was
 *   started with, the library and template URLs in X-IS-LIB-UPDATE-URL and
 *   X-IS-SDK-TMPLT-UPDATE-URL; to any other, no header.
 * - /BCR_VCF3: reads the uploaded card image as the engine stand-in does and answers
 *   {"PELROFEN-VCF3-String": the card's vCard lines joined by "@@@@@@@@"}, or null when it holds
 *   no card.
 * Every request's path is kept in requests.
 */
package com.pelrofen.server;

import com.pelrofen.common.BaseApiClient;
import com.pelrofen.nativelib.BCREngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ServiceStub
{
  private static final char[] PASSWORD = "pelrofen-stub".toCharArray();

  public final List<String> requests = new CopyOnWriteArrayList<String>();
  private final String engineVersion;
  private final HttpsServer server;

  private ServiceStub(String engineVersion)
    throws Exception
  {
    this.engineVersion = engineVersion;
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/localhost.p12"))
    {
      keyStore.load(input, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    this.server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    this.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    this.server.createContext("/", this::handle);
  }

  /** Starts the services, the update service knowing engineVersion as the newest. */
  public static ServiceStub start(String engineVersion)
    throws Exception
  {
    ServiceStub stub = new ServiceStub(engineVersion);
    stub.server.start();
    System.setProperty(BaseApiClient.API_HOST_PROPERTY, stub.address());
    return stub;
  }

  public void stop()
  {
    System.clearProperty(BaseApiClient.API_HOST_PROPERTY);
    this.server.stop(0);
  }

  private String address()
  {
    return "https://localhost:" + this.server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange)
    throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    this.requests.add(path);
    int status = 200;
    String body = "";
    if (path.equals("/auth"))
    {
      status = 403;
    }
    else if (path.equals("/query_updates2"))
    {
      if (older(query(exchange, "PV"), this.engineVersion))
      {
        String updates = address() + "/updates/" + this.engineVersion;
        exchange.getResponseHeaders().add("X-IS-LIB-UPDATE-URL", updates + "/libBCREngine.so");
        exchange.getResponseHeaders().add("X-IS-SDK-TMPLT-UPDATE-URL", updates + "/IS_BCRAllTemplete.dat");
      }
    }
    else if (path.equals("/BCR_VCF3"))
    {
      byte[] image = exchange.getRequestBody().readAllBytes();
      String vcard = BCREngine.ReadCard(ImageIO.read(new ByteArrayInputStream(image))).getVCard();
      body = (vcard == null) ? "null" : "{\"PELROFEN-VCF3-String\": " + JSONObject.quote(String.join("@@@@@@@@", vcard.split("\r?\n"))) + "}";
    }
    else
    {
      status = 404;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      output.write(bytes);
    }
  }

  private static String query(HttpExchange exchange, String name)
  {
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : (query == null) ? new String[0] : query.split("&"))
    {
      if (pair.startsWith(name + "="))
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
    }
    return "";
  }

  /** Whether dotted version a is older than b, number by number. */
  private static boolean older(String a, String b)
  {
    String[] left = a.split("\\.");
    String[] right = b.split("\\.");
    for (int i = 0; i < Math.max(left.length, right.length); i++)
    {
      int difference = number(left, i) - number(right, i);
      if (difference != 0)
        return difference < 0;
    }
    return false;
  }

  private static int number(String[] parts, int index)
  {
    try
    {
      return (index < parts.length) ? Integer.parseInt(parts[index]) : 0;
    }
    catch (NumberFormatException numberFormatException)
    {
      return 0;
    }
  }
}
