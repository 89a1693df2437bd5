/*
 * A parameter whose current id is a String and notifies listeners.
 */
package com.fentavik.lib.properties;

public class StringParam extends ParamOf<String>  {
}
