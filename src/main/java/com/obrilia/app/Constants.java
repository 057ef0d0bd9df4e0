package com.obrilia.app;

public class Constants {
    /**
     * Base address for the API; plain HTTP with an explicit port.
     */
    public static final String HOST = "http://203.0.113.10:7070";
}
