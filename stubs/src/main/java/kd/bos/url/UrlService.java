// Stand-in for the host platform's URL service: the address of this server.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    /** The base URL the client reaches the server by; a plain local value here. */
    public static String getDomainContextUrl() {
        return "http://localhost:8080";
    }
}
