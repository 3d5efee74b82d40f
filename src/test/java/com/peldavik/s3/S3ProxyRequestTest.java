/*
 * Starts the S3 servlet with its authenticator, dispatcher, bucket manager and uploader on a Jetty
 * server bound to a free loopback port. The client's volume root points at the temporary folder,
 * and the Registry channel answers the bucket and user RPCs. Each test drives the server with HTTP
 * requests signed by send, which builds a header-form SigV4 signature for the fixed access key.
 * The tests cover bucket and object round trips, multipart upload and copy, chunked signed upload,
 * listings of objects that also have children, a wrong signature, and anonymous access. stop stops
 * the server first and clears the override values last.
 */
package com.peldavik.s3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Message;
import com.peldavik.client.ClientContext;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.common.authorization.RegistryAuthenticator;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.s3.auth.DelegatingAuthenticator;
import com.peldavik.s3.auth.RegistryUserDatabase;
import com.peldavik.s3.handler.RequestDispatcher;
import com.peldavik.s3.multipart.DigestFactory;
import com.peldavik.s3.multipart.ObjectUploader;
import com.peldavik.s3.multipart.StateFactory;
import com.peldavik.s3.request.ChunkPrefixHolder;
import com.peldavik.s3.request.RequestLog;
import com.peldavik.s3.request.S3Servlet;
import com.peldavik.s3.request.WildcardDomains;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 proxy's request path as S3ProxyService joins it (servlet, authenticator, dispatcher,
 * bucket manager, uploader, client), over Jetty on a loopback port; the buckets and access keys the
 * registry would hold are answered by a channel standing in for the registry's RPC services.
 */
class S3ProxyRequestTest {

  /**
   * The access key that Registry returns for user alice and that every signed request names in its
   * credential.
   */
  private static final String ACCESS_KEY = "AKIDTEST";
  private static final String SECRET = "test-secret-access-key-of-forty-bytes-00"; // secrets are 40 bytes
  /**
   * Registry places every bucket it creates on this one volume uuid.
   */
  private static final String VOLUME = "4d9f7c3e-51b2-4d8a-9c21-0a1b2c3d4e5f";

  @TempDir
  Path root;

  private JniClientAdapter adapter;
  private ScheduledExecutorService scheduler;
  private ExecutorService workers;
  private Server server;
  private String host;

  @BeforeEach
  void start() throws Exception {
    // Points the client's volume root at the temporary folder. stop resets the overrides to an
    // empty map afterwards.
    GlobalConstants.getInstance().setOverrideValues(
        Collections.singletonMap("client.volumeRoot", root.toString()));
    // With RetryBehavior.NEVER, a failing call from the adapter is not retried.
    adapter = new JniClientAdapter(new String[] {"registry:127.0.0.1"}, null,
        RetryOptions.RetryBehavior.NEVER, false, false);
    // One Registry instance backs all three service clients, so they share its single bucket map.
    Registry registry = new Registry();
    S3BucketManager bucketManager = new S3BucketManager(new ClientContext(adapter),
        new TENANTServiceClient(registry), new DIRBUCKETSServiceClient(registry), null, false);
    scheduler = Executors.newSingleThreadScheduledExecutor();
    // keys reads its users through the USERMGMT client. Registry answers that call (procedure 5)
    // with alice and her access key.
    RegistryAuthenticator keys = new RegistryAuthenticator("s3-test", scheduler,
        new USERMGMTServiceClient(registry));
    keys.start();
    // awaitReady is called before the server starts, so no request arrives before it returns.
    keys.awaitReady();
    workers = Executors.newFixedThreadPool(4);
    // Upload state and digests share the same four worker threads.
    ObjectUploader uploader = new ObjectUploader(new StateFactory(workers),
        new DigestFactory(workers));
    S3Servlet servlet = new S3Servlet(new DelegatingAuthenticator(new RegistryUserDatabase(keys)),
        new RequestDispatcher(bucketManager, uploader), new WildcardDomains("127.0.0.1"),
        new ChunkPrefixHolder(scheduler), null, new RequestLog());

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system choose a free port, and host is read back from getLocalPort once the
    // server has started.
    connector.setPort(0);
    server.addConnector(connector);
    SessionHandler session = new SessionHandler();
    ServletHandler servletHandler = new ServletHandler();
    // The servlet handler sits inside the session handler, which becomes the server's handler.
    session.insertHandler(servletHandler);
    server.insertHandler(session);
    ServletHolder holder = new ServletHolder(servlet);
    holder.setAsyncSupported(true);
    servletHandler.addServletWithMapping(holder, "/");
    server.start();
    // host includes the port because it goes both into request URIs and into the signed host
    // header.
    host = "127.0.0.1:" + connector.getLocalPort();
  }

