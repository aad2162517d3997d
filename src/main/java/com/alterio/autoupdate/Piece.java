/*
 * Byte range of the download, start to end inclusive, with pos as the next byte to fetch; every
 * accessor locks the piece because loaders and the saving timer share it across threads.
 */
package com.alterio.autoupdate;

public class Piece {
  private long start, pos, end;

  public Piece(long start, long pos, long end) {
    this.start = start;
    this.pos = pos;
    this.end = end;
  }

  /**
   * Splits off the upper half when more than 10240 bytes remain: pos 0 and end 20000 keep 0-9999
   * here and return 10000-20000; otherwise it returns null.
   */
  public Piece cutPiece() {
    synchronized (this) {
      long tmp = end - pos;
      if (tmp > 10240) {
        long s = (long) (pos + Math.ceil(tmp / 2));
        long e = end;
        end = s - 1;
        return new Piece(s, s, e);
      }
      return null;
    }
  }

  public long getEnd() {
    synchronized (this) {
      return end;
    }
  }

  public long getPos() {
    synchronized (this) {
      return pos;
    }
  }

  public long getStart() {
    synchronized (this) {
      return start;
    }
  }

  public void setEnd(long end) {
    synchronized (this) {
      this.end = end;
    }
  }

  public void setPos(long pos) {
    synchronized (this) {
      this.pos = pos;
    }
  }

  public void setStart(long start) {
    synchronized (this) {
      this.start = start;
    }
  }
}
