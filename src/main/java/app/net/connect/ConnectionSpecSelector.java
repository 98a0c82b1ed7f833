/*
 * Chooses a TLS connection spec for a socket from an ordered list and decides whether a failed
 * handshake may retry with a later spec. configureSecureSocket takes the first compatible spec at
 * or after nextSpecIndex, moves the index past it, and records whether a later compatible spec
 * remains. shouldRetry reads that flag, so configureSecureSocket must run first; otherwise the
 * flag stays false and no retry happens.
 */
package app.net.connect;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

public final class ConnectionSpecSelector {
    private final List<ConnectionSpec> connectionSpecs;
    /**
     * Start of the next search; it only grows, so each retry tries a spec later than the one
     * before.
     */
    private int nextSpecIndex = 0;
    private boolean isFallback;
    private boolean isFallbackPossible;

    public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Runs after nextSpecIndex has moved, so it checks only later specs: with specs [A, B, C] and
     * A chosen, it checks B and C.
     */
    private boolean hasCompatibleSpecFrom(SSLSocket socket) {
        for(int i = this.nextSpecIndex; i < connectionSpecs.size(); ++i) {
            if (connectionSpecs.get(i).isCompatible(socket)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionSpec configureSecureSocket(SSLSocket socket) throws UnknownServiceException {
        ConnectionSpec connectionSpec = null;
        for(int i = this.nextSpecIndex, size = this.connectionSpecs.size(); i < size; ++i) {
            ConnectionSpec candidate = this.connectionSpecs.get(i);
            if (candidate.isCompatible(socket)) {
                connectionSpec = candidate;
                this.nextSpecIndex = i + 1;
                break;
            }
        }
        if (connectionSpec == null) {
            // Also reached when the list is empty or every remaining spec is incompatible.
            throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + this.isFallback + ", modes=" + this.connectionSpecs + ", supported protocols=" + Arrays.toString(socket.getEnabledProtocols()));
        } else {
            this.isFallbackPossible = this.hasCompatibleSpecFrom(socket);
            Internal.instance.apply(connectionSpec, socket, this.isFallback);
            return connectionSpec;
        }
    }

    public boolean shouldRetry(IOException e) {
        // Set before any check, so even a refused retry marks the next configured socket as a
        // fallback.
        this.isFallback = true;
        if (!this.isFallbackPossible) {
            return false;
        }
        if (e instanceof ProtocolException) {
            return false;
        }
        if (e instanceof InterruptedIOException) {
            return false;
        }
        boolean handshakeFailure = e instanceof SSLHandshakeException;
        // A handshake failure caused by a certificate problem is not retried.
        if (handshakeFailure && e.getCause() instanceof CertificateException) {
            return false;
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }
        // Only handshake and SSL protocol failures are retried with another spec.
        return handshakeFailure || e instanceof SSLProtocolException;
    }
}
