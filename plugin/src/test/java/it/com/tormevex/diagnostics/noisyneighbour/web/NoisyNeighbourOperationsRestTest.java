/*
 * Integration tests that drive the noisy-neighbour admin REST endpoints over HTTP with RestAssured
 * and check their status codes and JSON bodies. The server keeps the set of running operations
 * between requests and between tests, so each test first stops everything and then reads the
 * "running" endpoint to confirm the expected count. The private helpers assert the expected status
 * inside each call: 204 for every start or stop, and 200 with a JSON body for the listings. A test
 * fails at the helper whenever the server answers with a different status.
 */
package it.com.tormevex.diagnostics.noisyneighbour.web;

import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourOperationDescription;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.ValidatableResponse;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.Test;

import static com.jayway.restassured.RestAssured.given;
import static it.com.tormevex.diagnostics.noisyneighbour.web.TestSupport.adminJsonRequest;
import static it.com.tormevex.diagnostics.noisyneighbour.web.TestSupport.adminRequest;
import static it.com.tormevex.diagnostics.noisyneighbour.web.TestSupport.adminUrl;
import static it.com.tormevex.diagnostics.noisyneighbour.web.TestSupport.restUrl;
import static org.assertj.core.api.Assertions.assertThat;

public class NoisyNeighbourOperationsRestTest {

    @Before
    public void beforeTest() {
        // Running operations outlive a test on the server, so without this reset a NOOP left by an
        // earlier test would break every zero-count assertion that follows.
        stopAllRunningOperations();
    }

