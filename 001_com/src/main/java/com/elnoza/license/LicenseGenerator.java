/*
 * Builds a License from console input and writes it through License.writeLicense, encrypted with a
 * private key read from the path in the first program argument, to a file in the working
 * directory. The console flow runs in a fixed order: product, email pattern, start date, end date,
 * then maintenance end date. Each date prompt repeats until License.DATE_FORMAT parses the input.
 * generateLicense does the same write without prompts, taking LocalDate values and already open
 * streams.
 */
package com.elnoza.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Used to generate licenses for the email address of the licensee, validity dates for license and
 * maintenance, and products.
 *
 */
public class LicenseGenerator {

	/**
	 * Creates a new {@link LicenseGenerator} and sorts the list of products.
	 */
	public LicenseGenerator() {
        // Sorting the shared static array is idempotent, so constructing several generators leaves
        // the same order.
        Arrays.sort(products);
	}

    private static String[] products = {
			"rmx_toolkit",
			"rmx_statistics",
			"rmx_adv_reporting",
			"rmx_in_database",
			"rmx_solr_3",
			"rmx_webautomation",
			"rmx_webapp_builder"
	};

	public static void main(String[] args) throws FileNotFoundException, IOException, GeneralSecurityException {
		try (Scanner in = new Scanner(System.in)) {
			System.out.println("Available products:");
            // main never constructs a generator, so it sorts here; the printed numbers must follow
            // the same order that productNumber indexes below.
            Arrays.sort(products);
            for (int i = 1; i <= products.length; i++) {
                System.out.println(i + ": " + products[i-1]);
            }
			System.out.println("Please enter the number or name of the product you want to create a key for:");
			String productName = in.nextLine();
            try {
                // Numbers are 1-based to match the printed list. Any other text raises
                // NumberFormatException and is kept as typed, so it can be a pattern; License
                // matches product names as a regular expression.
                int productNumber = Integer.valueOf(productName);
                productName = products[productNumber - 1];
            } catch (NumberFormatException e) {
                //no number
            }

			System.out.println("Please enter a regular expression matching the email address of the licensee:");
			String emailAddress = in.nextLine();
			LocalDate today = LocalDate.now();
			String todayString = License.DATE_FORMAT.format(today);
			System.out.println("Please enter a data as start of the validity period in the format yyyy-mm-dd. Empty will take today (" + todayString + ")");
			String startDate = null;
			boolean correctInput = false;
			while (!correctInput) {
				try {
					startDate = in.nextLine();
					if (startDate.trim().equals("")) {
						startDate = todayString;
					}
					// The parse only validates; the string is stored as entered.
					License.DATE_FORMAT.parse(startDate);
					correctInput = true;
				} catch (DateTimeParseException e) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}
			// Moves to the first of the month, adds a year and a month, then steps back a day.
			// From any day of a month, this gives the last day of that month one year later.
			LocalDate nextYear = today.withDayOfMonth(1).plusYears(1).plusMonths(1).minusDays(1);
			String nextYearString = License.DATE_FORMAT.format(nextYear);
			System.out.println("Please enter a data as end of the validity period in the format yyyy-mm-dd.\n - Empty will assume a validity period of one year until  (" + nextYearString + ")\n - To create a perpetual license, enter -");
			String endDate = null;
			 correctInput = false;
			while (!correctInput) {
				try {
					endDate = in.nextLine();
					if (endDate.trim().equals("-")) {
						// License.isPerpetual recognizes this string, and License.isValid then
						// skips the end-date check.
						endDate = License.DATE_PERPETUAL_STRING;
					}
					if (endDate.trim().equals("")) {
						endDate = nextYearString;
					}
					License.DATE_FORMAT.parse(endDate);
					correctInput = true;
				} catch (DateTimeParseException e) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}
			System.out.println("Please enter a data as end of the maintenance period in the format yyyy-mm-dd.\n - Empty will assume a maintenance period eqaul to  until  (" + endDate + ")");
			String maintenanceEdDate = null;
			 correctInput = false;
			while (!correctInput) {
				try {
					maintenanceEdDate = in.nextLine();
					if (maintenanceEdDate.trim().equals("")) {
						// An empty answer reuses the final end date, including the perpetual
						// string.
						maintenanceEdDate = endDate;
					}
					License.DATE_FORMAT.parse(maintenanceEdDate);
					correctInput = true;
				} catch (DateTimeParseException e ) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}


			// Replacements run in order: ".*" becomes "any" and "|" becomes " and ". In the email,
			// ".*@" becomes "Company License for " before any other "@" becomes " at ", and a
			// remaining ".*" becomes "Demo License".
			String fileName = productName.replaceAll("\\.\\*", "any").replaceAll("\\|", " and ") + " - ";
            fileName += emailAddress.replaceAll("\\.\\*@","Company License for ").replaceAll("@"," at ").replaceAll("\\.\\*","Demo License");
            fileName += " with validity of " + startDate + " to " + endDate + " and maintenance until " + maintenanceEdDate + ".license";

			final License license = new License(startDate, endDate, maintenanceEdDate, emailAddress, productName);
            // The first argument is required and must be the private key file path.
            String privateKeyFileName = args[0];

            FileInputStream privateKeyInputStream = new FileInputStream(privateKeyFileName);

            license.writeLicense(privateKeyInputStream, new FileOutputStream("./" + fileName));
		}
	}



	public static void generateLicense(final String productName, final String emailLicensee, final LocalDate startDate, final LocalDate endDateSupport, final LocalDate endDateLicense, InputStream privateKeyStream, OutputStream targetStream) throws IOException, GeneralSecurityException {
		
		DateTimeFormatter dateFormat = License.DATE_FORMAT;
		// License takes start, license end, then maintenance end, so the second and third
		// arguments are swapped relative to this method's parameter order.
		final License license = new License(dateFormat.format(startDate), dateFormat.format(endDateLicense), dateFormat.format(endDateSupport), emailLicensee, productName);
		
		license.writeLicense(privateKeyStream, targetStream);
		
	}
}
