/*
 * Declares an empty package-private class with no members.
 */
package com.ixderio.lg.interceptor.sdk;

class ClientInteraction$1
{
}