    @Test
    public void onAnyOperationShouldReturnUnAuthorizedIfNotAdmin() {
        // Plain given() sends no credentials, unlike the admin helpers, so each verb on both the
        // root and the "running" path must be rejected with 401.
        given().get(adminUrl()).then().log().ifValidationFails().statusCode(Response.Status.UNAUTHORIZED.getStatusCode());
        // The expectation is declared before the request here, which RestAssured allows; the POST
        // sends no body at all.
        given().contentType(ContentType.JSON).then().log().ifValidationFails()
                .statusCode(Response.Status.UNAUTHORIZED.getStatusCode())
                .when().post(adminUrl());
        given().delete(adminUrl()).then().log().ifValidationFails().statusCode(Response.Status.UNAUTHORIZED.getStatusCode());

        given().get(restUrl("running")).then().log().ifValidationFails().statusCode(Response.Status.UNAUTHORIZED.getStatusCode());
        given().delete(restUrl("running")).then().log().ifValidationFails().statusCode(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    @Test
    public void onGetAllOperationsShouldReturnList() {
        NoisyNeighbourOperationDescription[] operations = adminJsonRequest().then().log().ifValidationFails()
                .statusCode(Response.Status.OK.getStatusCode()).contentType(ContentType.JSON)
                .when().get(adminUrl())
                .as(NoisyNeighbourOperationDescription[].class);

        // Only checks that NOOP is among the returned keys, so other registered operations do not
        // affect the result.
        assertThat(operations).extracting("key").contains("NOOP");
    }

    @Test
    public void onGetAllRunningOperationsShouldReturnEmptyListIfNoOperationsRunning() {
        assertGetRunningOperationsEqualsTo(0);
    }

    @Test
    public void onStopOperationShouldReturnSuccessEvenIfNotRunning() {
        assertGetRunningOperationsEqualsTo(0);

        stopOperation(Collections.singletonList("NOOP"));

        assertGetRunningOperationsEqualsTo(0);
    }

    @Test
    public void onStartOperationShouldReturnErrorIfNoOperationsSupplied () {
        // A POST with no body is expected to give 500, while an empty JSON array gives 204 and
        // starts nothing, as the next test shows.
        adminJsonRequest().given()
                .contentType(ContentType.JSON)
                .when().post(adminUrl())
                .then().log().ifValidationFails().statusCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    @Test
    public void onStartOperationShouldDoNothingIfEmptyListOperationsSupplied () {
        assertGetRunningOperationsEqualsTo(0);

        startOperation(Collections.emptyList());

        assertGetRunningOperationsEqualsTo(0);
    }

    @Test
    public void onStartOperationShouldDoNothingIfUnknownOperationSupplied () {
        assertGetRunningOperationsEqualsTo(0);

        // An unknown key still gets 204 from startOperation, but nothing is added to the running
        // list.
        startOperation(Collections.singletonList("BLAH"));

        assertGetRunningOperationsEqualsTo(0);
    }

    @Test
    public void onStartOperationShouldStartOperationSuccessfully() {
        assertGetRunningOperationsEqualsTo(0);

        startOperation(Collections.singletonList("NOOP"));

        assertGetRunningOperationsEqualsTo(1);
    }

    @Test
    public void onStartOperationShouldDoNothingIfOperationAlreadyRunning() {
        assertGetRunningOperationsEqualsTo(0);

        startOperation(Collections.singletonList("NOOP"));

        assertGetRunningOperationsEqualsTo(1);

        // Starting a key that is already running adds no second entry, so the running list holds
        // each key at most once.
        startOperation(Collections.singletonList("NOOP"));

        assertGetRunningOperationsEqualsTo(1);
    }

    @Test
    public void onStopAllRunningOperationShouldStopOperationsSuccessfully() {
        assertGetRunningOperationsEqualsTo(0);

        startOperation(Collections.singletonList("NOOP"));

        assertGetRunningOperationsEqualsTo(1);

        stopAllRunningOperations();

        assertGetRunningOperationsEqualsTo(0);
    }

    @Test
    public void onStartOperationsAsyncShouldRunTheOperationSpecified() {
        // Asks for five simultaneous executions, yet the running list shows a single NOOP entry
        // because it lists keys, not executions.
        startOperationsAsync("NOOP", 5);

        String[] runningOperations = assertGetRunningOperationsEqualsTo(1);
        assertThat(runningOperations).contains("NOOP");
    }

    @Test
    public void onStopAllRunningOperationShouldStopAsyncOperationsSuccessfully() {
        assertGetRunningOperationsEqualsTo(0);

        startOperationsAsync("NOOP", 5);

        assertGetRunningOperationsEqualsTo(1);

        stopAllRunningOperations();

        assertGetRunningOperationsEqualsTo(0);
    }

    /**
     * Returns the parsed array so callers can check which keys are running as well as how many.
     */
    private String[] assertGetRunningOperationsEqualsTo(int count) {
        String[] runningOperations = adminJsonRequest().then().log().ifValidationFails()
                .statusCode(Response.Status.OK.getStatusCode()).contentType(ContentType.JSON)
                .when().get(restUrl("running"))
                .as(String[].class);
        // With count 0 this passes only on an empty JSON array, so a leftover operation from
        // another test shows up here.
        assertThat(runningOperations).hasSize(count);
        return runningOperations;
    }

    private ValidatableResponse startOperation(List<String> list) {
        return adminJsonRequest().given().body(list).contentType(ContentType.JSON)
                .when().post(adminUrl()).then()
                .log().ifValidationFails().statusCode(Response.Status.NO_CONTENT.getStatusCode());
    }

    /**
     * adminUrl() ends with a slash, so appending "concurrent" yields ".../admin/concurrent"; both
     * values travel as query parameters while the body stays empty.
     */
    private ValidatableResponse startOperationsAsync(String operationKey, int numberOfSimultaneousExecutions) {
        return adminJsonRequest().given()
                .queryParams("operationKey", operationKey)
                .queryParams("numberOfSimultaneousExecutions", numberOfSimultaneousExecutions)
                .contentType(ContentType.JSON)
                .when().post(adminUrl() + "concurrent")
                .then().log().ifValidationFails()
                .statusCode(Response.Status.NO_CONTENT.getStatusCode());
    }

    private void stopAllRunningOperations() {
        // Uses adminRequest without a JSON content type, since this DELETE carries no body.
        adminRequest().then().log().ifValidationFails()
                .statusCode(Response.Status.NO_CONTENT.getStatusCode())
                .when().delete(restUrl("running"));
    }

    private void stopOperation(List<String> operationKeys) {
        // A DELETE on the root path with a JSON array of keys stops only those keys; unlike
        // stopAllRunningOperations it targets named operations.
        adminJsonRequest().given().body(operationKeys).contentType(ContentType.JSON)
                .when().delete(adminUrl()).then()
                .log().ifValidationFails().statusCode(Response.Status.NO_CONTENT.getStatusCode());
    }
}
