/*
 * Stand-in for the JSON array of an outside JSON library that ships under the obfuscated name
 * com.c.a.i and that no registry serves under that name. It holds only the members that
 * TTTReportLoggerBuilder calls and hands the work on to Gson's JsonArray.
 */
package com.c.a;

import com.google.gson.JsonArray;

public class i {

    final JsonArray json = new JsonArray();

    /**
     * Holds the object itself, so what is added to it later shows in this array too.
     */
    public void a(o value) {
        json.add(value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
