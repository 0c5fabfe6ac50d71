/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.ixderio.util;

class Random$1 {}
