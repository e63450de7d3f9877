package com.draterio.service;

/**
 * Fixed values the service and its helpers share.
 */
public class BaseServiceData {
    /**
     * Every board's answer to the UDP probe "HLK" starts with this name.
     */
    public static final String DEVICE_UDP_TYPE_NAME = "HLK-SW16";

    /**
     * The cloud server's address. The system property server.ip points it at another machine;
     * runs and tests set it to 127.0.0.1.
     */
    public static final String SERVER_IP = System.getProperty("server.ip", "203.0.113.10");

    /**
     * Port of the cloud server's HTTP interface (the TCP channel is on 9999).
     */
    public static final int SERVER_HTTP_PORT = 8090;
}
