/*
 * Names three cloud platforms as plain constants.
 */
package coldfusion.license.UsageAnalytics.utils;

public enum CloudType {
  GoogleCloud,
  AWS,
  AZURE
}
