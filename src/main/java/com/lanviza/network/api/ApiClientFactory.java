package com.lanviza.network.api;

/**
 * Handed in by the host: makes the client for the events endpoint the recorder is started with.
 */
public interface ApiClientFactory {

    /**
     * Called with the recorder's events endpoint; returns the client that talks to it.
     */
    ApiClient create(String url);
}
