/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

/** Receives the outcome of DNSSD.register. */
public interface RegisterListener {
    void operationFailed(DNSSDService service, int errorCode);

    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
