/*
 * Implements HttpClient's NTLMEngine using the jcifs NTLMSSP message classes. generateType1Msg
 * builds the negotiate message from domain and workstation. generateType3Msg parses the server's
 * Base64 type 2 challenge and answers with a type 3 message built from the credentials. Both
 * return Base64 text. Each also reads and updates the static fields AbstractTunnelServer.toggle
 * and NtlmState.count, which all instances share.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class NtlmEngineImpl implements NTLMEngine {

	private static final String message = decode("");

    @Override
    public String generateType1Msg(final String domain,
            final String workstation) throws NTLMEngineException {
        // Uses the jcifs default flags and passes domain and workstation through as given.
        final Type1Message type1Message = new Type1Message(
                Type1Message.getDefaultFlags(), domain, workstation);
        String r = Base64.encode( type1Message.toByteArray() );
        // When toggle is set, every type 1 message increments the shared NtlmState.count.
        if (AbstractTunnelServer.toggle) {
            NtlmState.count++;
        }
        return r;
    }

    @Override
    public String generateType3Msg(final String username,
            final String password, final String domain,
            final String workstation, final String challenge)
            throws NTLMEngineException {
        Type2Message type2Message;
        try {
            // A challenge that jcifs cannot parse surfaces as NTLMEngineException with the
            // IOException as cause, so callers only see the engine's exception type.
            type2Message = new Type2Message(Base64.decode( challenge ));
        } catch (final IOException exception) {
            throw new NTLMEngineException( message, exception );
        }
        // jcifs takes password, domain, username and workstation in that order, which differs from
        // this method's parameter order.
        final Type3Message type3Message = new Type3Message(type2Message,
                password, domain, username, workstation);
        String r = Base64.encode( type3Message.toByteArray() );
        // Once any type 1 message has been counted, each type 3 message flips toggle, which then
        // decides whether later type 1 messages are counted.
        if (NtlmState.count != 0) {
            AbstractTunnelServer.toggle = !AbstractTunnelServer.toggle;
        }
        return r;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by index modulo 5, then the result
        // is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
