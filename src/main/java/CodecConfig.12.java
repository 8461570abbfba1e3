/*
 * Static helpers for decoding, reading data, drawing and saving. Bit-tree readers decode lengths
 * and multi-bit values. Little-endian stream readers rebuild nested primitive arrays and a string
 * table, and count consumed bytes in bytesRead2. readStringTable must run before getString2 or
 * loadStringCache, which can then turn the raw bytes into a String array. Record-store helpers
 * keep one record per store. fillBufferWith must fill the shared 256-pixel buffer before
 * fillTintedRect draws from it, while blendAdd and blendMultiply combine RGB arrays with
 * per-channel clamping.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CodecConfig extends Canvas implements Constants, Runnable {
   public static  int cursorX;
   public static  int cursorY;
   private static  int[] pixelBuffer;
   private static  byte[] cinematicFlags;
   private static  int[] counters;
   private static  boolean effectActive;
   private static  boolean bannerShown;
   private static  boolean flagN;
   private static  TileLayer mainSprite;
   public static SoundEngine hudLayer;
   public static SoundEngine gameFont;
   public static  String versionText;
   private static  String[] labels;
   static  Image logoImage;
   /**
    * Running count of bytes consumed by readByte and readFully, including those made by
    * readUShort, readInt and readArrayValue.
    */
   private static  int bytesRead2;
   /**
    * Compared against "UTF-8" in getString2, so it must be set before any string lookup; while it
    * is null the lookup throws inside the try and returns null.
    */
   private static String encoding;
   private static  byte[] stringBytes;
   private static  int[] stringOffsets;
   /**
    * Non-null only between openStore and closeStore; readRecord and writeRecord always close it
    * before returning.
    */
   private static RecordStore recordStore = null;
   private static int fillValue;
   /**
    * 256 entries, enough for one 16x16 tile, all holding fillValue once fillBufferWith has run.
    */
   private static int[] fillBuffer = null;

   // Decodes a length: a choice bit selects the low or mid tree per position state, else the high tree.
   private static int decodeLength(int base, int posState) {
      // Each position state owns 8 slots in the low and mid tables; mid results add 8 and high
      // results add 16, so with choice bits 1 then 1 and a high-tree value of 5 the length is 21.
      return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3) : (decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3) : 16 + decodeBitTree(base + 258, 8));
   }

   // Reads numBits bits least significant first, walking the probability tree at base.
   private static int readBits(int base, int numBits) {
      // node starts at 1 and doubles plus the bit each step, so probability slots base+1 up to
      // base+2^numBits-1 are visited; for numBits 3 and bits 1,0,1 the nodes are 3, 6, 13 and
      // result is 1|0|4 = 5.
      int node = 1;
      int result = 0;

      for(int i = 0; i < numBits; ++i) {
         int bit = decodeBit(base + node);
         node = (node << 1) + bit;
         result |= bit << i;
      }

      return result;
   }


   /**
    * The clip, shape and line helpers that follow forward their arguments unchanged to the
    * matching Graphics call.
    */
   static final int getClipX(Graphics g) {
      return g.getClipX();
   }

   static final int getClipY(Graphics g) {
      return g.getClipY();
   }

   static final int getClipWidth(Graphics g) {
      return g.getClipWidth();
   }

   static final int getClipHeight(Graphics g) {
      return g.getClipHeight();
   }

   static final void clipRect(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}
   
   static final void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   static final void fillRect(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   static final void drawRect(Graphics g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

	static final void fillArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImage(Graphics g, Image image, int x, int y,
			int index, boolean isMIDP2) {
		try {
			// Always anchored top-left; index and isMIDP2 are not used, and any exception from the
			// draw is swallowed so the frame carries on.
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception localException) {
		}
	}

   static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

  
	static final void drawPixels(Graphics g, int[] pixels, int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha, boolean componentSizeCheck, int transform,
			int reserved, boolean useMIDP2method) {
		// Only processAlpha among the flags reaches drawRGB; with transform 0 the pixel array is
		// drawn as given.
		if (transform != 0x0) {
			int srcLength = 0;
			// With bit 4 set, width becomes the old height, scanlength follows it, and the old
			// scanlength is passed as the height to transformPixels. Afterwards height becomes the
			// old width, so a w-by-h request is drawn h wide and w tall.
			if ((transform & 4) != 0) {
				srcLength = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}
			pixels = TileLayer
					.transformPixels(pixels, width, height, transform, null);
			if ((transform & 4) != 0)
				height = srcLength;
		}
		g.drawRGB(pixels, offset, scanlength, x, y, width, height,
				processAlpha);
	}

   public static final void readImagePixels(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
      image.getRGB(rgb, offset, scanlength, x, y, width, height);
   }

   static short readShort(byte[] buffer, int offset) {
      int index = offset + 1;
      // Little-endian: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more yields a
      // negative short.
      short value = (short)((buffer[offset] & 255) | (buffer[index++] & 255) << 8);
      return value;
   }

 
   /**
    * Reads one tagged value and returns null if any read throws. The tag's high nibble is typeId,
    * its low three bits are kind, and bit 3 selects a 16-bit size instead of an 8-bit one.
    */
   private static Object readArrayValue(InputStream data) {
      Object object = null;

      try {
         int tag = readByte(data);
         int typeId = tag >> 4;
         int kind = tag & 7;
         // Example: tag 0x12 gives typeId 1, kind 2 and an 8-bit size, so the result is an int[]
         // filled from sign-extended 16-bit values.
         int size = (tag & 8) != 0 ? readUShort(data) : readByte(data);
         switch(kind) {
         case 0:
            byte[] byteArray = new byte[size];

            for(int i = 0; i < size; ++i) {
               byteArray[i] = (byte)readByte(data);
            }

            object = byteArray;
            break;
         case 1:
            short[] shortArray = new short[size];
            if(typeId == 0) {
               for(int i = 0; i < size; ++i) {
                  // With typeId 0 each element is one byte, sign-extended through the byte cast.
                  shortArray[i] = (byte)readByte(data);
               }
            } else {
               for(int i = 0; i < size; ++i) {
                  shortArray[i] = (short)readUShort(data);
               }
            }

            object = shortArray;
            break;
         case 2:
            int[] intArray = new int[size];
            if(typeId == 0) {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = (byte)readByte(data);
               }
            } else if(typeId == 1) {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = (short)readUShort(data);
               }
            } else {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = readInt(data);
               }
            }

            object = intArray;
            break;
         // Kinds 3 to 7 build nested arrays: kind & 3 picks byte, short or int elements (3 falls
         // to int), typeId 2 gives a two-level array and any other a three-level one, and each
         // element is read recursively with its own tag.
         default:
            Object[] array;
            switch(kind & 3) {
            case 0:
               array = typeId == 2 ? (Object[])(new byte[size][]) : (Object[])(new byte[size][][]);
               break;
            case 1:
               array = typeId == 2 ? (Object[])(new short[size][]) : (Object[])(new short[size][][]);
               break;
            default:
               array = typeId == 2 ? (Object[])(new int[size][]) : (Object[])(new int[size][][]);
            }

            for(int i = 0; i < size; ++i) {
               array[i] = readArrayValue(data);
            }

            object = array;
         }
      } catch (Exception ignored) {
      }

      return object;
   }

   private static int readByte(InputStream data) throws IOException {
      int value = data.read();
      // End of stream (-1) is returned to the caller but not counted.
      if (value >= 0) {
         ++bytesRead2;
      }

      return value;
   }

	private static int readUShort(InputStream data) throws IOException {
		int value = (readByte(data) & 255) | (readByte(data) & 255) << 8;
		return value;
	}

   private static int readInt(InputStream data) throws IOException {
      // Little-endian: bytes 01 02 03 04 give 0x04030201.
      int value = (readByte(data) & 255) | ((readByte(data) & 255) << 8) | ((readByte(data) & 255) << 16) | ((readByte(data) & 255) << 24);
      return value;
   }

   private static int readFully(InputStream res, byte[] buf, int off, int len) {
      int len2 = len;
      int off2 = 0;
      int bytesRead = 0;

      try {
         while(len2 > 0) {
            bytesRead = res.read(buf, off2, len2);
            len2 -= bytesRead;
            off2 += bytesRead;
         }
      } catch (Exception ignored) {
      }

      // The counter advances by the requested len and len is returned, whatever the individual
      // reads yielded.
      bytesRead2 += len;
      return len;
   }
    private static int stringCount;
    private static  int readStringTable(InputStream data) {
        try {
            stringCount = readInt(data);
            int i;
            // Entry 0 stays 0 and entries 1..count hold end offsets, so string i spans
            // stringOffsets[i] to stringOffsets[i+1] and the last offset is the total byte length.
            stringOffsets = new int[stringCount + 1];


            for(i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readInt(data);

            }

            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(data, stringBytes, 0, stringBytes.length);



        } catch (Exception ignored) {

        }

        // Bytes accounted for: the string data plus four bytes per offset slot, counting slot 0; 3
        // strings over 20 bytes give 20 + 16 = 36.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    private static  String[] cachedStrings;


   /**
    * Handles one-, two- and three-byte sequences and returns an empty string at the first
    * malformed one; for example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
    */
   private static String decodeUtf8(byte[] data, int off, int len) {
      int end = off + len;
      // One char per input byte is the most any input can need, since every sequence yields at
      // most one char.
      char[] result = new char[len];
      int charPos = 0;
      int i = off;

      while(i < end) {
         if(((char)data[i] & 128) == 0) {
            result[charPos++] = (char)data[i++];
         } else if(((char)data[i] & 224) == 224 && i + 2 < end && ((char)data[i + 1] & 192) == 128 && ((char)data[i + 2] & 192) == 128) {
            result[charPos++] = (char)(((char)data[i] & 15) << 12 | ((char)data[i + 1] & 63) << 6 | (char)data[i + 2] & 63);
            i += 3;
         } else {
            if(((char)data[i] & 192) != 192 || i + 1 >= end || ((char)data[i + 1] & 192) != 128) {
               return "";
            }

            result[charPos++] = (char)(((char)data[i] & 31) << 6 | (char)data[i + 1] & 63);
            i += 2;
         }
      }

      return new String(result, 0, charPos);
   }

    private static  String getString2(int index) {
      if(cachedStrings == null) {
         String value = null;
         int len;
         try {
            // A zero-length entry returns null rather than an empty string.
            if((len = stringOffsets[index + 1] - stringOffsets[index]) > 0) {
               if(!encoding.equals("UTF-8")) {
                  value = new String(stringBytes, stringOffsets[index], len, encoding);
               } else {
                  value = decodeUtf8(stringBytes, stringOffsets[index], len);
               }
            }

            return value;
         } catch (Exception ignored) {
            return null;
         }
      } else {
         return cachedStrings[index];
      }
   }

   private static  void loadStringCache() {
      // cachedStrings is assigned only after the loop, so each getString2 call here still decodes
      // from the raw table.
      String[] strings = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         strings[i] = getString2(i);
      }

      cachedStrings = strings;
      // The raw buffers are released once decoded; afterwards getString2 serves only from the
      // cache.
      stringOffsets = null;
      stringBytes = null;
      System.gc();
   }

   private static  void clearStringCache() {
      if(cachedStrings != null) {
         for(int i = 0; i < stringCount; ++i) {
            cachedStrings[i] = null;
         }

         cachedStrings = null;
      }

      stringOffsets = null;
      stringBytes = null;
      // Resetting the count makes any later loadStringCache build an empty array until
      // readStringTable runs again.
      stringCount = 0;
   }

   
   static String formatNumber(int num, int acc) {
      String separator = "";
      int value = num;
      // Values below 1000, negatives included, skip grouping entirely.
      if(num < 1000) {
    	  return "" + value;
      } else {
         // acc selects the group separator. Some codes group only from 10000 upward; below that
         // the separator stays empty, so 1500 with acc 2 prints "1500". Unknown codes print the
         // number ungrouped.
         switch (acc) {
            case 1:
            case 3:
            case 5:
               separator = ".";
               break;
            case 2:
            case 4:
            case 6:
            case 10:
               if(value >= 10000) {
                  separator = " ";
               }
               break;
            case 0:
            case 7:
            case 8:
            case 9:
               separator = ",";
               break;
            case 11:
            case 14:
               if(value >= 10000) {
                  separator = ".";
               }
               break;
            case 12:
            case 13:
               separator = " ";
               break;
            default:
               return "" + value;
         }

         String result = "";

         int group = value % 1000 < 0?-(value % 1000):value % 1000;
         int rest = value / 1000;
         // Groups are prefixed right to left and zero-padded to three digits; only the leading
         // group is written unpadded. With acc 0, 1234567 builds "567", ",567", "234,567" and
         // finally "1,234,567", and 1005 gives "1,005".
         while(group != 0 || rest != 0) {
            if(group < 10) {
               result = "00" + (group < 0?-group:group) + result;
            } else if(group < 100) {
               result = "0" + (group < 0?-group:group) + result;
            } else {
               result = (group < 0?-group:group) + result;
            }

            group = rest % 1000;
            if((rest /= 1000) != 0) {
               result = separator + result;
               continue;
            }
            if(group != 0) {
               result = group + separator + result;
               group = 0;
            }
         }

         return result;
      }
   }

   private static void closeStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException localRecordStoreException) {
		}
		recordStore = null;
	}

   private static void openStore(String storeName) throws RecordStoreException {
		// The second argument creates the store if it does not exist yet.
		recordStore = RecordStore.openRecordStore(storeName, true);
	}

   private static byte[] readRecord(String storeName) {
		byte[] bytesToRead = null;
		try {
			openStore(storeName);
			if (recordStore.getNumRecords() > 0) {
				// Only record 1 is ever used, so each store holds a single blob; null is returned
				// when the store is empty or access fails.
				bytesToRead = recordStore.getRecord(1);
			}
		} catch (RecordStoreException localRecordStoreException) {
			bytesToRead = null;
		}
		closeStore();
		return bytesToRead;
	}

	private static void writeRecord(String storeName, byte[] bytesToWrite,
			int offset, int length) {
		try {
			openStore(storeName);
			if (recordStore.getNumRecords() > 0) {
				// The first addRecord in a new store gets id 1, so later writes replace that same
				// record; bytes are always taken from index 0 of the array.
				recordStore.setRecord(1, bytesToWrite, 0, length);
			} else {
				recordStore.addRecord(bytesToWrite, 0, length);
			}
		} catch (RecordStoreException localRecordStoreException) {
		}
		closeStore();
	}

   public static void fillBufferWith(int color) {
      // Refilling is skipped when the color is unchanged and the buffer already exists.
      if(color != fillValue || fillBuffer == null) {
	     fillValue = color;
	     if(fillBuffer == null) {
	        fillBuffer = new int[256];
	     }
	
	     for(int i = 256; i > 0; ) {
	        fillBuffer[--i] = color;
	     }
      }
   }


   /**
    * fillBufferWith must have run first, since pixels come from fillBuffer; drawn with alpha
    * processing, so a translucent color tints what lies beneath.
    */
   public static void fillTintedRect(Graphics g, int x, int y, int width, int height) {
      int clipX1 = g.getClipX();
      int clipY1 = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // The rectangle is intersected with the current clip; an empty intersection draws nothing
      // and leaves the clip untouched.
      int intersectX = x > clipX1?x:clipX1;
      int intersectY = y > clipY1?y:clipY1;
      int intersectW = (x + width < clipX1 + clipW?x + width:clipX1 + clipW) - intersectX;
      int intersectH = (y + height < clipY1 + clipH?y + height:clipY1 + clipH) - intersectY;
      if(intersectW > 0 && intersectH > 0) {
         setClip(g, intersectX, intersectY, intersectW, intersectH);
         // Below 256 pixels the whole area fits in the buffer in one call, for example 10x20 =
         // 200, read with a scanlength equal to the width.
         if(intersectW * intersectH < 256) {
            drawPixels(g, fillBuffer, 0, intersectW, intersectX, intersectY,
							intersectW, intersectH, true, true, 0, -1, true);
         } else {
            // Larger areas are covered in 16x16 tiles drawn from the 256-entry buffer.
            int right = intersectW + intersectX;
            int bottom = intersectH + intersectY;

            // Edge tiles may extend past the area; the clip set just above trims them.
            for(int tileX = intersectX; tileX < right; tileX += 16) {
               for(int tileY = intersectY; tileY < bottom; tileY += 16) {
                  drawPixels(g, fillBuffer, 0, 16, tileX,
							tileY, 16, 16,
							true, true, 0, -1, true);
               }
            }
         }

         // Restores the caller's clip, which was replaced by the intersection.
         setClip(g, clipX1, clipY1, clipW, clipH);
      }
   }

  
    static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
        // Alpha is taken from the top byte and the RGB kept separately, so 0x80FF0000 gives alpha
        // 128 and color 0xFF0000, passed to all four edges as both end values.
        int alpha = color >>> 24;
        color &= 16777215;
        drawGradientLine(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawGradientLine(g, x, y, x, y + height, color, alpha, alpha);
        drawGradientLine(g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawGradientLine(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

   
   private static final void blendAdd(int[] src, int srcOff, int srcSkip, 
		    int numCols, int[] dst, int dstStart, int dstOff, 
		    int numRows, int numColsPerRow, int srcSkipBetweenRows, int color) {
		   int dstIdx = 0;
		   // The low byte of color becomes the alpha of every output pixel.
		   color = (color & 255) << 24;
		  
		   // Rows advance by dstOff until y equals numRows. Each row writes numColsPerRow + 1
		   // pixels to dst in sequence, stepping the source by srcSkipBetweenRows per pixel and by
		   // numCols per row.
		   for(int y = dstStart; y != numRows;  y += dstOff) {
		      int srcIdx = srcOff + srcSkip;
		  
		      for(int x = numColsPerRow; x >= 0; --x) {
		         int sr = src[srcIdx] & 16711680;
		         int sg = src[srcIdx] & '\uff00';
		         int sb = src[srcIdx] & 255;
		         int dr = dst[dstIdx] & 16711680;
		         int dg = dst[dstIdx] & '\uff00';
		         int db = dst[dstIdx] & 255;
		         // Channels are added in place and clamped at full: red 0xC00000 plus 0x800000
		         // gives 0x1400000, which is capped to 0xFF0000.
		         if((sr = sr + dr) > 16711680) {
		            sr = 16711680;
		         }
		  
		         if((sg = sg + dg) > '\uff00') {
		            sg = '\uff00';
		         }
		  
		         if((sb = sb + db) > 255) {
		            sb = 255;
		         }
		  
		         dst[dstIdx] = color | sr | sg | sb;
		         srcIdx += srcSkipBetweenRows;
		         ++dstIdx;
		      }
		  
		      srcSkip += numCols;
		   }
		  
		}

   private static final void blendMultiply(int[] src, int srcOff, int srcSkip, int numCols, int[] dst, int dstStart, int dstOff, int numRows, int numColsPerRow, int srcSkipBetweenRows, int color) {
      int dstIdx = 0;
      color = (color & 255) << 24;

      for(int y = dstStart; y != numRows; y += dstOff) {
         int srcIdx = srcOff + srcSkip;

         for(int x = numColsPerRow; x >= 0; --x) {
            int sr = src[srcIdx] >> 16 & 255;
            int sg = src[srcIdx] >> 8 & 255;
            int sb = src[srcIdx] & 255;
            int dr = dst[dstIdx] >> 16 & 255;
            int dg = dst[dstIdx] >> 8 & 255;
            int db = dst[dstIdx] & 255;
            // Each channel becomes d + s*d/64, clamped at 255: s = 0 leaves d unchanged, s = 64
            // with d = 100 gives 200, and s = 128 with d = 100 gives 300, which is capped to 255.
            if((sr = (sr * dr >> 6) + dr) > 255) {
               sr = 255;
            }

            if((sg = (sg * dg >> 6) + dg) > 255) {
               sg = 255;
            }

            if((sb = (sb * db >> 6) + db) > 255) {
               sb = 255;
            }

            dst[dstIdx] = color | sr << 16 | sg << 8 | sb;
            srcIdx += srcSkipBetweenRows;
            ++dstIdx;
         }

         srcSkip += numCols;
      }
   }

}
