package coldfusion.serverless;

import java.io.File;

/** A file's content held in memory: null until something is written. */
public class InMemoryFile {
  private byte[] content = null;

  //the content stands for the file at path, which the caller persists itself
  public InMemoryFile(String path, File file) {
  }

  public byte[] read() {
    return this.content;
  }

  public void write(byte[] content) {
    this.content = content;
  }
}
