package uk.co.soldarix.host;

import com.example.plasmaplanner.security.SecretStore;

/** The host's secret store, closed when its user is done with it. */
interface ServiceSecretStore extends SecretStore, AutoCloseable {
    @Override void close();
}
