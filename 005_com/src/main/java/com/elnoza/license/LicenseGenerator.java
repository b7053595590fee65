/*
 * Builds encrypted license files, either interactively from console answers in main or directly
 * from Date values in generateLicense. main lists the products, reads a product, an email regular
 * expression and three dates, fills in defaults, and checks that each date parses with
 * License.DATE_FORMAT. It then derives a file name and passes a new License, with the private key
 * file named by the first argument, to writeLicense. generateLicense skips the prompts and formats
 * the dates itself.
 */
package com.elnoza.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

public class LicenseGenerator {

    /**
     * Sorts the shared static array in place; main sorts it again, so the menu numbering is
     * alphabetical even when no instance is ever created.
     */
    public LicenseGenerator() {
        Arrays.sort(products);
    }

    /**
     * The menu entries, shown by main as a 1-based numbered list after sorting.
     */
    private static String[] products = new String[] {"rmx_toolkit", "rmx_statistics", "rmx_adv_reporting", "rmx_in_database", "rmx_solr_3",
            "rmx_webautomation", "rmx_webapp_builder"};

    public static void main(String[] args) throws FileNotFoundException, IOException, GeneralSecurityException {
        String productName;
        String email;
        String startDate;
        String endDate;
        String maintenaceEndDate;
        try (Scanner userInput = new Scanner(System.in)) {
            System.out.println("Available products:");

            Arrays.sort(products);
            for (int i = 1; i <= products.length; i++) {
                System.out.println(i + ": " + products[i - 1]);
            }
            System.out.println("Please enter the number or name of the product you want to create a key for:");
            productName = userInput.nextLine();
            // Numeric input picks the entry at that 1-based position, so "1" yields
            // rmx_adv_reporting after sorting. Any non-numeric text is kept unchanged as the
            // product pattern.
            try {
                productName = products[Integer.valueOf(productName) - 1];
            } catch (NumberFormatException ex) {
                // do nothing, we take product name directly
            }
            // This text is stored as the licensee's email pattern, which License later matches
            // against the whole email address.
            System.out.println("Please enter a regular expression matching the email address of the licensee:");
            email = userInput.nextLine();
            LocalDate today = LocalDate.now();
            String todayString = License.DATE_FORMAT.format(today);
            System.out.println("Please enter a data as start of the validity period in the format yyyy-mm-dd. Empty will take today ("
                    + todayString + ")");
            startDate = null;
            boolean correctInput = false;
            // Repeats the prompt until the entered text parses as yyyy-MM-dd. A blank line becomes
            // today's date, which always parses.
            while (!correctInput) {
                try {
                    startDate = userInput.nextLine();
                    if (startDate.trim().equals("")) {
                        startDate = todayString;
                    }
                    License.DATE_FORMAT.parse(startDate);
                    correctInput = true;
                } catch (DateTimeParseException ex) {
                    System.out.println("Invalid Date Format. Please enter correct format.");
                }
            }
            // Moves to the first of the month, adds a year and a month, then steps back one day.
            // This gives the last day of the current month one year later; any day in March yields
            // the last day of March of the next year.
            LocalDate nextYear = today.withDayOfMonth(1).plusYears(1L).plusMonths(1).minusDays(1);
            String nextYearString = License.DATE_FORMAT.format(nextYear);
            System.out.println("Please enter a data as end of the validity period in the format yyyy-mm-dd.\n"
                    + " - Empty will assume a validity period of one year until  (" + nextYearString + ")\n"
                    + " - To create a perpetual license, enter -");
            endDate = null;
            correctInput = false;
            while (!correctInput) {
                try {
                    endDate = userInput.nextLine();
                    // A lone "-" becomes the perpetual marker that License.isValid accepts in
                    // place of a future end date. A blank line becomes the one-year default; both
                    // checks compare trimmed text.
                    if (endDate.trim().equals("-")) {
                        endDate = License.DATE_PERPETUAL_STRING;
                    }
                    if (endDate.trim().equals("")) {
                        endDate = nextYearString;
                    }
                    License.DATE_FORMAT.parse(endDate);
                    correctInput = true;
                } catch (DateTimeParseException ex) {
                    System.out.println("Invalid Date Format. Please enter correct format.");
                }
            }
            System.out.println("Please enter a data as end of the maintenance period in the format yyyy-mm-dd.\n"
                    + " - Empty will assume a maintenance period eqaul to  until  (" + endDate + ")");
            maintenaceEndDate = null;
            correctInput = false;
            while (!correctInput) {
                try {
                    maintenaceEndDate = userInput.nextLine();
                    // A blank line copies the license end date, so a perpetual license also gets
                    // the marker as its maintenance end.
                    if (maintenaceEndDate.trim().equals("")) {
                        maintenaceEndDate = endDate;
                    }
                    License.DATE_FORMAT.parse(maintenaceEndDate);
                    correctInput = true;
                } catch (DateTimeParseException ex) {
                    System.out.println("Invalid Date Format. Please enter correct format.");
                }
            }
            // Turns ".*" wildcards into readable words for the file name. For example, product
            // ".*" with email ".*@x" gives "any - Company License for x".
            String fileName = productName.replaceAll("\\.\\*", "any") + " - ";
            fileName += email.replaceAll("\\.\\*@", "Company License for ")
                             .replaceAll("@", " at ")
                             .replaceAll("\\.\\*", "Demo License");
            fileName += " with validity of " + startDate + " to " + endDate + " and maintenance until " + maintenaceEndDate + ".license";

            License license = new License(startDate, endDate, maintenaceEndDate, email, productName);
            // The first command-line argument must be the path of the private key file.
            String privateKeyFileName = args[0];
            InputStream privateKeyInputStream = new FileInputStream(privateKeyFileName);

            license.writeLicense(privateKeyInputStream, new FileOutputStream("./" + fileName));
        }
    }

    /**
     * The support end date comes before the license end date in the parameter list, but License
     * takes the license end first, so the call below swaps them. A new SimpleDateFormat is created
     * per call because that class is not thread-safe.
     */
    public static void generateLicense(String productName, String emailLicensee, Date startDate, Date endDateSupport, Date endDateLicense,
            InputStream privateKeyStream, OutputStream targetStream) throws IOException, GeneralSecurityException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        License license = new License(dateFormat.format(startDate), dateFormat.format(endDateLicense), dateFormat.format(endDateSupport),
                emailLicensee, productName);
        license.writeLicense(privateKeyStream, targetStream);
    }

}
