/*
 * Wraps a byte array and an offset into it; the byte at offset is the entry count, and the bytes
 * after it are pairs of code and argument. toString turns the codes into symbols and writes the
 * argument before code 3.
 */
package app.runlength;

public class RunLengthPattern {
  byte[] data;
  int offset;

  RunLengthPattern(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  public int getCount() {
    return data[offset];
  }

  /**
   * Entry n sits at offset + 2n + 1. For example, with offset 10 and n = 1, the code is at 13 and
   * the argument at 14. Bytes are signed, so stored values above 127 read as negative.
   */
  public int getCode(int n) {
    return data[offset + n * 2 + 1];
  }

  public int getArg(int n) {
    return data[offset + n * 2 + 2];
  }

  @Override
  public String toString() {
    int count = getCount();
    StringBuffer buf = new StringBuffer(count * 2);
    for (int i = 0; i < count; i++) {
      int code = getCode(i);
      char c;
      switch (code) {
      case 0:
        c = '[';
        break;
      case 1:
        c = '.';
        break;
      case 2:
        c = '*';
        break;
      case 3:
        buf.append(getArg(i));
        c = ';';
        break;
      default:
        c = '_';
        break;
      }
      buf.append(c);
    }
    return buf.toString();
  }
}
