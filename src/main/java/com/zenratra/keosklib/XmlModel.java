package com.zenratra.keosklib;

/**
 * Marks a class that is read from the server's XML.
 */
public interface XmlModel {
}
