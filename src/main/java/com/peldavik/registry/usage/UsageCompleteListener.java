/*
 * Jetty completion callback for a usage report: prints every result to standard output and, on
 * failure, also to standard error, and increments the reporter's failure count.
 */
package com.peldavik.registry.usage;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;

class UsageCompleteListener implements Response.CompleteListener {
    final UsageReporter reporter;

    UsageCompleteListener(UsageReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onComplete(Result result) {
        System.out.println(result);
        if (result.isFailed()) {
            System.err.println(result);
            reporter.failures += 1;
        }
    }
}
