package com.fenvorio.driver2v;

/**
 * Marks the app's own screens (MainActivity implements it); it declares nothing.
 */
public interface Constant {
}
