/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

/** Receives the host and port of a service that DNSSD.resolve looked up. */
public interface ResolveListener {
    void operationFailed(DNSSDService service, int errorCode);

    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord);
}
