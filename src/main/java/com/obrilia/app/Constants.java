package com.obrilia.app;

public class Constants {
    /**
     * Base address for the API; plain HTTP with an explicit port. The system property
     * "artisans.host" points it at another server (runs and tests use the one in stubs/).
     */
    public static final String HOST = System.getProperty("artisans.host", "http://203.0.113.10:7070");
}
