/*
 * Declares an empty final class with no members or callers here.
 */
package com.quavora.app;

public final class MigLinks$$ExternalSyntheticBackport0 {}
