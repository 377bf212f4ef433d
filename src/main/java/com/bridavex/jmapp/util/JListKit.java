/*
 * Creates empty array lists, either generic or typed for ProductItem, and tests whether a
 * collection holds elements, treating null as empty.
 */
package com.bridavex.jmapp.util;

import com.bridavex.jmapp.entity.ProductItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List helpers.
 */
public class JListKit {

    public static <T> ArrayList<T> arrayList() {
        return new ArrayList<T>();
    }

    public static List<ProductItem> productArrayList() {
        return new ArrayList<ProductItem>();
    }

    /** false for null or an empty collection */
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
