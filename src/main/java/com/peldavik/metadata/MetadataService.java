/*
 * Entry point that starts the metadata service process. It names the thread, parses arguments,
 * loads configuration and sets up logging, then validates settings and builds the database
 * configuration. It configures the buffer pool before launching and starting MetadataService2 and
 * registering a shutdown hook. Buffer pools come from two parallel arrays of sizes and counts.
 * They use the RDMA allocator when RDMA is enabled and initialises, otherwise the default one. Any
 * Throwable during startup shuts down a partly built service and is passed to the fatal error
 * handler.
 */
package com.peldavik.metadata;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.heapdump.ServiceLauncher;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.rdma.RdmaBufferAllocator;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaSupport;

import java.util.Properties;

public class MetadataService {
    private final static String SERVICE_NAME = "METADATA";

    /**
     * Pool buffer sizes, ascending from 32 to 64*1024*1024; index i pairs with BUFFER_COUNTS[i],
     * so both arrays must keep the same length and order.
     */
    private static final int BUFFER_SIZES[] = {
        32,
        128,
        512,
        1*1024,
        4*1024,
        8*1024,
        64*1024,
        128*1024,
        512*1024,
        8192*1024,
        64*1024*1024
    };

    /**
     * Number of buffers for the size at the same index, e.g. 2700000 buffers of 32 and a single
     * buffer of 64*1024*1024.
     */
    private static final int BUFFER_COUNTS[] = {
        2700000,
        500000,
        500000,
        200000,
        100000,
        50000,
        200,
        100,
        20,
        200,
        1,
    };

    public static void main(String[] args) {
        Thread.currentThread().setName(SERVICE_NAME);
        CpuPinning.setNativeThreadName(SERVICE_NAME);
        MetadataService2 metadataService = null;
        try {
            CommandLineParser parser = new CommandLineParser();
            ConfigLoader configLoader = new ConfigLoader(SERVICE_NAME);
            parser.parse(args);
            ConfigSource src = configLoader.loadConfig();
            configLoader.setupLogging(src, SERVICE_NAME);
            ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE);
            MetadataConfig cfg = new MetadataConfig(src);
            if (!cfg.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, MetadataService.class, "Invalid or incomplete configuration");
                // Status 1 is requested before any buffer pool or service is set up.
                ProcessExit.exit(1);
            }
            Properties props = new Properties();
            // Every config property is copied into a Properties object because DatabaseConfig is
            // built from Properties.
            props.putAll(src.getProperties());
            DatabaseConfig dbConfig = new DatabaseConfig(props);

            GlobalConstants.getInstance().setOverrideValues(cfg.getConstantOverrides());
            boolean rdmaEnabled = false;
            // The bridge is initialised with the RDMA settings whether or not RDMA is enabled.
            BufferPool.initializeBridge(cfg.getRdmaConfig());
            if (cfg.getRdmaEnabled()) {
                rdmaEnabled = RdmaSupport.initialize();
                // Level 6 is used when RDMA reached the INITIALIZED state, otherwise 4.
                Logging.logMessage(RdmaSupport.getState() ==
                        RdmaState.INITIALIZED ? 6 : 4,
                        MetadataService.class, "%s", RdmaSupport.getStatusMessage());
                if (rdmaEnabled) {
                    BufferPool.configure(BUFFER_SIZES, BUFFER_COUNTS,
                            new RdmaBufferAllocator());
                }
            }
            // Also reached when RDMA was requested but initialize returned false, so the pool is
            // configured exactly once on either path.
            if (!rdmaEnabled) {
                BufferPool.configure(BUFFER_SIZES, BUFFER_COUNTS);
            }
            ServiceLauncher.launch(SERVICE_NAME);
            metadataService = new MetadataService2(cfg, dbConfig);
            metadataService.startServices();
            // The hook is registered only after startServices returns; failures before that are
            // cleaned up by the catch block instead.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(
                    metadataService));
        } catch (Throwable t) {
            // metadataService is still null if the failure came before construction, and then
            // neither the service nor the bridge is shut down here.
            if (metadataService != null) {
                try {
                    metadataService.shutdown();
                    BufferPool.shutdownBridge();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            FatalErrorHandler.handle(t);
        }
    }

}
