/*
 * Declares a public class with no fields or methods.
 */
package renviza.watson.wea.arabic;

public class MonoligualDataPreparsion {
}
