// Stand-in for the game's online score server, for local play and tests: it is NOT the real
// server. It speaks the game's own protocol (StatsSyncTask, GameCanvas) on 127.0.0.1 and keeps
// users and best scores in memory only, so everything is gone when it stops.
//
// Run: java -cp target/classes:microemulator-2.0.4.jar scores.ScoreServer PORT
// and give the game a JAD with pg_url: 127.0.0.1:PORT and a zedid.
package scores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import z.playw.alexa.GameMIDlet;

/**
 * Answers POST /pg/miext. Request body: 05 05 05, int N, N bytes of GameMIDlet.encrypt of
 * [int length of the rest, short command, 00 00, byte version, prefixed zedid, prefixed userName,
 * prefixed token, long first-run time, payload]. Reply body: 05 05 05, int N, N bytes of
 * GameMIDlet.encrypt of [int 1 + body length, status byte, body].
 *
 * A user is the pair zedid and first-run time (what command 3 asks about); commands 117 also
 * have to carry the name registered for that pair.
 */
public final class ScoreServer implements HttpHandler {
   static final String PATH = "/pg/miext";
   /** Entries listed at the top of the ranking; the asking user's own row is added below them. */
   static final int TOP = 10;

   static final int OK = 0;
   static final int REFUSED = 1;
   static final int UNKNOWN_USER = 2;
   static final int NAME_TAKEN = 3;
   static final int REGISTERED = 4;
   static final int BAD_NAME = 5;
   static final int ERROR = 6;
   /** Code byte sent with status 6 when the request bytes cannot be read. */
   static final int BAD_REQUEST = 1;

   static final class User {
      String name;
      String tag;
      long best;
   }

   /** zedid + "@" + first-run time -> User. */
   private final Hashtable users = new Hashtable();
   /** registered name -> its user key. */
   private final Hashtable names = new Hashtable();
   /** Users that submitted a score, best first; equal scores keep the earlier one first. */
   private final Vector ranking = new Vector();

   public static void main(String[] args) throws IOException {
      HttpServer server = start(Integer.parseInt(args[0]));
      System.out.println("score server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
   }

   /** Starts a server with empty state; port 0 takes a free port. Stop it with stop(0). */
   public static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext(PATH, new ScoreServer());
      server.start();
      return server;
   }

