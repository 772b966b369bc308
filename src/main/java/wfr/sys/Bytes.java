/*
 * Wraps a byte array by reference, so BinaryData can tell in-memory entries from file names.
 */
package wfr.sys;

import java.io.Serializable;

public class Bytes implements Serializable {

  private static final long serialVersionUID = 5631251665827046907L;

  private byte[] bts = null;

  public Bytes(byte[] bytes) {
    bts = bytes;
  }

  public byte[] getBytes() {
    return bts;
  }
}
