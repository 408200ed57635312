/*
 * Holds one package-visible static int counter, starting at zero.
 */
package com.lannebex.tunnel.impl;

final class NtlmState {

    static int count;
}
