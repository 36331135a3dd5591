/*
 * Keeps running play totals in a record store and sends requests to a server over HTTP. run picks
 * a command from mode, and process sends it through sendRequest and turns the reply into status
 * and response. For mode 0, process clears the stored totals once the reply status is 0. Requests
 * carry a length and player fields, go through GameMIDlet.encrypt and are wrapped in three 5 bytes
 * and a length; replies are found the same way and decrypted. The static counters are shared by
 * all instances and persisted by saveStats and loadStats.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.alexa.GameMIDlet;

public final class StatsSyncTask implements Runnable {
   public static byte requestVersion;
   /**
    * Set to 1 while a mode 0 upload is unconfirmed, and stored with the totals.
    */
   public static byte pending;
   /**
    * Counts confirmed mode 0 uploads and skips 0 when it wraps.
    */
   public static byte sequence;
   private static long totalSeconds;
   private static int levelStarts;
   private static int newGames;
   private static int thirdTotal;
   private int mode;
   private byte errorCode;
   /**
    * Status byte of the reply. It starts at 6, the same value set after a failure.
    */
   public int status;
   /**
    * Holds the reply body after the length and status, or one error byte after an exception. It
    * stays null when the reply has no body.
    */
   public ByteArrayInputStream response;
   public ByteArrayOutputStream payload;
   public long responseLength;
   public static StringBuffer debugBytes;
   public static StringBuffer debugText;
   public HttpConnection connection;

   static {
      requestVersion = 1;
      pending = 0;
      sequence = 0;
      totalSeconds = 0L;
      levelStarts = 0;
      newGames = 0;
      thirdTotal = 0;
      debugBytes = new StringBuffer();
      debugText = new StringBuffer();
   }

   public StatsSyncTask(int mode, ByteArrayOutputStream payload) {
      this.connection = null;
      this.mode = 0;
      this.errorCode = 0;
      this.status = 6;
      this.mode = mode;
      this.payload = payload;
   }

   public final void run() {
      // Each known mode sets the error code to report on failure before sending its command. Any
      // other mode does nothing, which leaves status at 6.
      switch(this.mode) {
      case 0:
         this.errorCode = -3;
         this.process((byte)117);
         return;
      case 2:
         this.errorCode = -2;
         this.process((byte)1);
         return;
      case 3:
         this.errorCode = -1;
         this.process((byte)3);
         return;
      default:
         return;
      }
   }

   private void process(byte command) {
      try {
         switch(this.mode) {
         case 0:
            // mark the stored stats as being sent until the server confirms them
            pending = 1;
            saveStats();
            break;
         default:
            break;
         }

         // The reply is an int counting the status byte plus the body, then the status byte, then
         // the body. A length of 1 therefore means no body.
         DataInputStream in = this.sendRequest(command, this.payload);
         int length = in.readInt();
         this.status = in.read();
         if(this.status == 0) {
            switch(this.mode) {
            case 0:
               pending = 0;
               // A byte wraps from 127 to -128 and from -1 to 0, and 0 is replaced by 1, so after
               // a confirmed upload sequence is never 0.
               if(++sequence == 0) {
                  sequence = 1;
               }

               // Totals are cleared only after the server confirms them, so after a failed upload
               // they remain for the next attempt.
               resetStats();
               saveStats();
               break;
            default:
               break;
            }
         }

         if(length - 1 > 0) {
            // A body longer than the remaining bytes is handled as a failure by the catch below.
            if(length - 1 > in.available()) {
               throw new IOException();
            }

            byte[] body = new byte[length - 1];

            for(int index = 0; index < body.length; ++index) {
               body[index] = in.readByte();
            }

            this.response = new ByteArrayInputStream(body);
         }

         in.close();
      } catch (Exception e) {
         // Reached on exceptions such as reading past the end of the reply. Transport failures
         // instead arrive as an errorStream reply, whose one-byte body becomes the response.
         this.status = 6;
         this.response = new ByteArrayInputStream(new byte[]{this.errorCode});
      }
   }

   private DataInputStream sendRequest(byte command, ByteArrayOutputStream body) {
      debugBytes.delete(0, debugBytes.length());
      debugText.delete(0, debugText.length());
      debugText.append("TXT: ");
      DataOutputStream out = null;
      byte[] data = body.toByteArray();

      try {
         // Full-screen mode is off while Connector.open runs and is turned back on afterwards,
         // also in the failure path.
         GameMIDlet.canvas.setFullScreen(false);
         this.connection = (HttpConnection)Connector.open(GameMIDlet.miextUrl, Connector.READ_WRITE, true);
         GameMIDlet.canvas.setFullScreen(true);
         this.connection.setRequestMethod(HttpConnection.POST);
         this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
         // Counts bytes after the length int: 2 command, 2 zero bytes and 1 version, then each
         // string's bytes plus one prefix byte (the token's is in the 6), then 8 for startTime.
         int length = 6 + GameMIDlet.zedId.getBytes().length + 1 + GameMIDlet.userName.getBytes().length + 1 + GameMIDlet.token.getBytes().length + 8 + data.length;
         ByteArrayOutputStream plain = new ByteArrayOutputStream();
         out = new DataOutputStream(plain);
         out.writeInt(length);
         out.writeShort(command);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(requestVersion);
         out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.zedId));
         out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.userName));
         out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.token));
         out.writeLong(GameMIDlet.startTime);
         out.write(data);
         data = GameMIDlet.encrypt(plain.toByteArray());
         // Equals 7 plus the encrypted size, matching the 3 marker bytes, the 4-byte length and
         // the data written below; for example, 40 encrypted bytes give 47.
         length = 1 + 1 + 2 + 1 + 1 + 1 + data.length;
         this.connection.setRequestProperty("Content-length", String.valueOf(length));
         // envelope: three 5 bytes, the encrypted length, then the encrypted data
         ByteArrayOutputStream envelope = new ByteArrayOutputStream();
         out = new DataOutputStream(envelope);
         out.writeByte(5);
         out.writeByte(5);
         out.writeByte(5);
         out.writeInt(data.length);
         out.write(data);
         DataOutputStream output = this.connection.openDataOutputStream();
         data = envelope.toByteArray();
         output.write(data, 0, data.length);
         out.close();
         envelope.close();
         body.close();
         output.flush();
         output.close();
         int responseCode;
         if((responseCode = this.connection.getResponseCode()) == HttpConnection.HTTP_OK) {
            this.responseLength = -1L;
            InputStream input = this.connection.openInputStream();
            DataInputStream dataInput = new DataInputStream(input);
            int markers = 0;

            int read;
            // the reply body follows three consecutive 5 bytes and its length
            while(markers != 3 && (read = input.read()) != -1) {
               debugBytes.append(read);
               debugBytes.append(" ");
               debugText.append(Character.toUpperCase((char)read));
               if(read == 5) {
                  ++markers;
                  if(markers == 3) {
                     this.responseLength = dataInput.readInt();
                  }
               } else {
                  markers = 0;
               }
            }

            debugBytes.append("-LEN " + this.responseLength + " ");
            if(this.responseLength != -1L) {
               // A negative length raises an exception, which the outer catch turns into code -5.
               if(this.responseLength < 0L) {
                  throw new IOException();
               }

               ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

               // Stops at the declared length or at end of stream, whichever comes first, and
               // decrypts whatever bytes were read.
               for(long index = 0L; index < this.responseLength && (read = input.read()) != -1; ++index) {
                  encrypted.write(read);
                  debugBytes.append((byte)read);
                  debugBytes.append(" ");
                  debugText.append(Character.toUpperCase((char)(byte)read));
               }

               data = GameMIDlet.decrypt(encrypted.toByteArray());
               this.responseLength = data.length;
               ByteArrayInputStream decrypted = new ByteArrayInputStream(data);
               dataInput.close();
               input.close();
               return new DataInputStream(decrypted);
            }

            // Reached when the scan hit end of stream without three markers. Whatever the stream
            // still yields is returned without decryption.
            debugBytes.append("PWHEADER NOT FOUND");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();

            while((read = input.read()) != -1) {
               raw.write(read);
               debugBytes.append(read);
               debugBytes.append(" ");
               debugText.append(Character.toUpperCase((char)read));
            }

            dataInput.close();
            input.close();
            return new DataInputStream(new ByteArrayInputStream(raw.toByteArray()));
         } else {
            try {
               out.close();
               this.connection.close();
            } catch (Exception e) {
               this.status = 6;
            }

            debugBytes.append("" + responseCode);
            // For a reply other than 200, returns code -6 after closing the request stream and the
            // connection.
            return this.errorStream((byte)-6);
         }
      } catch (Exception e) {
         GameMIDlet.canvas.setFullScreen(true);

         try {
            out.close();
            this.connection.close();
         } catch (Exception closeError) {
            this.status = 6;
         }

         // Any exception while connecting, writing or reading returns code -5.
         return this.errorStream((byte)-5);
      }
   }

   /**
    * Builds a reply that process reads as length 2, status 6 and a one-byte body holding code.
    */
   private DataInputStream errorStream(byte code) {
      byte[] data = new byte[]{0, 0, 0, 2, 6, code};
      this.response = new ByteArrayInputStream(data);
      return new DataInputStream(this.response);
   }

   /**
    * Loads first so the additions apply to the stored totals, then saves at once. Milliseconds are
    * truncated to whole seconds, so 2500 ms adds 2.
    */
   public static void addStats(long millis, int levelStartsAdded, int newGamesAdded, int third) {
      loadStats();
      totalSeconds += millis / 1000L;
      levelStarts += levelStartsAdded;
      newGames += newGamesAdded;
      thirdTotal += third;
      saveStats();
   }

   private static void resetStats() {
      totalSeconds = 0L;
      levelStarts = 0;
      newGames = 0;
      thirdTotal = 0;
   }

   /**
    * Writes 22 bytes: two bytes, a long and three ints, in the order loadStats reads them.
    */
   public static void writeStats(DataOutputStream out) throws IOException {
      out.writeByte(pending);
      out.writeByte(sequence);
      out.writeLong(totalSeconds);
      out.writeInt(levelStarts);
      out.writeInt(newGames);
      out.writeInt(thirdTotal);
   }

   private static void saveStats() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         writeStats(out);
         GameMIDlet.writeStream("hmgamevalues", bytes);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A missing record or a failed read resets all counters and writes a fresh record.
    */
   public static void loadStats() {
      try {
         DataInputStream in;
         if((in = GameMIDlet.readRecordStream("hmgamevalues")) != null) {
            pending = in.readByte();
            sequence = in.readByte();
            totalSeconds = in.readLong();
            levelStarts = in.readInt();
            newGames = in.readInt();
            thirdTotal = in.readInt();
         } else {
            pending = 0;
            sequence = 0;
            resetStats();
            saveStats();
         }
      } catch (Exception e) {
         pending = 0;
         sequence = 0;
         resetStats();
         saveStats();
      }

   }
}
