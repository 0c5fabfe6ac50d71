/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

class InterHelpJ2ee$1 {

}
