/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

/** A service registration, ended with stop(). */
public interface DNSSDRegistration extends DNSSDService {
}
