/*
 * Stores named byte-array secrets, which can be read as an Optional, written and deleted.
 */
package com.example.plasmaplanner.security;

import java.io.IOException;
import java.util.Optional;

public interface SecretStore {
    Optional<byte[]> read(String name) throws IOException;
    void write(String name, byte[] value) throws IOException;
    void delete(String name) throws IOException;
}
