/*
 * A console tool that asks for a product name, a licensee email regular expression, and the start,
 * end and maintenance-end dates. Each date is re-prompted until License.DATE_FORMAT parses it. It
 * then builds a License from these values and writes it, signed with the private key file named by
 * the first argument. The output file goes to the working directory, with a name built from the
 * inputs.
 */
package com.elnoza.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

/**
 * The executable class for generating new license keys.
 *
 */
public class LicenseGenerator {

	/**
	 * The main method that runs a command prompt input of all license relevant data.
	 *
	 * @param args
	 *            a list with the first element being the path to the private key to be used to sign
	 *            the key file
	 * @throws FileNotFoundException
	 *             if a given file was not found
	 * @throws IOException
	 *             if an IO error occurs
	 * @throws GeneralSecurityException
	 *             if a security error occurs
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, GeneralSecurityException {
		Scanner userInput = new Scanner(System.in);

		System.out.println("Please enter the name of the product you want to create a key for:");
		String productName = userInput.nextLine();

		System.out.println("Please enter a regular expression matching the email address of the licensee:");
		String emailAddress = userInput.nextLine();

		Date today = new Date();
		String todayString = License.DATE_FORMAT.format(today);
		System.out.println("Please enter a data as start of the validity period in the format yyyy-mm-dd. Empty will take today (" + todayString + ")");
		String startDate = null;
		boolean correctInput = false;
		// Loops until the entered value parses. Blank input becomes today's formatted date, which
		// always parses.
		while (correctInput == false) {
			try {
				startDate = userInput.nextLine();
				if (startDate.trim().equals("")) {
					startDate = todayString;
				}
				License.DATE_FORMAT.parse(startDate);
				correctInput = true;
			} catch (ParseException e) {
				System.out.println("Invalid Date Format. Please enter correct format.");
			}
		}

		// Computes the last day of the current month one year ahead. The date is set to the 1st,
		// moved one month and one year forward, and then moved back one day. For example, any day
		// in month M of year Y gives the last day of month M in year Y+1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.DAY_OF_YEAR, -1);

		Date nextYear = calendar.getTime();
		String nextYearString = License.DATE_FORMAT.format(nextYear);
		System.out.println("Please enter a data as end of the validity period in the format yyyy-mm-dd.\n - "
				+ "Empty will assume a validity period of one year until  (" + nextYearString + ")\n" + " - To create a perpetual license, enter -");
		String endDate = null;
		correctInput = false;
		while (correctInput == false) {
			try {
				endDate = userInput.nextLine();
				// "-" is checked before blank input and is replaced by the fixed value this tool
				// uses for a perpetual license.
				if (endDate.trim().equals("-")) {
					endDate = "0000-01-01";
				}
				if (endDate.trim().equals("")) {
					endDate = nextYearString;
				}
				License.DATE_FORMAT.parse(endDate);
				correctInput = true;
			} catch (ParseException e) {
				System.out.println("Invalid Date Format. Please enter correct format.");
			}
		}

		// Blank input uses the same one-year default as the end date, not the end date the user
		// entered.
		System.out.println("Please enter a data as end of the maintenance period in the format yyyy-mm-dd.\n - "
				+ "Empty will assume a maintenance period eqaul to  until  (" + nextYearString + ")");

		String maintenanceEdDate = null;
		correctInput = false;
		while (correctInput == false) {
			try {
				 maintenanceEdDate = userInput.nextLine();
				if (maintenanceEdDate.trim().equals("")) {
					maintenanceEdDate = nextYearString;
				}
				License.DATE_FORMAT.parse(maintenanceEdDate);
				correctInput = true;
			} catch (ParseException e) {
				System.out.println("Invalid Date Format. Please enter correct format.");
			}
		}

		String fileName = productName + " - "; // licensee name derived from email address
		// ".*@" is replaced before "@" so a company-wide pattern reads "Company License for
		// <domain>" rather than having its "@" turned into " at ". A remaining ".*" becomes "Demo
		// License".
		fileName = fileName + emailAddress.replaceAll("\\.\\*@", "Company License for ").replaceAll("@", " at ").replaceAll("\\.\\*", "Demo License");
		fileName = fileName + " with validity of " + startDate + " to " + endDate + " and maintenance until " + maintenanceEdDate;

		License license = new License(startDate, endDate,maintenanceEdDate, emailAddress, productName);

		// The first command-line argument is required. Without it, indexing args throws before
		// anything is written.
		String privateKeyFileName = args[0];
		FileInputStream privateKeyInputStream = new FileInputStream(privateKeyFileName);
		// The output path is relative to the current working directory, and the name includes the
		// product, licensee and all three dates.
		license.writeLicense(privateKeyInputStream, new FileOutputStream("./" + fileName));
	}
}
