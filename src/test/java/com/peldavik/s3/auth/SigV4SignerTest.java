/*
 * Checks which region the SigV4 signer writes into the credential scope when the host is plain
 * localhost.
 */
package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.junit.jupiter.api.Test;

class SigV4SignerTest {

  @Test
  void signTakesTheRegionFromTheHostNotThePath() {
    Request request = new HttpClient().newRequest("http://localhost:9000/bucket/report.s3.json");

    SigV4Signer.sign(request, "AK", "secret");

    String authorization = request.getHeaders().get("Authorization");
    // The empty segment before s3 means no region was used, even though the path contains
    // report.s3.json.
    assertTrue(authorization.contains("//s3/aws4_request,"), authorization);
  }
}
