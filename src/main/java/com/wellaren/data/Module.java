/*
 * Immutable holder of one module's guid string.
 */
package com.wellaren.data;

public class Module {

    private final String guid;

    public Module(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}
