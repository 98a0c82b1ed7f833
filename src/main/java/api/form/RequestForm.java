package api.form;

import java.util.Collection;

/**
 * Builds the body of one request: reset, put the fields, then setHash signs what was put.
 */
public interface RequestForm {
    void reset();

    void setHash(String hashKey);

    void put(String name, Object value);

    Object toArray(Collection<Object> arr);

    Object getEntity();
}
