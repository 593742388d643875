/*
 * Sign-in stand-in for MinecraftAuth's entry point (see README): the HTTP client its services send with (the JDK's,
 * which honours the JVM's https proxy and trust store, so the web services stand-in answers).
 */
package net.raphimc.minecraftauth;

import java.net.http.HttpClient;
import java.time.Duration;

public final class MinecraftAuth {

    private MinecraftAuth() {
    }

    public static HttpClient createHttpClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
    }
}
