/*
 * An observable property holding a Long value, with optional change callbacks.
 */
package com.fentavik.lib.properties;

public class LongProperty extends Property<Long> {

}
