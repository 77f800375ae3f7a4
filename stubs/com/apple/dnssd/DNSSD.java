/*
 * Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no package registry serves.
 * Only the members that OSCseq calls are here; the work is handed to JmDNS (org.jmdns).
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.ServiceInfoImpl;

/**
 * Entry point of the DNS-SD operations. One JmDNS responder serves them all; it binds to the
 * address named by the system property "dnssd.address", or to this host's address. As with Bonjour,
 * the listeners are called one at a time on one thread, and the registrations end with the process.
 */
public abstract class DNSSD {
    private static final String DOMAIN = "local.";
    private static JmDNS jmdns;
    /** When a registration was last stopped (System.currentTimeMillis). */
    private static volatile long lastStop;
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DNSSD callbacks");
        t.setDaemon(true);
        return t;
    });

    private static synchronized JmDNS responder() throws DNSSDException {
        if (jmdns == null) {
            try {
                String address = System.getProperty("dnssd.address");
                jmdns = JmDNS.create(address != null ? InetAddress.getByName(address) : InetAddress.getLocalHost());
                JmDNS dns = jmdns;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> dns.unregisterAllServices(), "DNSSD shutdown"));
            } catch (IOException e) {
                throw new DNSSDException("cannot start mDNS", e);
            }
        }
        return jmdns;
    }

    private static String withDot(String s) {
        return s.endsWith(".") ? s : s + ".";
    }

    private static String fullType(String regType, String domain) {
        return withDot(regType) + withDot(domain == null || domain.isEmpty() ? DOMAIN : domain);
    }

    public static DNSSDRegistration register(String serviceName, String regType, int port, RegisterListener listener) throws DNSSDException {
        return register(0, 0, serviceName, regType, null, null, port, null, listener);
    }

    /** Registers the service in a background thread and reports the name it got (once announced) to the listener. */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType, String domain, String host, int port, TXTRecord txtRecord, RegisterListener listener) throws DNSSDException {
        JmDNS dns = responder();
        ServiceInfo info = ServiceInfo.create(fullType(regType, domain), serviceName, port, "");
        DNSSDRegistration registration = () -> {
            dns.unregisterService(info);
            lastStop = System.currentTimeMillis();
        };
        Thread t = new Thread(() -> {
            try {
                // JmDNS keeps a stopped service a second after its goodbye, and its browsers report
                // it lost only when their cache reaper (every 10 s) drops it. A service of the same
                // name registered before that would be renamed, or taken for the old one (no lost,
                // no found, the old port), where Bonjour reports it lost and found again.
                long wait = lastStop + 11500 - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                dns.registerService(info);
                // JmDNS returns at once and may still rename the service while probing.
                ((ServiceInfoImpl) info).waitForAnnounced(10000);
                callbacks.execute(() -> listener.serviceRegistered(registration, 0, info.getName(), withDot(regType), info.getDomain()));
            } catch (IOException | InterruptedException e) {
                callbacks.execute(() -> listener.operationFailed(registration, -1));
            }
        }, "DNSSD register");
        t.setDaemon(true);
        t.start();
        return registration;
    }

    /** Reports each service of the type that appears or goes away until the browser is stopped. */
    public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        JmDNS dns = responder();
        String type = fullType(regType, null);
        ServiceListener[] holder = new ServiceListener[1];
        boolean[] stopped = new boolean[1];
        DNSSDService browser = () -> {
            stopped[0] = true;
            dns.removeServiceListener(type, holder[0]);
        };
        holder[0] = new ServiceListener() {
            public void serviceAdded(ServiceEvent event) {
                callbacks.execute(() -> {
                    if (!stopped[0]) listener.serviceFound(browser, 0, 0, event.getName(), withDot(regType), DOMAIN);
                });
            }

            public void serviceRemoved(ServiceEvent event) {
                callbacks.execute(() -> {
                    if (!stopped[0]) listener.serviceLost(browser, 0, 0, event.getName(), withDot(regType), DOMAIN);
                });
            }

            public void serviceResolved(ServiceEvent event) {
            }
        };
        dns.addServiceListener(type, holder[0]);
        return browser;
    }

    /** Looks up the address and port of a found service in a background thread. */
    public static DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain, ResolveListener listener) throws DNSSDException {
        JmDNS dns = responder();
        boolean[] stopped = new boolean[1];
        DNSSDService resolver = () -> stopped[0] = true;
        Thread t = new Thread(() -> {
            ServiceInfo info = dns.getServiceInfo(fullType(regType, domain), serviceName, 6000);
            callbacks.execute(() -> {
                if (stopped[0]) return;
                if (info == null || info.getInetAddresses().length == 0) {
                    listener.operationFailed(resolver, -1);
                } else {
                    listener.serviceResolved(resolver, 0, 0, info.getQualifiedName(),
                            info.getInetAddresses()[0].getHostAddress(), info.getPort(), new TXTRecord());
                }
            });
        }, "DNSSD resolve");
        t.setDaemon(true);
        t.start();
        return resolver;
    }

    public static String constructFullName(String serviceName, String regType, String domain) throws DNSSDException {
        return serviceName + "." + fullType(regType, domain);
    }
}
