/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.ixvorix;

public final class BaseGameActivity$3$$ExternalSyntheticApiModelOutline0 {
}
