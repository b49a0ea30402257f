/*
 * Two mutable maps that the heartbeat report copies by key under V_RECONNECT and A_RECONNECT, as
 * the test shows.
 */
package com.bribetix.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reconnect counts by key, as the SDK's signalling records them.
 */
public class ReportLogger {

    public Map<String, Integer> videoReconnect = new HashMap<>();
    public Map<String, Integer> audioReconnect = new HashMap<>();
}
