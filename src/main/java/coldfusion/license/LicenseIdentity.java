package coldfusion.license;

import coldfusion.license.UsageAnalytics.utils.MachineUuid;

/**
 * The machine's licence identifiers, as the usage code reports them.
 * Its message bundle (LicenseIdentity.properties) holds the LicenseDataLog texts.
 */
public class LicenseIdentity {
  private final MachineUuid machineUuid = new MachineUuid();
  private String identifier = null;

  public String getIdentifier() {
    if (this.identifier == null) this.identifier = this.machineUuid.computeUuid();
    return this.identifier;
  }

  //ties the identifier to the install folder, so two installs on one machine differ
  public String getSecondaryIdentifier() {
    return this.machineUuid.rootUuid(getIdentifier());
  }
}
