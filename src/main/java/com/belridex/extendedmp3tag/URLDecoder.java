/*
 * Parses a query string such as "?a=1&b=2" into a key-value map and offers lookups on it;
 * hasError() is true when an "error" key is present. Values are kept exactly as written, with no
 * percent-decoding.
 */
package com.belridex.extendedmp3tag;

import java.util.HashMap;

public class URLDecoder
{
    public HashMap<String, String> map;

    URLDecoder(HashMap<String, String> map) {
        this.map = map;
    }

    public boolean hasError() {
        return map.get("error") != null;
    }
    public String getAttribute(String attribute) {
        return map.get(attribute);
    }

    public static URLDecoder decode(String query)
    {
        HashMap<String, String> decodedMap = new HashMap<>();
        query = query.startsWith("?") ? query.substring(1) : query;
        String[] args = query.split("&");
        for (String pair : args) {
            // Pairs without "=" are dropped; for "a=b=c" only "b" is kept, and a repeated key
            // keeps its last value.
            if(pair.contains("=")) {
                // keep empty values so "key=" does not lose its value slot
                String[] argString = pair.split("=", -1);
                decodedMap.put(argString[0], argString[1]);
            }
        }
        return new URLDecoder(decodedMap);
    }
}
