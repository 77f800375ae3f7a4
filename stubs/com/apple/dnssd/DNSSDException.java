/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

/** Thrown when a DNS-SD operation cannot be started. */
public class DNSSDException extends Exception {
    public DNSSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
