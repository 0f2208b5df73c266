/*
 * Checks that LicenseEntry.matches compares level, seat count and version, and ignores the fourth
 * constructor argument.
 */
package coldfusion.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseEntryTest {
  @Test
  public void matchesComparesTypeSeatsAndVersion() {
    LicenseEntry entry = new LicenseEntry(LicenseEntry.LEVEL_ENTERPRISE, 4, LicenseEntry.VERSION_14, false);
    // Differs only in the last argument, yet still matches.
    assertTrue(entry.matches(new LicenseEntry(LicenseEntry.LEVEL_ENTERPRISE, 4, LicenseEntry.VERSION_14, true)));
    // Each of these changes exactly one field, so each must fail to match.
    assertFalse(entry.matches(new LicenseEntry(LicenseEntry.LEVEL_STANDARD, 4, LicenseEntry.VERSION_14, false)));
    assertFalse(entry.matches(new LicenseEntry(LicenseEntry.LEVEL_ENTERPRISE, 2, LicenseEntry.VERSION_14, false)));
    assertFalse(entry.matches(new LicenseEntry(LicenseEntry.LEVEL_ENTERPRISE, 4, LicenseEntry.VERSION_13, false)));
  }
}
