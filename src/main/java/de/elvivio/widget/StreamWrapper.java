/*
 * Pairs raw image bytes with the id used as their cache key.
 */
package de.elvivio.widget;

public class StreamWrapper {

    public byte[] data;

    public String id;

    public StreamWrapper(byte[] data, String id) {
        this.data = data;
        this.id = id;
    }
}