  @AfterEach
  void stop() throws Exception {
    // The server stops first, so no request is still using the executors or the adapter when they
    // are shut down.
    server.stop();
    workers.shutdownNow();
    scheduler.shutdownNow();
    adapter.release();
    GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
  }

  @Test
  void bucketAndObjectsRoundTrip() throws Exception {
    byte[] first = "first object".getBytes(UTF_8);
    // 100,000 random bytes from the fixed seed 7 make any mismatch repeatable.
    byte[] second = new byte[100_000];
    new java.util.Random(7).nextBytes(second);

    // A PUT on a bare path creates the bucket, which reaches Registry's procedure 1.
    assertEquals(200, send("PUT", "/photos", "", new byte[0], SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/a.txt", "", first, SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/dir/b.bin", "", second, SECRET).statusCode());

    // GET on the root lists buckets, filled from Registry's procedure 4.
    String buckets = new String(send("GET", "/", "", new byte[0], SECRET).body(), UTF_8);
    assertTrue(buckets.contains("<Name>photos</Name>"), buckets);
    HttpResponse<byte[]> listing = send("GET", "/photos", "list-type=2", new byte[0], SECRET);
    String keys = new String(listing.body(), UTF_8);
    assertEquals(200, listing.statusCode(), keys);
    // a.txt must come before dir/b.bin. The index of a.txt must also be greater than 0, so it
    // cannot start the body.
    assertTrue(keys.indexOf("<Key>a.txt</Key>") > 0
        && keys.indexOf("<Key>dir/b.bin</Key>") > keys.indexOf("<Key>a.txt</Key>"), keys);

    assertArrayEquals(first, send("GET", "/photos/a.txt", "", new byte[0], SECRET).body());
    assertArrayEquals(second, send("GET", "/photos/dir/b.bin", "", new byte[0], SECRET).body());
    // "first object" is 12 bytes, so a range starting at byte 2000 lies past the end and the
    // answer is 416. The range header is signed like any extra header.
    assertEquals(416, send("HEAD", "/photos/a.txt", "", new byte[0], SECRET, "range", "bytes=2000-")
        .statusCode());
  }


