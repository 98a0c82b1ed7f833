package app.model;

import java.io.Serializable;

/**
 * A product of the shop or a bought ticket.
 */
public interface Product extends Serializable {
}
