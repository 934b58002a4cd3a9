/*
 * Loads an image from a '.rsp' resource. It first reads an 8-byte header holding a check value and
 * a body length, both little-endian, then reads the body into a buffer after 16 free bytes. Next
 * it restores every eighth body byte, copies the fixed header into the free space, and passes the
 * buffer to Image.createImage. A missing resource, a wrong check value or a read error gives null.
 * loadImage and readLittleEndianInt share buffer and position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceImageLoader
{
    private byte[] buffer;
    private int dataLength;
    private int position;
    /**
     * Copied into buffer[0..15], the space left free when the body is read at offset 16.
     */
    private byte rspHeader[] = 
    {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82
    };
    private InputStream stream;

    public ResourceImageLoader()
    {
        position = 0;
        
    }

    private int readLittleEndianInt()
    {
            // Adding 256 and masking gives each signed byte a value in 0..255. The least
            // significant byte comes first, so bytes 01 02 00 00 give 513.
            int firstByte = (buffer[position++] + 256) & 0xff;
            int secondByte = (buffer[position++] + 256) & 0xff;
            int thirdByte = (buffer[position++] + 256) & 0xff;
            int fourthByte = (buffer[position++] + 256) & 0xff;
            
            return firstByte + (secondByte << 8) + (thirdByte << 16) + (fourthByte << 24);
    }

    public final Image loadImage(String filename)
    {
        Image tempImg = null;
        // Only the text before the first dot is kept, so "a.png" and "a" both load "a.rsp".
        int dotIndex = filename.indexOf(".");
        if(dotIndex > -1)
            filename = filename.substring(0,dotIndex);
        try
        {
                stream = getClass().getResourceAsStream(filename + ".rsp");
                if(stream == null)
                    return null;
                
                buffer = new byte[8];
                new DataInputStream(stream).readFully(buffer, 0, 8);
                
                position = 0;
                int drm = readLittleEndianInt();
                
                if(drm != 808594993)
                    return null;
                
                // The stored length counts body bytes only. The 16 added bytes hold the fixed
                // header written later.
                dataLength = readLittleEndianInt() + 16;
                
                buffer = null;
                
                buffer = new byte[dataLength];
                // If the stream ends early, readFully throws an IOException, and the catch below
                // returns null.
                new DataInputStream(stream).readFully(buffer, 16, dataLength - 16);
               
                position = 0;
                stream.close();
                
                
        }
        catch(IOException e)
        {
                System.out.println("Resource() error:" + e);
                return null;
        }
        // Decode every eighth byte of the body, then put back the PNG signature
        int indtest= 16;
        // Touches indices 16, 24, 32 and so on: every eighth byte, counting from the body's start.
        while(indtest < dataLength)
        {
            // Subtracts 0xAA, then flips the low eight bits. For example, stored 0xAB gives 0xFF ^
            // 1 = 0xFE.
            buffer[indtest] = (byte)(0xFF ^ (buffer[indtest] - 0xAA));
            indtest+=8;
        }
        for(int i = 0; i < 16; i++)
        {
            buffer[i] = rspHeader[i];
        }
       
        Object obj = null;
       tempImg = Image.createImage(buffer, 0, dataLength);
       
        
        return tempImg;
    }
}
