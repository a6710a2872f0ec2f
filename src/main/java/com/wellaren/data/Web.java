package com.wellaren.data;

/** A module's web content: type "Link" with a URL as its data, or else HTML. */
public class Web {

    private final String type;
    private final String data;

    public Web(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
