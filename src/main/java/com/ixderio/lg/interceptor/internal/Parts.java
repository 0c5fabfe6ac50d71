/*
 * A list of Part objects, backed by ArrayList with a default capacity of 3, with static codecs
 * over the package's data streams. serialize writes a part count, then for each part its type,
 * encoding and ID strings, a metadata count with key and value strings, and its content bytes;
 * deserialize reads that layout back as PartBytes. send instead writes a flags word before the
 * strings and writes metadata only when the flag is set. Content reaches the stream through
 * PartContent, which forwards every byte array to the stream returned by writeBytes.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.sdk.IPartContent;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.Part;
import com.ixderio.lg.interceptor.sdk.PartBytes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Parts extends ArrayList {

  public Parts() {
    super(3);
  }

  public Parts(int initial_capacity) {
    super(initial_capacity);
  }

  /**
   * Per part: a flags word with PART_METADATA set when metadata is present, the three strings, the
   * metadata block only when flagged, then the content.
   */
  static void send(DataOutputStream out, java.util.List parts)
          throws Exception {
    int size = parts.size();
    out.writeUnsignedInt(size);

    for (int i = 0; i < size; i++) {
      Part part = (Part) parts.get(i);
      java.util.Map metaData = part.getMetaData();
      // Null and empty metadata both leave the flag clear, so neither gets a metadata block.
      boolean hasMetaData = (metaData != null) && !metaData.isEmpty();
      int flags = 0;

      if (hasMetaData) {
        flags |= IAgentEventConstants.PART_METADATA;
      }
      out.writeUnsignedInt(flags);

      out.writeUTF(part.getContentType());
      out.writeUTF(part.getContentEncoding());
      out.writeUTF(part.getContentID());
      if (hasMetaData) {
        out.writeUnsignedInt(metaData.size());
        java.util.Iterator it = metaData.entrySet().iterator();
        while (it.hasNext()) {
          java.util.Map.Entry ent = (java.util.Map.Entry) it.next();
          // Keys and values are written as their toString text.
          out.writeUTF(ent.getKey().toString());
          out.writeUTF(ent.getValue().toString());
        }
      }

      // Each part's content goes to its own stream from writeBytes, which is closed after
      // writeContentTo returns and before the next part starts.
      OutputStream partContent = out.writeBytes();
      part.writeContentTo(new PartContent(partContent));
      partContent.close();
    }
  }

  /**
   * Adapts an output stream to IPartContent: mutable and immutable bytes are both written straight
   * through, giveXmlInfoSet writes nothing, and getOutputStream ignores its arguments and returns
   * the same stream.
   */
  private static class PartContent implements IPartContent {

    private final OutputStream itsBytesOutputStream;

    PartContent(OutputStream partContent) {
      itsBytesOutputStream = partContent;
    }

    public void giveMutableBytes(byte[] bs) throws IOException {
      itsBytesOutputStream.write(bs);
    }

    public void giveMutableBytes(byte[] bs, int offset, int length)
      throws IOException
    {
      itsBytesOutputStream.write(bs, offset, length);
    }

    public void giveImmutableBytes(byte[] bs) throws IOException {
      itsBytesOutputStream.write(bs);
    }

    public void giveImmutableBytes(byte[] bs, int offset, int length)
      throws IOException
    {
      itsBytesOutputStream.write(bs, offset, length);
    }

    public void giveXmlInfoSet(IXmlInfoSet infoSet, boolean copy) {
    }

    public OutputStream getOutputStream(boolean mutable, int size) {
      return itsBytesOutputStream;
    }
  }

  /**
   * Serializes a list of parts to a stream.
   *
   * @param out - an output stream
   * @param parts - a list of com.ixderio.lg.interceptor.sdk.Part
   */
  public static void serialize(DataOutputStream out, java.util.List parts)
    throws Exception
  {
    int size = parts.size();
    out.writeUnsignedInt(size);

    for (int i=0; i<size; i++) {
      Part part = (Part)parts.get(i);

      out.writeUTF(part.getContentType());
      out.writeUTF(part.getContentEncoding());
      out.writeUTF(part.getContentID());
      java.util.Map metaData = part.getMetaData();
      // A count is always written, 0 when there is no metadata, so every part has a count field at
      // this position.
      if ((metaData == null) || metaData.isEmpty()) {
        out.writeUnsignedInt(0);
      }
      else
      {
        out.writeUnsignedInt(metaData.size());
        java.util.Iterator it = metaData.entrySet().iterator();
        while (it.hasNext()) {
          java.util.Map.Entry ent = (java.util.Map.Entry)it.next();
          out.writeUTF(ent.getKey().toString());
          out.writeUTF(ent.getValue().toString());
        }
      }
      OutputStream partContent = out.writeBytes();
      part.writeContentTo(new PartContent(partContent));
      partContent.close();
    }
  }

  /**
   * Deserializes a list of parts from a stream.
   *
   * @param in   - an input stream
   * @param level- metadata deserialization control (a positive value reads metadata)
   * @return - a list of com.ixderio.lg.interceptor.sdk.Part, or null if there are none
   */
  public static Parts deserialize(DataInputStream in, int level)
    throws IOException
  {
    // A count of zero returns null rather than an empty list, so callers must check for null.
    int size = in.readUnsignedInt();
    if (size == 0) {
      return null;
    }

    Parts parts = new Parts(size);
    while (size-- > 0) {
      String ctype = in.readUTF();
      String encoding = in.readUTF();
      String cid = in.readUTF();
      java.util.Map metaData = null;
      // With level 0 or below, no metadata count is read and metaData stays null.
      if (level > 0) {
        int mdCount = in.readUnsignedInt();
        // A count of 0 leaves metaData null rather than an empty map.
        if (mdCount > 0) {
          metaData = new java.util.HashMap();
          while (mdCount-- > 0) {
            String k = in.readUTF();
            String v = in.readUTF();
            metaData.put(k, v);
          }
        }
      }
      byte[] pdata = in.readBytes();

      // Every part comes back as PartBytes holding the raw content bytes, whatever Part type was
      // written.
      PartBytes part = new PartBytes(pdata, ctype, encoding, cid);
      part.setMetaData(metaData);
      parts.add(part);
    }
    return parts;
  }
}
