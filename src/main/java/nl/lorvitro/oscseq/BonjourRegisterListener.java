package nl.lorvitro.oscseq;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

/**
 * Listens for registration of the bonjour service
 */
final class BonjourRegisterListener implements RegisterListener {
    /**
     * Failures are ignored, so pendingRegistration keeps its value.
     */
    public final void operationFailed(DNSSDService service, int errorCode) {
    }

    public final void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
        if (OscNetwork.restartPending != 0) {  //if there is a restart pending, then let's do it now
            // It was made with the port in use before the restart was requested.
            registration.stop();  //stop this registration, it was made with the old port
            try {
                // This becomes the new pending registration. With the flag cleared, its own
                // callback takes the else branch below and makes it active.
                OscNetwork.pendingRegistration = DNSSD.register(AppConstants.appName, "_osc._udp", OscNetwork.getPort(), this);
            } catch (DNSSDException e) {
                AppUtils.reportError("Error registering to Bonjour");
                e.printStackTrace();
            }
            OscNetwork.restartPending = 0;  //clear the flag
        } else {
            // Clearing this lets the next registerBonjour register directly instead of setting the
            // flag.
            OscNetwork.pendingRegistration = null;
            OscNetwork.activeRegistration = registration;  //this is the registration we want to hold
            AppUtils.log("App registering to Bonjour done: " + serviceName + ": " + registration);
            Main.setServiceName(serviceName);
        }

    }
}
