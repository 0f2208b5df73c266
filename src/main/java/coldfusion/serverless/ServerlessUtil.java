package coldfusion.serverless;

public class ServerlessUtil {
  //on AWS Lambda the usage log stays in memory
  public static boolean isLambdaEnv() {
    return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
  }
}
