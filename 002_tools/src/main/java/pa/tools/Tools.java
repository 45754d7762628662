package pa.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class Tools
{
    private Tools()
    {
    }

    /**
     * Reads all lines of the stream in the given charset; an empty name reads in the platform's
     * default. The stream is closed afterwards.
     */
    public static ArrayList<String> getLines(InputStream in, String charsetName)
    {
        ArrayList<String> lines = new ArrayList<String>();
        try
        {
            InputStreamReader reader = charsetName == null || charsetName.isEmpty()
                    ? new InputStreamReader(in) : new InputStreamReader(in, charsetName);
            BufferedReader br = new BufferedReader(reader);
            try
            {
                String line;
                while((line = br.readLine()) != null)
                    lines.add(line);
            }
            finally
            {
                br.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return lines;
    }

    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The text encoded in the code page's charset; ECodePage.None keeps the platform's default.
     */
    public static byte[] getEncodedBytes(ECodePage codePage, String text)
    {
        if(codePage == null || codePage.getText().isEmpty())
            return text.getBytes();
        try
        {
            return text.getBytes(codePage.getText());
        }
        catch(UnsupportedEncodingException e)
        {
            return text.getBytes();
        }
    }

    public static int byteToInt(byte b)
    {
        return b & 0xFF;
    }

    public static short swapBytes(short v)
    {
        return Short.reverseBytes(v);
    }

    /**
     * Joins length bytes from offset into a number; lowFirst reads the first byte as the lowest.
     */
    public static long bytesToLong(byte[] data, int offset, int length, boolean lowFirst)
    {
        long v = 0;
        for(int i = 0; i < length; i++)
        {
            int index = lowFirst ? offset + length - 1 - i : offset + i;
            v = (v << 8) | (data[index] & 0xFF);
        }
        return v;
    }

    public static byte[] getBytes(byte[] data, int offset, int length)
    {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return bytes;
    }

    /**
     * Pads s with c up to length characters, on the left when left is true.
     */
    public static String additionString(String s, char c, int length, boolean left)
    {
        StringBuilder sb = new StringBuilder(s);
        while(sb.length() < length)
        {
            if(left)
                sb.insert(0, c);
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