   public void handle(HttpExchange exchange) throws IOException {
      try {
         if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
         }
         byte[] reply = envelope(answer(readAll(exchange.getRequestBody())));
         exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
         exchange.sendResponseHeaders(200, reply.length);
         OutputStream out = exchange.getResponseBody();
         out.write(reply);
         out.close();
      } finally {
         exchange.close();
      }
   }

   /** Returns the plain reply: int 1 + body length, status, body. */
   synchronized byte[] answer(byte[] request) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(body);
      int status;
      String log;
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
         if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5) {
            throw new IOException("no 05 05 05 marker");
         }
         int n = in.readInt();
         if (n <= 0 || n % 8 != 0 || n != in.available()) {
            throw new IOException("bad encrypted length " + n);
         }
         byte[] encrypted = new byte[n];
         in.readFully(encrypted);
         byte[] plain = GameMIDlet.decrypt(encrypted);
         int length = new DataInputStream(new ByteArrayInputStream(plain)).readInt();
         // encrypt pads with up to 7 zero bytes, which the length leaves out
         if (length < 0 || length > plain.length - 4 || plain.length - 4 - length > 7) {
            throw new IOException("bad plain length " + length);
         }
         in = new DataInputStream(new ByteArrayInputStream(plain, 4, length));
         int command = in.readShort();
         in.readByte();
         in.readByte();
         int version = in.readByte();
         String zedid = readString(in);
         String userName = readString(in);
         readString(in); // token: the game never gets one, so it is always empty
         long startTime = in.readLong();
         String key = zedid + "@" + startTime;
         User user = (User) users.get(key);
         log = "command " + command + " zedid " + zedid + " user '" + userName + "' first run " + startTime;

         if (version != 1 || !validZedid(zedid)) {
            status = REFUSED;
         } else if (command == 3) {
            end(in);
            if (user == null) {
               status = OK;
            } else {
               status = REGISTERED;
               out.write(GameMIDlet.toPrefixedBytes(user.name));
            }
         } else if (command == 1) {
            byte[] typed = new byte[in.available()];
            in.readFully(typed);
            String name = new String(typed, "ISO-8859-1");
            log += " name '" + name + "'";
            String owner = (String) names.get(name);
            if (!validName(name)) {
               status = BAD_NAME;
            } else if (owner != null && !owner.equals(key)) {
               status = NAME_TAKEN;
               out.write(GameMIDlet.toPrefixedBytes(suggest(name)));
            } else {
               if (user == null) {
                  user = new User();
                  user.tag = zedid.substring(0, 3);
                  users.put(key, user);
               } else {
                  names.remove(user.name);
               }
               user.name = name;
               names.put(name, key);
               status = OK;
            }
         } else if (command == 117) {
            // GameCanvas.writeScoreRequest: request type, StatsSyncTask.writeStats (pending,
            // sequence, play seconds, three totals), 05, pw_cu, version, score, unlocked levels
            int requestType = in.readByte();
            in.readByte();
            in.readByte();
            in.readLong();
            in.readInt();
            in.readInt();
            in.readInt();
            if (in.readByte() != 5) {
               throw new IOException("no 05 after the stats");
            }
            readString(in);
            readString(in);
            int score = in.readInt();
            in.readInt();
            end(in);
            log += " type " + requestType + " score " + score;
            if (user == null || !user.name.equals(userName)) {
               status = UNKNOWN_USER;
            } else if (requestType != 1 && requestType != 3) {
               status = REFUSED;
            } else {
               if (requestType == 1) {
                  submit(user, score);
               }
               writeRanking(out, user);
               status = OK;
            }
         } else {
            status = REFUSED;
         }
      } catch (IOException e) {
         body.reset();
         out.writeByte(BAD_REQUEST);
         status = ERROR;
         log = "unreadable request: " + e;
      }
      System.out.println(log + " -> status " + status);
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      DataOutputStream replyOut = new DataOutputStream(reply);
      replyOut.writeInt(1 + body.size());
      replyOut.writeByte(status);
      body.writeTo(reply);
      return reply.toByteArray();
   }

   /** Keeps the user's best score and its place in the ranking. */
   private void submit(User user, long score) {
      int index = ranking.indexOf(user);
      if (index >= 0) {
         if (score <= user.best) {
            return;
         }
         ranking.removeElementAt(index);
      }
      user.best = score;
      int place = 0;
      while (place < ranking.size() && ((User) ranking.elementAt(place)).best >= score) {
         place++;
      }
      ranking.insertElementAt(user, place);
   }

   /**
    * GameCanvas.readRanking: byte count, and when it is not 0, int total, then per entry int
    * rank, prefixed name, 3-byte tag, long score, int unused.
    */
   private void writeRanking(DataOutputStream out, User user) throws IOException {
      int own = ranking.indexOf(user);
      int count = Math.min(TOP, ranking.size());
      boolean ownRow = own >= count;
      out.writeByte(count + (ownRow ? 1 : 0));
      if (count == 0 && !ownRow) {
         return;
      }
      out.writeInt(ranking.size());
      for (int i = 0; i < count; i++) {
         writeEntry(out, i);
      }
      if (ownRow) {
         writeEntry(out, own);
      }
   }

   private void writeEntry(DataOutputStream out, int index) throws IOException {
      User user = (User) ranking.elementAt(index);
      out.writeInt(index + 1);
      out.write(GameMIDlet.toPrefixedBytes(user.name));
      out.write(user.tag.getBytes("ISO-8859-1"));
      out.writeLong(user.best);
      out.writeInt(0);
   }

   /** The taken name with the lowest number from 2 on that gives a free valid name. */
   private String suggest(String name) {
      for (int n = 2; ; n++) {
         String digits = String.valueOf(n);
         String candidate = name.substring(0, Math.min(name.length(), 16 - digits.length())) + digits;
         if (names.get(candidate) == null) {
            return candidate;
         }
      }
   }

   /** What the game's name entry can produce: 3 to 16 of A-Z and 0-9 (GameCanvas.charTable). */
   static boolean validName(String name) {
      if (name.length() < 3 || name.length() > 16) {
         return false;
      }
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
            return false;
         }
      }
      return true;
   }

   /** 3 decimal digits, then an even number of hex digits. */
   static boolean validZedid(String zedid) {
      if (zedid.length() < 3 || zedid.length() % 2 == 0) {
         return false;
      }
      for (int i = 0; i < zedid.length(); i++) {
         if (Character.digit(zedid.charAt(i), i < 3 ? 10 : 16) < 0) {
            return false;
         }
      }
      return true;
   }

   /** One length byte (0 to 255), then that many bytes: GameMIDlet.toPrefixedBytes. */
   private static String readString(DataInputStream in) throws IOException {
      byte[] bytes = new byte[in.readUnsignedByte()];
      in.readFully(bytes);
      return new String(bytes, "ISO-8859-1");
   }

   private static void end(DataInputStream in) throws IOException {
      if (in.available() != 0) {
         throw new IOException(in.available() + " bytes left over");
      }
   }

   private static byte[] envelope(byte[] plain) throws IOException {
      byte[] encrypted = GameMIDlet.encrypt(plain);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(5);
      out.writeByte(5);
      out.writeByte(5);
      out.writeInt(encrypted.length);
      out.write(encrypted);
      return bytes.toByteArray();
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
         bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
   }
}
