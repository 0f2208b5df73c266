/*
 * Holds the licensing status of a running server as mutable state: trial and grace day counts, two
 * property sets, the current LicenseEntry, four status flags and three calendar dates. Every
 * member is a plain accessor, and only the two property setters copy their input instead of
 * storing the reference.
 */
package coldfusion.license;

import java.util.Calendar;
import java.util.Properties;

public class LicenseState
{
  /**
   * Defaults to 30 until setTrialDays replaces it.
   */
  private int trialDays = 30;

  private int graceDays = 0;

  /**
   * Null until setServerProps is called, so readers must handle null.
   */
  private Properties serverProps = null;

  private Properties appProps = null;

  private LicenseEntry license = null;

  private boolean activated = false;

  private boolean expired = false;

  private boolean locked = false;

  private boolean registered = false;

  /**
   * Each date is null until set and is stored by reference, so changing the passed Calendar later
   * also changes the stored date.
   */
  private Calendar startDate = null;

  private Calendar endDate = null;

  private Calendar lastCheck = null;

  public int getTrialDays()
  {
    return this.trialDays;
  }
  public void setTrialDays(int trialDays) {
    this.trialDays = trialDays;
  }

  public int getGraceDays() {
    return this.graceDays;
  }
  public void setGraceDays(int graceDays) {
    this.graceDays = graceDays;
  }

  public Properties getServerProps() {
    return this.serverProps;
  }
  public void setServerProps(Properties properties) {
    // Copies the entries into a fresh Properties so later changes to the caller's object do not
    // show here; putAll copies no default properties of the argument, and a null argument throws
    // NullPointerException.
    this.serverProps = new Properties();
    this.serverProps.putAll(properties);
  }

  public Properties getAppProps() {
    // Returns the internal copy itself, so changes made through the result do alter this state.
    return this.appProps;
  }
  public void setAppProps(Properties properties) {
    this.appProps = new Properties();
    this.appProps.putAll(properties);
  }

  public LicenseEntry getLicense() {
    return this.license;
  }
  public void setLicense(LicenseEntry license) {
    this.license = license;
  }

  public boolean isActivated() {
    return this.activated;
  }
  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  public boolean isExpired() {
    return this.expired;
  }
  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public boolean isLocked() {
    return this.locked;
  }
  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isRegistered() {
    return this.registered;
  }
  public void setRegistered(boolean registered) {
    this.registered = registered;
  }

  public Calendar getStartDate() {
    return this.startDate;
  }
  public void setStartDate(Calendar startDate) {
    this.startDate = startDate;
  }

  public Calendar getEndDate() {
    return this.endDate;
  }
  public void setEndDate(Calendar endDate) {
    this.endDate = endDate;
  }

  public Calendar getLastCheck() {
    return this.lastCheck;
  }
  public void setLastCheck(Calendar lastCheck) {
    this.lastCheck = lastCheck;
  }
}
