/*
 * Stand-in for the JSON object of an outside JSON library that ships under the obfuscated name
 * com.c.a.o and that no registry serves under that name. It holds only the members that
 * TTTReportLoggerBuilder calls and hands the work on to Gson's JsonObject.
 */
package com.c.a;

import com.google.gson.JsonObject;

public class o {

    final JsonObject json = new JsonObject();

    public void a(String key, String value) {
        json.addProperty(key, value);
    }

    public void a(String key, Number value) {
        json.addProperty(key, value);
    }

    /**
     * Holds the nested object itself, so what is added to it later shows in this one too.
     */
    public void a(String key, o value) {
        json.add(key, value.json);
    }

    public void a(String key, i value) {
        json.add(key, value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
