/*
 * Holds one license record as plain mutable state: product name and serial, numeric product, plan
 * and type codes, seat count, version, server type and vendor, a set of boolean flags, an expiry
 * date and an optional parent entry. Package-private constructors each fill a different subset of
 * fields, and some derive values on creation: buildDays from productCode, deployment from
 * serverType, and demo from the plan code. After construction everything is read and changed
 * through plain accessors, matches compares three fields, and toString joins a fixed field list
 * with "|". A static block sets DEFAULT_LANGUAGE from the JVM's user.language property when the
 * class loads.
 */
package coldfusion.license;

import java.util.Calendar;

public class LicenseEntry
{
  public static final int LEVEL_STANDARD = 1;
  public static final int LEVEL_ENTERPRISE = 2;
  public static final int LEVEL_TRIAL = 3;
  public static final int LEVEL_DEVELOPER = 4;
  public static final String DEVELOPER_EDITION = "Developer";
  public static final int PLAN_BASIC = 1;
  public static final int PLAN_PLUS = 2;
  public static final int PLAN_PRO = 3;
  public static final int PLAN_TEAM = 4;
  public static final int PLAN_SITE = 5;
  public static final int PLAN_CLUSTER = 6;
  public static final int CODE_FOUR = 4;
  public static final int CODE_FIVE = 5;
  public static final int CODE_SIX = 6;
  public static final int CODE_SEVEN = 7;
  public static final int CODE_EIGHT = 8;
  public static final int CODE_NINE = 9;
  public static final int CODE_TEN = 10;
  public static final int CODE_ELEVEN = 11;
  public static final int CODE_TWELVE = 12;
  public static final int CODE_THIRTEEN = 13;
  public static final int CODE_FOURTEEN = 14;
  /**
   * The _ALT constants carry the same values as CODE_FOURTEEN, CODE_THIRTEEN and CODE_TWELVE, so a
   * comparison against either name behaves the same.
   */
  public static final int CODE_FOURTEEN_ALT = 14;
  public static final int CODE_THIRTEEN_ALT = 13;
  public static final int CODE_TWELVE_ALT = 12;
  public static final int MAX_DAYS = 39;
  /**
   * Version constants scale the major number by one million, the same factor the three-argument
   * constructor divides productCode by, so 14000000 / 1000000 gives 14.
   */
  public static final int VERSION_14 = 14000000;
  public static final int VERSION_13 = 13000000;
  public static final int VERSION_12 = 12000000;
  public static final String UNKNOWN_SERVER = "unknown";
  public static final String SERVER_STANDALONE = "standalone";
  public static final String SERVER_JRUN = "jrun";
  public static final String SERVER_WEBSPHERE = "websphere";
  public static final String SERVER_SUNONE = "sunone";
  public static final String SERVER_ORACLE = "oracle";
  public static final String SERVER_WEBLOGIC = "weblogic";
  public static final String DEFAULT_SERVER = "unknown";
  public static final String DEPLOY_STANDALONE = "standalone";
  public static final String SERVER_MACROMEDIA = "macromedia";
  public static final String SERVER_IBM = "ibm";
  public static final int CHANNEL_FREE = 1;
  public static final int CHANNEL_PAID = 2;
  public static final String LANG_EN = "en";
  public static final String LANG_JA = "ja";
  /**
   * Not final, because the static initializer at the bottom of the class may replace "en" with the
   * JVM's user.language value.
   */
  public static String DEFAULT_LANGUAGE = "en";
  public static final String LOCALE_UNIVERSAL = "universal";
  /**
   * True unless the entry was built through the boolean constructor with false; no setter changes
   * it afterwards.
   */
  private boolean active = true;

  private String productName;

  private String serial;

  private int productCode;
  private int planCode;
  private int licenseCount;
  private int licenseType;

  private boolean subscription = false;

  private boolean demo = false;

  private boolean online = false;

  private int version = 0;

  private int seatCount = 0;

  private boolean proxy = false;

  private boolean evaluation = false;

  private int counter = 0;

  private int subtype = 0;

  private String serverType = "unknown";

  private String serverVendor = "unknown";

  /**
   * The value 1 matches the standalone case in the eight-argument constructor, which stores 2 for
   * any other server type; constructors that skip serverType keep 1 alongside the "unknown" server
   * type.
   */
  private int deployment = 1;

  private int revision = 0;

  private boolean annual = false;

  private boolean expiring = false;

  private String locale = "universal";

  private boolean checked = false;

  private Calendar expiry = null;

  private int buildDays = 0;

  private boolean multiUser = false;

  private LicenseEntry parent;

  public boolean isChecked()
  {
    return this.checked;
  }
  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public String getLocale() {
    return this.locale;
  }
  public void setLocale(String locale) {
    this.locale = locale;
  }

  public boolean isExpiring() {
    return this.expiring;
  }
  public void setExpiring(boolean expiring) {
    this.expiring = expiring;
  }

  public Calendar getExpiry() {
    return this.expiry;
  }
  public void setExpiry(Calendar expiry) {
    this.expiry = expiry;
  }

  /**
   * Only active is set here; every other field keeps its declared default.
   */
  LicenseEntry(boolean active) {
    this.active = active;
  }

  LicenseEntry(int buildDays, int seatCount) {
    this.active = true;
    this.buildDays = buildDays;
    this.seatCount = seatCount;
  }

