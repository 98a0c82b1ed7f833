/*
 * Serializable holder of a byte payload, a name and a label; the payload starts null and the label
 * empty, and the setters store the given array reference as is.
 */
package app.model;

import java.io.Serializable;

public class Credential2 implements Serializable {

    private byte[] payload = null;
    private String name;
    private String label = "";

    public byte[] getPayload() {
        return payload;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
