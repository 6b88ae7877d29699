/*
 * Stand-in for the platform's UrlService: the domain URL is a setting (system property
 * kd.domainurl, default http://localhost:8080).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("kd.domainurl", "http://localhost:8080");
    }
}
