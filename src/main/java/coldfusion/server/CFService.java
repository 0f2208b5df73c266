package coldfusion.server;

public class CFService {
  //the server's root folder, the one holding lib/ and logs/
  public static String getRoot() {
    return System.getProperty("coldfusion.rootDir");
  }
}
