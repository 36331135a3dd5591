/*
 * Starts the game and keeps the platform data it needs. The constructor records the instance and
 * starts a thread that reads the application properties and the saved user record, builds the
 * canvas, runs it and then quits. User data is saved in the record store "hmuserdata" as
 * length-prefixed strings followed by a long and an int. The whole record is encrypted with XTEA
 * under teaKey when written and decrypted when read. The properties also decide which platform
 * features are on, trim the main menu to match and build the service URLs from pgUrl.
 */
package z.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;
import game.StatsSyncTask;

/**
 * Punto de inicio del juego, esta clase crea e inicializa todos los objetos
 * necesarios para el juego, con esto se mantiene la MIDlet independiente de la
 * jugabilidad. 
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    //Variables del juego
    private Display display;
    /**
     * Runs run() on its own thread, so the game loop never blocks the MIDlet lifecycle calls.
     */
    private Thread thread;
    /**
     * Set in the constructor before the thread starts, because loadAppProperties reads the
     * application properties through it; quit sets it back to null.
     */
    public static GameMIDlet instance;
    public static String version;
    /**
     * Created once by the worker thread, so startApp and pauseApp may run while it is still null
     * and only forward to it when it exists.
     */
    public static GameCanvas canvas;
    //Variables de la plataforma
    public static String zedId = "";
    public static String userName = "";
    public static String pendingName = "";
    public static String token = "";
    public static String miextUrl;
    public static String gwUrl;
    /**
     * Persisted with the user record; a fresh record takes the current time in milliseconds.
     */
    public static long startTime = 0;
    public static String pwCu;
    public static String pgUrl;
    /**
     * True only when "zedid" and "pg_url" are both present and, if sflags is given, its first
     * character is '1'.
     */
    public static boolean enabled;
    public static boolean configured;
    public static boolean showBuyItem;
    public static boolean showZedLogo = true;
    public static boolean soundOn;
    public static short[] languageMenuItems = new short[] {
         0, 1, 2, 3, 4
    };
    public static int languageIndex = 0;
    public final static String languageKeys[] =
            {
        "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
    };
    public final static String languageNames[] =
            {
        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"
    };
    /**
     * Starts at -1 and is saved and loaded as a 4-byte int with the user record.
     */
    public static int savedVersion;
    //Clave XTEA para los datos guardados
    public static int teaKey[];

    static
    {
        String[] languageCodes =
                {
            "en", "fr", "de", "it", "es"
        };
        savedVersion = -1;
        teaKey = new int[]
        {
            0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210
        };
    }

    public GameMIDlet()
    {
        instance = this;

        display = Display.getDisplay(this);

        //Thread de ejecución para la implementación de Runable
        thread = new Thread(this);
        thread.start();
    }

    //Métodos de MIDlet
    public void startApp() throws MIDletStateChangeException
    {
        if(canvas != null)
        {
            canvas.showNotify();
        }
    }

    public void pauseApp()
    {
        if(canvas != null)
        {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    /**
     * Adds the accumulated game time to the stats and zeroes it before the MIDlet is destroyed;
     * instance is cleared even when destroyApp throws.
     */
    public final void quit()
    {
        try {
            StatsSyncTask.addStats(GameCanvas.gameTime, 0, 0, 0);
            GameCanvas.gameTime = 0;
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        GameMIDlet.instance = null;
    }

    /**
     * Properties must be loaded first, since they trim the menu the canvas shows; quit follows
     * once canvas.run returns.
     */
    public void run()
    {
        loadAppProperties();
        if(canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
        }
        canvas.run();
        quit(); //Cuando la ejecución termina
    }
        /**
         * Layout: length byte, name bytes, length byte, token bytes, 8-byte startTime, 4-byte
         * savedVersion. For name "Ann" and an empty token this is 4 + 1 + 8 + 4 = 17 bytes, which
         * encrypt pads to 24.
         */
        public static void saveUserData()
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);

            d.write(toPrefixedBytes(GameMIDlet.userName));
            d.write(toPrefixedBytes(GameMIDlet.token));
            d.writeLong(startTime);
            d.writeInt(GameMIDlet.savedVersion);
            // DataOutputStream writes straight into the byte array stream, so toByteArray already
            // holds every field even though d is closed afterwards.
            writeStream("hmuserdata", b);
            d.close();
            b.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in the order saveUserData writes them and stops after the int, so the zero
     * padding left by decryption is ignored. Any failure, including a missing store, resets name,
     * token and id and saves a new record stamped with the current time.
     */
    public static void loadUserData()
    {
        try
        {
            DataInputStream d = readRecordStream("hmuserdata");
            if(d != null)
            {
                userName = readString(d);
                token = readString(d);
                startTime = d.readLong();
                savedVersion = d.readInt();
            }
            else
            {
                throw new Exception();
            }
        }
        catch(Exception e)
        {
            zedId = "";
            userName = "";
            token = "";
            startTime = System.currentTimeMillis();
            saveUserData();
        }
    }

    public static void loadAppProperties()
    {
        version = instance.getAppProperty("MIDlet-Version");
        loadUserData();
        zedId = instance.getAppProperty("zedid");
        pgUrl = instance.getAppProperty("pg_url");
        pwCu = instance.getAppProperty("pw_cu");
        if(pwCu == null)
        {
            pwCu = "NONE";
        }
        String sflags = instance.getAppProperty("sflags");
        if(zedId != null && pgUrl != null)
        {
            enabled = true;
            configured = true;
        }
        // sflags must have at least three characters or charAt throws. For "011": enabled becomes
        // false, showBuyItem and showZedLogo true.
        if(sflags != null)
        {
            // sflags can switch the platform off but never on when the properties above are
            // missing.
            if(enabled)
            {
                enabled = sflags.charAt(0) == '1';
            }
            showBuyItem = sflags.charAt(1) == '1';
            showZedLogo = sflags.charAt(2) == '1';
        }
        // Must come after the flags are set, since it filters the menu by them.
        trimMainMenu();
        miextUrl = buildUrl(0);
        gwUrl = buildUrl(1);
    }

    /**
     * Ids 9 and 10 are each expected exactly once in menuItemTable[0], because the new size
     * subtracts one per hidden feature. Example: {0, 9, 10, 3} with enabled false and showBuyItem
     * true gives size 3 and {0, 10, 3}.
     */
    public static void trimMainMenu()
    {
        int selSize = GameCanvas.menuItemTable[0].length;
        if(!enabled)
        {
            selSize--;
        }
        if(!showBuyItem)
        {
            selSize--;
        }
        short[] ret = new short[selSize];
        int idx = 0;
        for(int i = 0; i < GameCanvas.menuItemTable[0].length; i++)
        {
            // Id 9 is kept only when enabled, and id 10 only when showBuyItem.
            if((enabled || GameCanvas.menuItemTable[0][i] != 9) && (showBuyItem || GameCanvas.menuItemTable[0][i] != 10))
            {
                ret[idx] = GameCanvas.menuItemTable[0][i];
                idx++;
            }
        }
        GameCanvas.menuItemTable[0] = ret;
    }

    public static String buildUrl(int urlType)
    {
        StringBuffer str = new StringBuffer();
        str.append("http://").append(pgUrl).append("/pg/");
        switch(urlType)
        {
            case 0:
            {
                str.append("miext");
                break;
            }
            case 1:
            {
                str.append("gw");
                break;
            }
        }
        return str.toString();
    }

    /**
     * Deletes every record, then the store itself; the store is closed first, because RMS refuses
     * to delete an open store.
     */
    public static void clearRecordStore(String rmsName)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);
            for(RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(rmsName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeStream(String rmsName, ByteArrayOutputStream b)
    {
        writeRecord(rmsName, b.toByteArray());
        try {
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes old records so the store holds a single record, which readRecordStream reads as its
     * first record.
     */
    public static void writeRecord(String rmsName, byte[] buffer)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);
            for(RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                rs.deleteRecord(re.nextRecordId());
            }
            //Los datos se guardan cifrados
            buffer = encrypt(buffer);
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens without creating, so a missing store throws and yields null. The stream reads a
     * decrypted copy, so closing the store before returning is fine.
     */
    public static DataInputStream readRecordStream(String rmsName)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(rmsName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream b = new ByteArrayInputStream(decrypt(re.nextRecord()));
            DataInputStream dis = new DataInputStream(b);
            rs.closeRecordStore();
            return dis;
        }
        catch(Exception e)
        {
            // Returns null for a missing store or any read error; callers check for null. A store
            // that was opened is closed again.
            try
            {
                // rs is still null when opening failed; the NullPointerException that follows is
                // caught and ignored here.
                rs.closeRecordStore();
            }
            catch(Exception closeError)
            {
            }
            return null;
        }
    }

    public static String readStringFromStream(ByteArrayInputStream b)
    {
        String text = null;
        try
        {
            DataInputStream d = new DataInputStream(b);
            text = readString(d);
            d.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return text;
    }

    //Lee una cadena precedida por su longitud en un byte
    public static String readString(DataInputStream in)
    {
        // Returns "" for a zero length or any read error, so a caller cannot tell a short or
        // failed read from an empty string.
        int length = 0;
        try
        {
            // The length byte is unsigned, so strings of up to 255 bytes read back whole.
            length = in.readUnsignedByte();
            if(length <= 0)
            {
                return "";
            }
            byte[] stringBytes = new byte[length];
            for(int i = 0; i < length; i++)
            {
                stringBytes[i] = in.readByte();
            }
            return new String(stringBytes);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * The prefix keeps only the low 8 bits of the byte count, so only strings up to 255 encoded
     * bytes round-trip through readString, which decodes with the same default charset as getBytes
     * here.
     */
    public static byte[] toPrefixedBytes(String text)
    {
        byte[] temp = text.getBytes();
        byte[] buffer = new byte[temp.length + 1];
        // The prefix holds the byte count of the encoded string that follows, cast to a byte.
        buffer[0] = (byte)temp.length;
        for(int i = 0; i < temp.length; i++)
        {
            buffer[i + 1] = temp[i];
        }
        return buffer;
    }

    /*
     * Algoritmo XTEA
     */
    public static final byte[] encrypt(byte[] inBytes)
    {
        //Debido a la encriptación de TEA, los bytes deben tener una longitud múltiplo de 8 bytes / 64 bits
        int groupCount = inBytes.length / 8;
        // Example: 17 bytes give 2 full groups plus 1, so 24 bytes, with bytes 17 to 23 left zero.
        // Empty input gives empty output.
        boolean isComplete = inBytes.length % 8 == 0;
        if(!isComplete)
        {
            //Se agrega un grupo más para los bytes restantes
            groupCount++;
        }
        byte[] outBytes;
        byte[] paddedBytes = new byte[8 * groupCount];
        outBytes = new byte[paddedBytes.length];
        //Copiar los inBytes a los bytes ajustados
        System.arraycopy(inBytes, 0, paddedBytes, 0, inBytes.length);
        for(int index = 0; index < groupCount; index++)
        {
            // Each block is encrypted on its own, so equal 8-byte blocks produce equal output.
            byte[] encrypted = processBlock(paddedBytes, index * 8, false);
            System.arraycopy(encrypted, 0, outBytes, index * 8, encrypted.length);
        }
        return outBytes;
    }

    /**
     * Packs bytes offset..offset+7 little-endian into v0 and v1, runs 32 rounds and unpacks them
     * the same way; data must hold 8 bytes from offset.
     */
    public static final byte[] processBlock(byte[] data, int offset, boolean decrypting)
    {
        byte[] buffer;
        int v0 = (data[offset++] & 0x00FF) | (0xFF00 & (data[offset++] << 8)) |
                 (0xFF0000 & (data[offset++] << 16)) | (0xFF000000 & (data[offset++] << 24));
        int v1 = (data[offset++] & 0x00FF) |  (0xFF00 & (data[offset++] << 8)) |
                 (0xFF0000 & (data[offset++] << 16)) | (0xFF000000 & data[offset] << 24);
        int loops = 32;
        int delta = 0x9E3779B9;
        int sum;
        if(!decrypting)
        {
            sum = 0;
            while(loops-- > 0)
            {
                // + binds tighter than ^, so this is (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum +
                // teaKey[sum & 3]); both directions use the same signed shift, so they stay
                // inverse.
                v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
                sum += delta;
                v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[sum >> 11 & 3];
            }
        }
        else
        {
            // delta << 5 is delta * 32 modulo 2^32, the sum left after 32 encryption rounds, which
            // decryption steps back down.
            sum = delta << 5;
            while(loops-- > 0)
            {
                v1 -= ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[sum >> 11 & 3];
                sum -= delta;
                v0 -= ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
            }
        }
        buffer = new byte[8];
        buffer[0] = (byte)v0;
        buffer[1] = (byte)(v0 >>> 8);
        buffer[2] = (byte)(v0 >>> 16);
        buffer[3] = (byte)(v0 >>> 24);
        buffer[4] = (byte)v1;
        buffer[5] = (byte)(v1 >>> 8);
        buffer[6] = (byte)(v1 >>> 16);
        buffer[7] = (byte)(v1 >>> 24);
        return buffer;
    }

    /**
     * Output has the input length, including the zero padding from encrypt; bytes past the last
     * full group stay zero.
     */
    public static byte[] decrypt(byte[] encBytes)
    {
        byte[]  origBytes   = new byte[encBytes.length];
        int     groupCount  = encBytes.length / 8;
        //Decrypt each group of 8 bytes, then place it in our final array
        for(int index = 0; index < groupCount; index++)
        {
            byte[] decrypted =  processBlock(encBytes, index * 8, true);
            System.arraycopy(decrypted, 0, origBytes, index * 8, decrypted.length);
        }
        return origBytes;
    }

    //Convierte los bytes a texto hexadecimal
    public static final String toHex(final byte[] data, final boolean withSpaces)
    {
        final StringBuffer sb = new StringBuffer(data.length*2);
        for (int i = 0; i < data.length; i++)
        {
            final int n = data[i] & 0xff;
            // Pads single hex digits with 0, e.g. 0x0A becomes "0A". When withSpaces is set, a
            // trailing space follows every byte, including the last.
            sb.append((n < 0x10)?("0"):("")).append(Integer.toHexString(n));
            if(withSpaces)
                sb.append(' ');
        }

        // Integer.toHexString yields lowercase digits, so the result is uppercased once at the
        // end; {0x0A, 0xFF} with spaces gives "0A FF ".
        return sb.toString().toUpperCase();
    }
}
