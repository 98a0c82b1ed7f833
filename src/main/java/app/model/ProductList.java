/*
 * An ArrayList of Product2 with no added members.
 */
package app.model;

import java.util.ArrayList;

public class ProductList extends ArrayList<Product2> {
}
