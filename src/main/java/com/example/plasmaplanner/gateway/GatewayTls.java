/*
 * Builds the TLS contexts for the workshop host and for its clients. host loads or creates a
 * self-signed P-256 server certificate, kept in the secret store per business, installation and
 * host name. It returns a server context together with the certificate's fingerprint and its
 * Base64 DER form. client trusts exactly one supplied certificate once its fingerprint matches.
 * pinnedClient trusts whichever server certificate hashes to the configured fingerprint.
 * fingerprint produces the lowercase hex SHA-256 of the DER encoding, which every check here
 * compares against.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class GatewayTls {
    private GatewayTls() {}
    /**
     * certificateSha256 is the 64-character lowercase hex fingerprint, and certificate is the DER
     * encoding in standard Base64.
     */
    public record Host(SSLContext context,String certificateSha256,String certificate) {}

    public static Host host(SecretStore vault,String business,String installation,String hostname) throws Exception {
        // Accepts only letters, digits, dots, colons and hyphens, up to 253 characters, which
        // covers DNS names as well as IPv4 and IPv6 literals.
        if (hostname==null||hostname.length()>253||!hostname.matches("[a-zA-Z0-9.:-]+"))
            throw new IllegalArgumentException("Use the workshop host's network name or IP address.");
        String account="workshop-host-tls:"+business+":"+installation;
        // When the primary entry was made for another host name, a second account ending in :lan:
        // and the name is read instead. If that account has no entry, the new certificate is
        // written there.
        Optional<byte[]> stored=vault.read(account);
        if (stored.isPresent()&&!hostname.equals(JsonParser.parseString(new String(
                stored.get(),StandardCharsets.UTF_8)).getAsJsonObject().get("hostname").getAsString()))
            stored=vault.read(account=account+":lan:"+hostname);
        JsonObject encoded;
        if (stored.isPresent()) {
            encoded=JsonParser.parseString(new String(stored.get(),StandardCharsets.UTF_8)).getAsJsonObject();
            // Fails when the chosen entry records a different host name.
            if (!hostname.equals(encoded.get("hostname").getAsString()))
                throw new IllegalStateException("The saved host certificate belongs to a different network name. Replace host activation to change it.");
        } else {
            SecureRandom random=new SecureRandom();
            KeyPairGenerator generator=KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keys=generator.generateKeyPair();
            // Validity starts five minutes in the past to allow for clock differences and lasts
            // 3650 days of 86400 seconds each.
            Instant now=Instant.now();
            var name=new X500Name("CN=Workshop Plan host");
            // A random 159-bit value plus one gives a positive, non-zero serial that fits the
            // 20-octet limit for certificate serials.
            var builder=new JcaX509v3CertificateBuilder(name,new BigInteger(159,random).add(BigInteger.ONE),
                    Date.from(now.minusSeconds(300)),Date.from(now.plusSeconds(10L*365*24*60*60)),name,keys.getPublic());
            // Marks the certificate as an end entity, not a CA, usable only for signatures and
            // server authentication.
            builder.addExtension(Extension.basicConstraints,true,new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage,true,new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage,false,new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            int kind=hostname.contains(":")||hostname.matches("[0-9.]+")?GeneralName.iPAddress:GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName,false,new GeneralNames(new GeneralName(kind,hostname)));
            X509Certificate certificate=new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
            // Checks that the signature matches the generated key before anything is stored.
            certificate.verify(keys.getPublic());
            byte[] passwordBytes=new byte[32]; random.nextBytes(passwordBytes);
            // 32 random bytes encode to a 43-character URL-safe password that protects the PKCS12
            // store.
            String password=Base64.getUrlEncoder().withoutPadding().encodeToString(passwordBytes);
            KeyStore keystore=KeyStore.getInstance("PKCS12"); keystore.load(null,null);
            keystore.setKeyEntry("host",keys.getPrivate(),password.toCharArray(),new Certificate[]{certificate});
            ByteArrayOutputStream output=new ByteArrayOutputStream(); keystore.store(output,password.toCharArray());
            encoded=new JsonObject();
            encoded.addProperty("hostname",hostname); encoded.addProperty("password",password);
            encoded.addProperty("keystore",Base64.getEncoder().encodeToString(output.toByteArray()));
            // The JSON record holds the host name, the keystore password and the PKCS12 bytes in
            // Base64.
            vault.write(account,encoded.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The password array is overwritten in the finally block, whether loading succeeds or
        // fails.
        char[] password=encoded.get("password").getAsString().toCharArray();
        KeyStore keystore=KeyStore.getInstance("PKCS12");
        try {
            keystore.load(new ByteArrayInputStream(Base64.getDecoder().decode(encoded.get("keystore").getAsString())),password);
            // Stored and new certificates alike are checked for expiry, so an expired stored
            // certificate makes host throw.
            X509Certificate certificate=(X509Certificate)keystore.getCertificate("host"); certificate.checkValidity();
            KeyManagerFactory manager=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            manager.init(keystore,password);
            // Null trust managers and a null random source select the platform defaults, and the
            // context presents the host key.
            SSLContext context=SSLContext.getInstance("TLS"); context.init(manager.getKeyManagers(),null,null);
            return new Host(context,fingerprint(certificate),Base64.getEncoder().encodeToString(certificate.getEncoded()));
        } finally { Arrays.fill(password,'\0'); }
    }

    public static SSLContext client(String certificateBase64,String expectedFingerprint) throws Exception {
        // The size limit and the 64-hex-digit fingerprint format are checked before any decoding.
        if (certificateBase64==null||certificateBase64.length()>20_000
                ||expectedFingerprint==null||!expectedFingerprint.matches("[a-fA-F0-9]{64}"))
            throw new GeneralSecurityException("Invalid workshop certificate.");
        CertificateFactory factory=CertificateFactory.getInstance("X.509");
        X509Certificate certificate=(X509Certificate)factory.generateCertificate(new ByteArrayInputStream(
                Base64.getDecoder().decode(certificateBase64)));
        // The expected fingerprint is lowercased to match fingerprint's output, and the bytes are
        // compared with MessageDigest.isEqual, which does not stop at the first difference.
        if (!MessageDigest.isEqual(fingerprint(certificate).getBytes(StandardCharsets.US_ASCII),
                expectedFingerprint.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII)))
            throw new GeneralSecurityException("The workshop host certificate does not match the owner's configuration.");
        certificate.checkValidity();
        // The trust store holds only this certificate, so the context accepts only chains that
        // validate to it.
        KeyStore trust=KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null,null);
        trust.setCertificateEntry("workshop",certificate);
        TrustManagerFactory managers=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(trust);
        SSLContext context=SSLContext.getInstance("TLS"); context.init(null,managers.getTrustManagers(),null);
        return context;
    }

    public static SSLContext pinnedClient(String fingerprint) throws Exception {
        if (fingerprint==null||!fingerprint.matches("[a-fA-F0-9]{64}"))
            throw new GeneralSecurityException("Invalid workshop certificate fingerprint.");
        String expected=fingerprint.toLowerCase(Locale.ROOT);
        X509ExtendedTrustManager pinned=new X509ExtendedTrustManager() {
            // Checks the leaf's fingerprint and dates, then builds a default trust manager whose
            // only anchor is that leaf, so the standard checks run against the pinned certificate.
            private X509ExtendedTrustManager verified(X509Certificate[] chain) throws CertificateException {
                try {
                    if (chain==null||chain.length==0||!MessageDigest.isEqual(
                            GatewayTls.fingerprint(chain[0]).getBytes(StandardCharsets.US_ASCII),expected.getBytes(StandardCharsets.US_ASCII)))
                        throw new CertificateException("The workshop host certificate does not match the owner configuration.");
                    chain[0].checkValidity();
                    KeyStore trust=KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null,null);
                    trust.setCertificateEntry("host",chain[0]);
                    TrustManagerFactory factory=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(trust);
                    for (TrustManager manager:factory.getTrustManagers()) if (manager instanceof X509ExtendedTrustManager extended) return extended;
                    throw new CertificateException("Certificate verification is unavailable.");
                } catch (CertificateException e) { throw e; } catch (Exception e) {
                    throw new CertificateException("Workshop certificate verification failed.",e); }
            }
            // Each server overload forwards to the matching overload of the delegate, passing
            // along the socket or engine it was given.
            @Override public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException { verified(chain).checkServerTrusted(chain,authType); }
            @Override public void checkServerTrusted(X509Certificate[] chain,String authType,Socket socket) throws CertificateException { verified(chain).checkServerTrusted(chain,authType,socket); }
            @Override public void checkServerTrusted(X509Certificate[] chain,String authType,SSLEngine engine) throws CertificateException { verified(chain).checkServerTrusted(chain,authType,engine); }
            // This context never authenticates clients, so every client chain is rejected.
            @Override public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException { throw new CertificateException("Client trust is not configured."); }
            @Override public void checkClientTrusted(X509Certificate[] chain,String authType,Socket socket) throws CertificateException { checkClientTrusted(chain,authType); }
            @Override public void checkClientTrusted(X509Certificate[] chain,String authType,SSLEngine engine) throws CertificateException { checkClientTrusted(chain,authType); }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context=SSLContext.getInstance("TLS");
        context.init(null,new TrustManager[]{pinned},null);
        return context;
    }

    /**
     * HexFormat.of() produces lowercase digits, so each result is 64 lowercase hex characters.
     */
    public static String fingerprint(X509Certificate certificate) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }
}
