/*
 * Declares an empty final class with no fields or methods.
 */
package com.talvalix.planarinfinity;

public final class RunEater$$ExternalSyntheticBackport0 {
}
