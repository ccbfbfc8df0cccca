package unnamed;

public class Base64 {

   /**
    * The 64 valid Base64 values.
    */
   static final char[] ALPHABET = {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
      'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
      'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
   };

   /**
    * Encodes a byte array into Base 64 format. A line break is inserted
    * after every 60 output characters.
    *
    * @param inBytes  An array containing the bytes to be encoded.
    *
    * @return A string containing the original array encoded as Base64.
    */
   static public String encode(byte[] inBytes){
      return encodeInto(inBytes,0,inBytes.length,null).toString();
   }//end encode

   /**
    * Encodes a byte array into Base 64 format. A line break is inserted
    * after every 60 output characters.
    *
    * @param inBytes  An array containing the bytes to be encoded.
    * @param offset   start encoding at this offset
    * @param length   number of 8 bit bytes to encode.
    * @param outBuffer the buffer to append to, or null for a new one
    *
    * @return The buffer holding the original bytes encoded as Base64.
    */
    static public StringBuffer encodeInto(
       byte[] inBytes,
       int offset,
       int length,
       StringBuffer outBuffer
       ) {
       // Starting capacity of about 1.5 times the input size; Base64 needs 4/3 plus line breaks,
       // so the buffer may still grow.
       if (outBuffer == null) {
          outBuffer = new StringBuffer(inBytes.length * 3 / 2);
       }//end if

       // Position within inBytes
       int sourceIndex = offset;

       // Per byte positions
       int b0;
       int b1;
       int b2;
       int bitBuff;
       int lineLen = 0;

       // Loop through input, grouping by 3s as much as possible leaving a
       // couple leftover bytes
       int stop = offset + length - 3;
       while (sourceIndex <= stop) {
          // Collect the three bytes
          // Mask each by 255 to prevent sign extension.
          // Left shift each as appropriate.
          b0 = inBytes[sourceIndex++] & 255;
          b1 = inBytes[sourceIndex++] & 255;
          b2 = inBytes[sourceIndex++] & 255;
          // Packs three bytes into 24 bits, which are then cut into four 6-bit alphabet indexes,
          // for example 0x4D,0x61,0x6E giving "TWFu".
          bitBuff = (b0 << 16) | (b1 << 8) | b2;

          outBuffer.append(ALPHABET[(bitBuff >> 18) & 0x3F]);
          outBuffer.append(ALPHABET[(bitBuff >> 12) & 0x3F]);
          outBuffer.append(ALPHABET[(bitBuff >> 6) & 0x3F]);
          outBuffer.append(ALPHABET[(bitBuff) & 0x3F]);
          lineLen += 4;
          // Every 15 groups (60 characters) a CRLF is added; output that is an exact multiple of
          // 60 ends with one.
          if (lineLen >= 60) {
             lineLen = 0;
             outBuffer.append("\r\n");
          }//end if
       }

       // One or two more bytes to go?
       if (sourceIndex == (offset + length - 2)) {
          // Two bytes left over
          b0 = inBytes[sourceIndex++] & 255;
          b1 = inBytes[sourceIndex++] & 255;
          bitBuff = (b0 << 16) | (b1 << 8);

          // One pad character for two leftovers
          outBuffer.append(ALPHABET[(bitBuff >> 18) & 0x3F]).append(
             ALPHABET[(bitBuff >> 12) & 0x3F]).append(
             ALPHABET[(bitBuff >> 6) & 0x3F]).append("=");
       } else if (sourceIndex == (offset + length - 1)) {
          // One byte left over
          b0 = inBytes[sourceIndex++] & 255;
          bitBuff = (b0 << 16);
          outBuffer.append(ALPHABET[(bitBuff >> 18) & 0x3F]).append(
             ALPHABET[(bitBuff >> 12) & 0x3F]).append("==");
       }//end if
       return outBuffer;
    }

} // end class base64
