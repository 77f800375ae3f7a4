/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

/** A running DNS-SD operation (browse, resolve or registration). */
public interface DNSSDService {
    /** Ends the operation; its listener gets no further callbacks. */
    void stop();
}
