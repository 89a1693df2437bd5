/*
 * A parameter whose current id is a Long and notifies listeners.
 */
package com.fentavik.lib.properties;

public class LongParam extends ParamOf<Long> {
}
