/*
 * Holds two shared string constants, a payment-info prefix and a version label.
 */
package broker;

public class AppConstants {
	public static final String paymentInfoPrefix = "payment_info_";

	public static final String version = "3.1.7";
}