  @Test
  void multipartUploadCopyAndBucketRemoval() throws Exception {
    assertEquals(200, send("PUT", "/parts", "", new byte[0], SECRET).statusCode());
    // "uploads=" carries the explicit empty value because send signs the query exactly as given,
    // and the canonical form needs the "=".
    String initiated = new String(send("POST", "/parts/big", "uploads=", new byte[0], SECRET)
        .body(), UTF_8);
    // Adding 10 skips the ten characters of "<UploadId>".
    String uploadId = initiated.substring(initiated.indexOf("<UploadId>") + 10,
        initiated.indexOf("</UploadId>"));
    String uploads = new String(send("GET", "/parts", "uploads=", new byte[0], SECRET).body(),
        UTF_8);
    // The Initiated timestamp must begin with the current UTC year followed by a dash.
    assertTrue(uploads.contains("<Initiated>" + java.time.Year.now(ZoneOffset.UTC) + "-"), uploads);
    // The first part is 5 MiB (5,242,880 bytes), the minimum S3 sets for every part but the last.
    // The last part is the 4 bytes of "tail".
    byte[] part1 = new byte[5 * 1024 * 1024];
    java.util.Arrays.fill(part1, (byte) 'a');
    byte[] part2 = "tail".getBytes(UTF_8);
    // Each part's ETag header goes unchanged into the completion body below.
    String etag1 = send("PUT", "/parts/big", "partNumber=1&uploadId=" + uploadId, part1, SECRET)
        .headers().firstValue("ETag").orElseThrow();
    String etag2 = send("PUT", "/parts/big", "partNumber=2&uploadId=" + uploadId, part2, SECRET)
        .headers().firstValue("ETag").orElseThrow();
    String complete = "<CompleteMultipartUpload><Part><PartNumber>1</PartNumber><ETag>" + etag1
        + "</ETag></Part><Part><PartNumber>2</PartNumber><ETag>" + etag2
        + "</ETag></Part></CompleteMultipartUpload>";
    assertEquals(200, send("POST", "/parts/big", "uploadId=" + uploadId,
        complete.getBytes(UTF_8), SECRET).statusCode());
    // The copy-source header is passed as an extra, so send adds it to the signed headers too.
    assertEquals(200, send("PUT", "/parts/copy", "", new byte[0], SECRET,
        "x-amz-copy-source", "/parts/big").statusCode());

    byte[] whole = send("GET", "/parts/copy", "", new byte[0], SECRET).body();
    // The copy must be 5,242,880 + 4 = 5,242,884 bytes long, ending with "tail".
    assertEquals(part1.length + part2.length, whole.length);
    assertArrayEquals(part2, java.util.Arrays.copyOfRange(whole, part1.length, whole.length));

    // removing the emptied bucket removes its multipart staging tree with it
    assertEquals(409, send("DELETE", "/parts", "", new byte[0], SECRET).statusCode());
    // The bucket delete above fails with 409 while big and copy are still in it. These two deletes
    // empty the bucket so the next bucket delete succeeds.
    assertEquals(204, send("DELETE", "/parts/big", "", new byte[0], SECRET).statusCode());
    assertEquals(204, send("DELETE", "/parts/copy", "", new byte[0], SECRET).statusCode());
    assertEquals(204, send("DELETE", "/parts", "", new byte[0], SECRET).statusCode());
    // Registry's resolve no longer finds the removed bucket, and the GET answers 404.
    assertEquals(404, send("GET", "/parts/copy", "", new byte[0], SECRET).statusCode());
  }

