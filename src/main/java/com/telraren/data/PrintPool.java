/*
 * Declares an empty class with no fields or methods.
 */
package com.telraren.data;

public class PrintPool {
}
