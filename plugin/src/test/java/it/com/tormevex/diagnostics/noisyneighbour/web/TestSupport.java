/*
 * Builds admin REST URLs and authenticated RestAssured request specifications for the integration
 * tests. The base URL comes from the "baseurl" system property, with a fallback when that property
 * is unset.
 */
package it.com.tormevex.diagnostics.noisyneighbour.web;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.specification.RequestSpecification;

public class TestSupport {
    public static String getBaseUrl() {
        String baseurl = System.getProperty("baseurl");
        if(baseurl == null) {
            baseurl = "http://localhost:5990/refapp";
        }
        return baseurl;
    }

    public static String getAdminUser() {
        return "admin";
    }

    public static String getAdminPassword() {
        return "admin";
    }

    public static String getAdminUrl(String namespace, String relativeUrl) {
        // For example, namespace "noisyneighbour" and "running" give base +
        // "/rest/noisyneighbour/latest/admin/running".
        return getBaseUrl() + "/rest/" + namespace + "/latest/admin/" + relativeUrl;
    }

    public static RequestSpecification adminRequest() {
        // Preemptive basic auth sends the credentials on the first request instead of waiting for
        // a 401 challenge.
        return RestAssured.given().auth().preemptive().basic(getAdminUser(), getAdminPassword());
    }

    public static RequestSpecification adminJsonRequest() {
        return adminRequest().contentType(ContentType.JSON);
    }

    public static String adminUrl() {
        // An empty path leaves a trailing slash, which callers rely on when they append sub-paths.
        return restUrl("");
    }

    public static String restUrl(String path) {
        return getAdminUrl("noisyneighbour", path);
    }
}