  /**
   * Leaves active at its default of true and deployment at 1, since serverType stays "unknown" and
   * nothing recomputes deployment.
   */
  LicenseEntry(int licenseType, int seatCount, int version, boolean subscription) {
    this.licenseType = licenseType;
    this.seatCount = seatCount;
    this.version = version;
    this.subscription = subscription;
  }

  /**
   * serverType must not be null, because equals is called on it to derive deployment and a null
   * would throw NullPointerException.
   */
  LicenseEntry(int licenseType, int seatCount, int version, String serverType, String serverVendor, boolean subscription, boolean multiUser, LicenseEntry parent)
  {
    this.licenseType = licenseType;
    this.seatCount = seatCount;
    this.version = version;
    this.serverType = serverType;
    this.serverVendor = serverVendor;
    this.subscription = subscription;
    this.multiUser = multiUser;
    this.parent = parent;
    // Only exactly "standalone" gives 1; "jrun", "unknown" or a different letter case all give 2.
    this.deployment = (serverType.equals("standalone") ? 1 : 2);
  }

  LicenseEntry(String productName, String serial, int productCode, int planCode, int licenseCount, int licenseType)
  {
    this.productName = productName;
    this.serial = serial;
    this.productCode = productCode;
    this.planCode = planCode;
    this.licenseCount = licenseCount;
    this.licenseType = licenseType;

    // Integer division drops the last two digits, so productCode 1234 gives buildDays 12 and any
    // code below 100 gives 0.
    this.buildDays = (productCode / 100);
    // Plan code 9 is the only value that turns demo on here; setDemo can still change it later.
    if (this.planCode == 9)
      this.demo = true;
  }

  LicenseEntry(String productName, int productCode, int licenseType)
  {
    this.productName = productName;
    this.productCode = productCode;
    this.licenseType = licenseType;
    // Divides by one million instead of by 100, so productCode 14000000 gives 14 and anything
    // below 1000000 gives 0.
    this.buildDays = (productCode / 1000000);
  }

  /**
   * Only licenseType, seatCount and version are compared; serial, server fields and flags are
   * ignored, and a null argument throws NullPointerException.
   */
  public boolean matches(LicenseEntry other)
  {
    return (this.licenseType == other.getLicenseType()) && (this.seatCount == other.getSeatCount()) && (this.version == other.getVersion());
  }

  public void setSubscription(boolean subscription)
  {
    this.subscription = subscription;
  }

  public boolean isSubscription()
  {
    return this.subscription;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public String getSerial() {
    return this.serial;
  }

  public void setSeatCount(int seatCount) {
    this.seatCount = seatCount;
  }

  public int getSeatCount() {
    return this.seatCount;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    return this.version;
  }

  /**
   * Changing the server type here does not recompute deployment; call setDeployment as well to
   * keep the two consistent.
   */
  public void setServerType(String serverType) {
    this.serverType = serverType;
  }

  public String getServerType() {
    return this.serverType;
  }

  public void setDeployment(int deployment) {
    this.deployment = deployment;
  }

  public int getDeployment() {
    return this.deployment;
  }

  public void setServerVendor(String serverVendor) {
    this.serverVendor = serverVendor;
  }

  public String getServerVendor() {
    return this.serverVendor;
  }

  public int getProductCode() {
    return this.productCode;
  }

  public int getPlanCode() {
    return this.planCode;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public int getRevision() {
    return this.revision;
  }

  public void setAnnual(boolean annual) {
    this.annual = annual;
  }

  public boolean isAnnual() {
    return this.annual;
  }

  public int getLicenseCount() {
    return this.licenseCount;
  }

  public int getLicenseType() {
    return this.licenseType;
  }

  public int getBuildDays() {
    return this.buildDays;
  }

  public void setMultiUser(boolean multiUser) {
    this.multiUser = multiUser;
  }

  public boolean isMultiUser() {
    return this.multiUser;
  }

  public void setParent(LicenseEntry parent) {
    this.parent = parent;
  }

  public LicenseEntry getParent()
  {
    return this.parent;
  }

  public void setProxy(boolean proxy) {
    this.proxy = proxy;
  }

  public boolean isProxy() {
    return this.proxy;
  }

  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;
  }

  public boolean isEvaluation() {
    return this.evaluation;
  }

  public void setCounter(int counter) {
    this.counter = counter;
  }

  public int getCounter() {
    return this.counter;
  }

  public void setDemo(boolean demo) {
    this.demo = demo;
  }

  public boolean isDemo() {
    return this.demo;
  }

  public void setOnline(boolean online) {
    this.online = online;
  }

  public boolean isOnline() {
    return this.online;
  }

  public void setSubtype(int subtype) {
    this.subtype = subtype;
  }

  public int getSubtype() {
    return this.subtype;
  }

  /**
   * Twelve fields are joined in a fixed order, and a null productName or serial prints as "null";
   * flags other than subscription and the parent entry are left out.
   */
  @Override
  public String toString() {
    return this.active + "|" + this.productName + "|" + this.serial + "|" + this.seatCount + "|" + this.version + "|" + this.serverType + "|" + this.serverVendor + "|" + this.productCode + "|" + this.planCode + "|" + this.licenseCount + "|" + this.licenseType + "|" + this.subscription;
  }

  /**
   * Runs once when the class loads; a null property or the value "ja" leaves "en" in place, so
   * "de" becomes the default while "ja" falls back to "en".
   */
  static
  {
    String str = System.getProperty("user.language");

    if ((str != null) && (!str.equals("ja"))) {
      DEFAULT_LANGUAGE = str;
    }
  }
}
