/*
 * A package-private class with no fields, methods or constructors of its own.
 */
package com.lannebex.tunnel.impl;

class EmptyHolder {
}
