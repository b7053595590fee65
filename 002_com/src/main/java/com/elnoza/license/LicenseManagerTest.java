/*
 * Unit tests for License. Each test loads a public key from a classpath resource through
 * ProductInformation, builds a License from that key and an encoded key string, and checks what
 * the license reports. The checks cover validity for a product name and email address, whether the
 * license is perpetual, its start and maintenance-end dates as strings, and whether maintenance
 * covers the latest version in a VersionHistory. The assertions depend on the key strings exactly
 * as given, together with that resource.
 */
package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;

import java.io.IOException;
import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

public class LicenseManagerTest {

	/**
	 * Checks only that the key validates for one product name and one address.
	 */
	@Test
    public void isLicenseValid() throws IOException{
        String productName = "rmx_webapp_builder";
        String emailAddress = "alex.sample@vendor.example";
        String startDate =  "2020-12-02";
        String key = "xDq7YTX7SkBIQgztDUZfynhq/ERdMQE+TS0hq5U+4SwhlnLi/A8CK4HsK1zDkHMDLW1f9GQu0Aui0Wlq7uKXQJzOQun7qMtJ+fM4d0xH21OSNxN6FBcg/RQmc/iEQ1efaqLERGVKbjfahEy0dclWqCf9b15gR33rTgdqFXi8v1PCjH05pJj1AUYtpg8XmlSRVfQM/3pe34SxvztU90aA00PLKWgx1/KCjvzHVNo6KImGwvU9DtAG62DSlWZq2fJgA49EGmiczK8yEaPUOgUY6GFtGLv4XEwm6kZ81jMm2r42SFCQXKbL399wDYJzch25eMWsUEg0/GfiNGDWtSIpXw==*x0VnVXuXu2RCngY9u1LowA==*F617udW7MTWuhStteNOGSA==*f2Qj/luDx3q/Z2COlF4Jgg==*0lIBqOaOzJi66R6PLWpRsXp92RVHhsib7vUbSHuhWStkeDn8bVNqNYpunBDCp+nP*QbBqMglITvbLBAMHAWDVaMvhUwB+818w3sJqxiQXmRk=";


        // Get the product info
        ProductInformation rmxWebAppBuilder = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));
        // Feed the license manager with the license
        License license = new License(rmxWebAppBuilder.getProductPublicKey(), key);
        // isValid takes both the product name and an address, so the same key is tested here
        // against a single pair.
        Assert.assertTrue(license.isValid(productName, emailAddress));

    }

	/**
	 * Besides validity, checks which addresses the key accepts and the dates it carries.
	 */
	@Test
    public void isPerpetualLicenseValid() throws IOException {
        String productName = "rmx_webautomation";
        String emailAddress = "test@customer-one.example";
        String startDate =  "2018-11-08";
    		String maintenance =  "2020-11-30";
        String key = "aSQ+CUNXn1zjwbT5Qei8IIX3CGusPrBgEdD/oJyOqZUWdtVSJNWBJO67YYcy1pAZd7AobQJ5CmtSXO9jpX0q0/HSUBxJTouaVloAFF/AWeuaefK4MBdpv4T5akVTwMIvS2tAhJf8jpxAzltS+zNxxVGlr02C1HwkDDXs317wVKLmT2T/WFR/5aIHAItG9AoJGtyPTtElBJmzsPj1KNGDIW8rhGF0ReM/eqZhEmH8CXU1egTviYRl6HH7T63w6lcRzag9AaqmqaOOphNF/YFCS4utcbdh4a8mF7wF0o0ypStWLkcRKzLpwedb9O1TF0KuOgeZD4qywgcCKoRRkvnEVg==*Ia4fmQOGt3ZMrBw2jYv8nA==*zQuE5lLU21qHAdDjUCS85w==*pmAmja0sUYhxuB1oekzeJg==*NDSI7G2pN46/HTqLjMOTPqs2eWioPAq+n9vQXZbcfcI=*iKObgzdkGGkPh1fUDhuLMnri26pdG6K8x0LBxuthes8=";

        // The same public key resource is loaded for every product name used in these tests.
        ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));
        // Feed the license manager with the license
        License license = new License(rmxWebAutomation.getProductPublicKey(), key);
        Assert.assertTrue(license.isValid(productName, emailAddress));

        // The test expects a second address at the same domain to be accepted and an address at a
        // different domain to be rejected.
        Assert.assertTrue(license.isValid(productName, "another@customer-one.example"));
        Assert.assertFalse(license.isValid(productName, "another@customer-two.example"));

        // Dates come back as yyyy-MM-dd strings and are compared as text, not as date objects.
        Assert.assertEquals(startDate, license.getLicenseDateStart());
        // A perpetual license still carries a maintenance end, which is checked next.
        Assert.assertTrue(license.isPerpetual());

        Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
    }

	/**
	 * Checks a perpetual license against a release history to see whether maintenance covers the
	 * current version.
	 */
	@Test
    public void isMaintenanceValid() throws IOException, ParseException {
        String productName = "rmx_webautomation";
        String emailAddress = "alex.sample@vendor.example";
        String startDate =  "2019-04-10";
        String maintenance = "2020-11-01";
        String key = "RpzWmeWAmtlWWWuzkF0mxg/3SPMfKiKA5yVmVX574731/T3tS3E/6ew7pOYLmAbb82UeqSxZbAWY7J5xJOl8n4uwBasXd3BwWRV0TM2VDu75hdsI24qWaRf12nAd/BxyTWWlHnY9rqMiSZfEEqvnrmIvjpZ+DNRubV9Ct9ddPi2fwlgTOHY49nFOpgrTn9qa0ghwXttzBiuk4OXXiyQaehC2XgIYBl6nCELnyb3TabHVyfW86ile3MWFNew51PWF6R7BlH03RWDHZQoEQotkyweNu9+qBhrZ7URiGiRJ90fzUFaZUfFdCe/fEyWluGKYe3fgaAdn9znnm+HongxN7Q==*sVeKmcJlLdrBQwQSDbgSOQ==*sFgTafr9wkukVM4Bwg/wNA==*Zf3jjbQ4RL+56wVlWc18dw==*BArhEt3R+iEiH+gEFFMg7rpS/5AEUUZxz2bjBOEXzyjk7sVOBfDg2GCUQAn7Xb5S*6Cwv9pYu+qTq+ZGAVfyGDweW5QH35J0NChy93ltqFZA=";


        // Double-brace initialization: an anonymous VersionHistory subclass whose instance
        // initializer fills a table of versions and release dates, mixing two-part and three-part
        // version numbers.
        VersionHistory history = new VersionHistory() {
            {
                put(new VersionNumber(1, 0), "2015-08-10");
                put(new VersionNumber(2, 3, 423), "2020-04-15");
                put(new VersionNumber(2, 5), "2020-10-19");
                put(new VersionNumber(2, 5, 1), "2020-11-02");
            }
        };
        // The current version is taken from the history itself rather than from a running build,
        // so the test does not depend on the product's own version.
        VersionNumber currentVersion = history.getLatestVersion();
        ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));
        // Feed the license manager with the license
        License license = new License(rmxWebAutomation.getProductPublicKey(), key);
        Assert.assertTrue(license.isValid(productName, emailAddress));

        Assert.assertTrue(license.isPerpetual());

        // The last entry in the table is dated after the license's maintenance end, and the test
        // expects isMaintained to report false.
        Assert.assertFalse(license.isMaintained(currentVersion, history));

        Assert.assertEquals(startDate, license.getLicenseDateStart());
        Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
    }


	/**
	 * Repeats the maintenance checks with a key issued for a different product name, but with the
	 * same address, start date and maintenance end.
	 */
	@Test
    public void licenseWebAppBuilder() throws IOException, ParseException {
        String productName = "rmx_webapp_builder";
        String emailAddress = "alex.sample@vendor.example";
        String startDate =  "2019-04-10";
        String maintenance = "2020-11-01";
        String key = "O8KJFv/qpPNP8apikDoMtjzRWux6UO5UEFP3w+rA1yCEfc8vNMNzuvVJiRDtbaxuFyJVqVSKUHb9E/a77yYvWAxUWIxxWlwpU/HnQpoPODlqFlhZrYWcI4jHeNAA4gPXIL/FXzZTjtLTRxWumKN9lpiGohfCvgupS21DtCTK2vHJ8TQcWcdOQWoskDwVbknd0Wg33GQ3J4qBhq0AgcPGGaarN3mTXiMTry7BCFh1qNECIbahcV0aZEoC0TJD2iz/+DDy+MgR0T9k9R6b4Tve31JazfQei01M+vWxSSdovnNVvHub/IpqY74XOiXAIBpczO8+hYJXK5ZHlmC21AZlOQ==*O0ERQovLOSfr97Ky3bJLBw==*GzAjj/2ce/bt4ECHt5bVyw==*Br4YFjeHAkoP/rcma4keDw==*69RrXLoxU+MDpm8bXV4sDzvjAwcJseGePY3MduuUzKIVi1cHu6m+8qtg17MRwPgo*KnfDB0uGRrUuq31HFWXtm/eZqwSQU4VSUP2J9m88sfs=";


        VersionHistory history = new VersionHistory() {
            {
                put(new VersionNumber(1, 0), "2015-08-10");
                put(new VersionNumber(2, 3, 423), "2020-04-15");
                put(new VersionNumber(2, 5), "2020-10-19");
                put(new VersionNumber(2, 5, 1), "2020-11-02");
            }
        };
        VersionNumber currentVersion = history.getLatestVersion();
        ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));
        // Feed the license manager with the license
        License license = new License(rmxWebAutomation.getProductPublicKey(), key);
        Assert.assertTrue(license.isValid(productName, emailAddress));

        Assert.assertTrue(license.isPerpetual());

        // The history and maintenance end match the previous test, so the same false result is
        // expected.
        Assert.assertFalse(license.isMaintained(currentVersion, history));

        Assert.assertEquals(startDate, license.getLicenseDateStart());
        Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
    }
}
