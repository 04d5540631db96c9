/*
 * Declares an empty class with no fields or methods.
 */
package com.brinedor.superflashlight.a;

public class MessageTag {
}
