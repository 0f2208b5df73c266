package coldfusion.serverless;

import java.io.ByteArrayOutputStream;

/** Collects bytes and puts them into an InMemoryFile when closed. */
public class InMemoryOutputStream extends ByteArrayOutputStream {
  private final InMemoryFile file;

  public InMemoryOutputStream(InMemoryFile file) {
    this.file = file;
  }

  @Override
  public void close() {
    this.file.write(toByteArray());
  }
}
