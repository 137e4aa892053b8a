package uk.co.soldarix.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Asks the account authority which host the owner account has before setup registers this one. */
final class HostOwnerCheck {

    /**
     * The account's host as the authority knows it. An account without a host has a null
     * installation and version 0, which register sends back as the expected host version.
     */
    record Selection(String name, String installation, int version) {
        boolean replaces(String current) { return installation != null && !installation.equals(current); }
    }

    private HostOwnerCheck() {}

    /** The password is only read; the caller still owns it and clears it after registering. */
    static Selection inspect(URI authority, String email, char[] password) throws Exception {
        var body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", new String(password));
        var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        var request = HttpRequest.newBuilder(authority.resolve("/api/v1/auth/host-services/owner"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", "SoldaRixHost/" + HostVersion.VERSION)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response;
        // The deadline covers the whole body, not only the headers.
        try {
            response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException failure) {
            throw new IOException("The account service could not be reached. Check the internet connection.", failure);
        }
        if (response.statusCode() == 401 || response.statusCode() == 403)
            throw new SecurityException("The owner account refused this email and password.");
        if (response.statusCode() != 200)
            throw new IOException("The account service is unavailable (HTTP " + response.statusCode() + ").");
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        if (!answer.has("host") || answer.get("host").isJsonNull()) return new Selection(null, null, 0);
        JsonObject host = answer.getAsJsonObject("host");
        return new Selection(host.get("name").getAsString(), host.get("installationId").getAsString(),
                host.get("version").getAsInt());
    }
}