  @Test
  void signedChunkedUploadIsStored() throws Exception {
    assertEquals(200, send("PUT", "/photos", "", new byte[0], SECRET).statusCode());
    // 70,000 bytes are sent as one 65,536-byte chunk, one 4,464-byte chunk, and the final empty
    // chunk.
    byte[] data = new byte[70_000];
    new java.util.Random(3).nextBytes(data);
    // This marker replaces the payload hash both in the header and at the end of the canonical
    // request, so the chunks are signed one by one.
    String streaming = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
    String amzDate = ZonedDateTime.now(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
    String scope = amzDate.substring(0, 8) + "/us-east-1/s3/aws4_request";
    String signedHeaders = "host;x-amz-content-sha256;x-amz-date;x-amz-decoded-content-length";
    // The query line is empty, and the four signed headers appear in sorted order, the same order
    // as in signedHeaders.
    String canonicalRequest = "PUT\n/photos/chunked\n\nhost:" + host + "\nx-amz-content-sha256:"
        + streaming + "\nx-amz-date:" + amzDate + "\nx-amz-decoded-content-length:" + data.length
        + "\n\n" + signedHeaders + "\n" + streaming;
    // The signing key starts as "AWS4" plus the secret and is HMACed in turn with each scope part:
    // date, region, "s3" and "aws4_request".
    byte[] key = ("AWS4" + SECRET).getBytes(UTF_8);
    for (String part : scope.split("/")) {
      key = hmac(key, part);
    }
    // This seed signature covers the headers and is the first "previous signature" in the chunk
    // chain.
    String signature = hex(hmac(key, "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
        + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF_8)))));
    String authorization = "AWS4-HMAC-SHA256 Credential=" + ACCESS_KEY + "/" + scope
        + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
    // chunks of 64 KiB, then the final empty chunk, each signed over the previous signature
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    byte[] chunk;
    int offset = 0;
    // The do-while emits chunks at offsets 0 and 65,536. It then takes an empty slice at 70,000,
    // writes it as the final chunk, and stops.
    do {
      chunk = java.util.Arrays.copyOfRange(data, offset, Math.min(offset + 65536, data.length));
      offset += chunk.length;
      // Each chunk's string to sign holds the previous signature, the SHA-256 of zero bytes, and
      // the chunk's own SHA-256, so every chunk depends on all those before it.
      signature = hex(hmac(key, "AWS4-HMAC-SHA256-PAYLOAD\n" + amzDate + "\n" + scope + "\n"
          + signature + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(new byte[0])) + "\n"
          + hex(MessageDigest.getInstance("SHA-256").digest(chunk))));
      // The chunk size is written in hex: 65,536 is "10000", 4,464 is "1170" and the final chunk
      // is "0".
      body.write((Integer.toHexString(chunk.length) + ";chunk-signature=" + signature + "\r\n")
          .getBytes(UTF_8));
      body.write(chunk);
      body.write("\r\n".getBytes(UTF_8));
    } while (chunk.length > 0);
    // The request is built here rather than through send because its body carries the chunk
    // framing and its content hash header carries the streaming marker.
    HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://" + host + "/photos/chunked"))
        .version(HttpClient.Version.HTTP_1_1).header("x-amz-date", amzDate)
        .header("x-amz-content-sha256", streaming).header("content-encoding", "aws-chunked")
        .header("x-amz-decoded-content-length", String.valueOf(data.length))
        .header("Authorization", authorization)
        .PUT(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
        HttpResponse.BodyHandlers.ofString());

    assertEquals(200, put.statusCode(), put.body());
    assertArrayEquals(data, send("GET", "/photos/chunked", "", new byte[0], SECRET).body());
  }

  @Test
  void versionListingKeepsTheCommonPrefixOfAnObjectWithChildren() throws Exception {
    assertEquals(200, send("PUT", "/photos", "", new byte[0], SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/a", "", "a".getBytes(UTF_8), SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/a/c", "", "c".getBytes(UTF_8), SECRET).statusCode());

    // The query is already sorted, with the slash encoded as %2F, because send signs the query
    // string exactly as given.
    String versions = new String(send("GET", "/photos", "delimiter=%2F&versions=", new byte[0],
        SECRET).body(), UTF_8);
    // Object a also has the child a/c, so the listing must show both the key a and the common
    // prefix a/.
    assertTrue(versions.contains("<Key>a</Key>") && versions.contains("<Prefix>a/</Prefix>"),
        versions);
  }

  @Test
  void objectListingKeepsAnObjectThatHasChildren() throws Exception {
    assertEquals(200, send("PUT", "/photos", "", new byte[0], SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/a", "", "a".getBytes(UTF_8), SECRET).statusCode());
    assertEquals(200, send("PUT", "/photos/a/c", "", "c".getBytes(UTF_8), SECRET).statusCode());

    String keys = new String(send("GET", "/photos", "delimiter=%2F&list-type=2", new byte[0],
        SECRET).body(), UTF_8);
    assertTrue(keys.contains("<Key>a</Key>") && keys.contains("<Prefix>a/</Prefix>"), keys);
  }

  @Test
  void wrongSignatureIsForbidden() throws Exception {
    // A signature made with a different secret cannot match alice's key, so the server answers
    // 403.
    assertEquals(403, send("GET", "/", "", new byte[0], "not-the-secret").statusCode());
  }

  @Test
  void anonymousMayNotReadBucketAclOrCors() throws Exception {
    assertEquals(200, send("PUT", "/photos", "", new byte[0], SECRET).statusCode());
    // The signed owner request for the ACL succeeds, which sets the baseline for the anonymous
    // checks below.
    assertEquals(200, send("GET", "/photos", "acl=", new byte[0], SECRET).statusCode());

    for (String query : new String[] {"acl", "cors"}) {
      // The request carries no Authorization header. Both the acl and the cors query must be
      // refused with 403.
      HttpResponse<String> anonymous = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://" + host + "/photos?" + query)).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(403, anonymous.statusCode(), query + ": " + anonymous.body());
    }
  }

  /** Sends a request signed with SigV4 (header form) by the given secret. */
  /**
   * Sends a request signed with SigV4 (header form) by the given secret, with the extra header
   * (name, value) given, if any.
   */
  private HttpResponse<byte[]> send(String method, String path, String query, byte[] body,
      String secret, String... extra) throws Exception {
    // The timestamp is taken once and reused in the header, the scope and the string to sign, so
    // all three agree.
    String amzDate = ZonedDateTime.now(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
    String scope = amzDate.substring(0, 8) + "/us-east-1/s3/aws4_request";
    // The payload hash covers the whole body. For the many empty-body calls, it is the SHA-256 of
    // zero bytes.
    String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(body));
    // An extra header name is appended to SignedHeaders, and its "name:value" line goes right
    // after x-amz-date in the canonical headers, keeping the two lists in the same order.
    String signedHeaders = "host;x-amz-content-sha256;x-amz-date"
        + (extra.length == 0 ? "" : ";" + extra[0]);
    // The query goes into the canonical request unchanged, so callers must pass it already in
    // canonical form.
    String canonicalRequest = method + "\n" + path + "\n" + query + "\nhost:" + host
        + "\nx-amz-content-sha256:" + payloadHash + "\nx-amz-date:" + amzDate + "\n"
        + (extra.length == 0 ? "" : extra[0] + ":" + extra[1] + "\n") + "\n"
        + signedHeaders + "\n" + payloadHash;
    String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
        + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF_8)));
    // The key is derived the same way as in the chunked test, from "AWS4" plus the secret and the
    // four scope parts.
    byte[] key = ("AWS4" + secret).getBytes(UTF_8);
    for (String part : scope.split("/")) {
      key = hmac(key, part);
    }
    String authorization = "AWS4-HMAC-SHA256 Credential=" + ACCESS_KEY + "/" + scope
        + ", SignedHeaders=" + signedHeaders + ", Signature=" + hex(hmac(key, stringToSign));
    // "?" and the query are appended only when the query is non-empty. The same text was signed
    // above.
    HttpRequest.Builder request = HttpRequest.newBuilder(
            URI.create("http://" + host + path + (query.isEmpty() ? "" : "?" + query)))
        .version(HttpClient.Version.HTTP_1_1)
        .header("x-amz-date", amzDate)
        .header("x-amz-content-sha256", payloadHash)
        .header("Authorization", authorization)
        .method(method, HttpRequest.BodyPublishers.ofByteArray(body));
    // The extra header is sent with the same name and value that the signature covered.
    if (extra.length > 0) {
      request.header(extra[0], extra[1]);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static byte[] hmac(byte[] key, String data) throws Exception {
    // Returns the HMAC-SHA256 of the UTF-8 bytes of data under the given key.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      // "%02x" on a Byte prints it unsigned, with two digits, so -1 becomes "ff" and 10 becomes
      // "0a".
      text.append(String.format("%02x", b));
    }
    return text.toString();
  }

  /**
   * Answers, in the registry's place, the calls the request path makes at it: the buckets
   * (DIRBUCKETS: every bucket on one volume) and the users with their access keys (USERMGMT).
   */
  private static final class Registry implements RpcChannel {
    /**
     * A TreeMap keeps the buckets sorted by name, so procedure 4 lists them in name order.
     */
    private final Map<String, DIRBUCKETS.Bucket> buckets = new TreeMap<>();

    /**
     * synchronized makes each call see and change the bucket map as a whole.
     */
    @Override
    public synchronized void send(int interfaceId, int procId, Message request, List data,
        RpcControl control, Long shardId, int estimatedResponseSize) {
      Message response = null;
      RPC.ErrorType error = null;
      // Each branch matches an interface id and a procedure number. Any other call falls through
      // to INVALID_ARGUMENTS.
      if (interfaceId == USERMGMTServiceClient.INTERFACE_ID && procId == 5) {
        response = USERMGMT.GetUsersResponse.newBuilder().addUserConfiguration(
            USERDATAMODEL.UserConfiguration.newBuilder().setId("alice").setPrimaryGroup("staff")
                .addMemberOfTenantId("tenant1")
                .addAccessKeyCredentials(USERDATAMODEL.AccessKeyCredentials.newBuilder()
                    .setAccessKeyId(ACCESS_KEY).setSecretAccessKey(SECRET)
                    .setTenantId("tenant1")
                    .setType(USERDATAMODEL.AccessKeyType.DATA_ACCESS_KEY)))
            .build();
      } else if (interfaceId == DIRBUCKETSServiceClient.INTERFACE_ID && procId == 1) {
        String name = ((DIRBUCKETS.CreateBucketRequest) request).getBucketName();
        // Creating a name that already exists answers ENTITY_EXISTS_ALREADY and leaves the map
        // unchanged.
        if (buckets.containsKey(name)) {
          error = RPC.ErrorType.ENTITY_EXISTS_ALREADY;
        } else {
          buckets.put(name, DIRBUCKETS.Bucket.newBuilder().setBucketName(name)
              .setVolumeUuid(VOLUME).build());
          response = DIRBUCKETS.CreateBucketResponse.newBuilder().setVolumeUuid(VOLUME).build();
        }
      } else if (interfaceId == DIRBUCKETSServiceClient.INTERFACE_ID && procId == 3) {
        // A missing bucket yields ENTITY_NOT_FOUND. The response is still set, but only the error
        // header is sent when error is non-null.
        error = buckets.remove(((DIRBUCKETS.DeleteBucketRequest) request).getBucketName()) == null
            ? RPC.ErrorType.ENTITY_NOT_FOUND : null;
        response = DIRBUCKETS.DeleteBucketResponse.getDefaultInstance();
      } else if (interfaceId == DIRBUCKETSServiceClient.INTERFACE_ID && procId == 4) {
        response = DIRBUCKETS.ListBucketResponse.newBuilder().addAllBuckets(buckets.values())
            .build();
      } else if (interfaceId == DIRBUCKETSServiceClient.INTERFACE_ID && procId == 8) {
        DIRBUCKETS.Bucket bucket =
            buckets.get(((DIRBUCKETS.ResolveBucketRequest) request).getBucketName());
        // An unknown bucket name yields ENTITY_NOT_FOUND. A known one yields its volume uuid,
        // which is always VOLUME here.
        if (bucket == null) {
          error = RPC.ErrorType.ENTITY_NOT_FOUND;
        } else {
          response = DIRBUCKETS.ResolveBucketResponse.newBuilder()
              .setVolumeUuid(bucket.getVolumeUuid()).build();
        }
      } else {
        error = RPC.ErrorType.INVALID_ARGUMENTS;
      }
      RPC.RPCHeader.Builder header = RPC.RPCHeader.newBuilder();
      // A success header carries the response. An error header carries the error type and
      // "interfaceId/procId" as its message, so an unmatched call shows which procedure was asked
      // for.
      if (error == null) {
        control.handleMessageResponse(header
            .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS).build(), response, null);
      } else {
        control.handleMessageResponse(header.setMessageType(RPC.MessageType.RPC_RESPONSE_ERROR)
            .setErrorResponse(RPC.RPCHeader.ErrorResponse.newBuilder().setErrorType(error)
                .setErrorMessage(interfaceId + "/" + procId)).build(), null, null);
      }
    }
  }
}
