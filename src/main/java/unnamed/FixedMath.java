package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class FixedMath
implements GameData
{
    // quarter sine wave, 2049 entries scaled to 2048
    private static int[] sineTable;
    public static int[]  inverseTable;
    private static int   seed = -1;

    public static void loadTable(byte[] quarterTableBytes)
    {
        sineTable = new int[2049];
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(quarterTableBytes));
            for (int i = 0; i < 2049; i++)
            {
                // Each stored short is rescaled so 32767 becomes 2048, giving values 0..2048.
                sineTable[i] = ((in.readShort() << 11) / Short.MAX_VALUE);
            }
            in.close();
        }
        catch (Exception exception)  {}
        // For each value i, from 2048 down, finds the highest angle index whose sine is at most i,
        // an inverse sine lookup; j carries on between i so the scan only moves downward, and
        // stays on a match, which the next i may share.
        inverseTable = new int[2049];
        int j = sineTable.length;
        for (int i = 2048; i >= 0; i--)
        {
            while (j-- > 0)
            {
                if (sineTable[j] <= (i << 11) / 2048)
                {
                    inverseTable[i] = j++;
                    break;
                }
            }
        }
        // The random seed is set here, so nextRandom depends on loadTable having run.
        seed = (int)System.currentTimeMillis();
    }

    // angles run 0..8191 for a full turn
    public static int sin(int angle)
    {
        int wrapped = angle & 0x1fff;

        // The top two bits of the 13-bit angle pick the quadrant; 2048 is a right angle, so 2048
        // gives sine 2048 and 4096 gives 0.
        switch (wrapped >> 11)
        {
        case 0:
            return sineTable[wrapped];
        case 1:
            return sineTable[4096 - wrapped];
        case 2:
            return -(sineTable[wrapped - 4096]);
        case 3:
            return -(sineTable[8192 - wrapped]);
        }
        return 0;
    }

    public static int cos(int angle)
    {
        // Cosine is minus the sine of angle less a quarter turn, so cos(0) reads the same entry as
        // sin(2048).
        int wrapped = angle - 2048 & 0x1fff;

        switch (wrapped >> 11)
        {
        case 0:
            return -(sineTable[wrapped]);
        case 1:
            return -(sineTable[4096 - wrapped]);
        case 2:
            return sineTable[wrapped - 4096];
        case 3:
            return sineTable[8192 - wrapped];
        }
        return 0;
    }
    
    public static int nextRandom()
    {
        seed = seed * 125 % 2796203;
        return Math.abs(seed) - 1;
    }

    // integer square root by bisection
    public static int sqrt(int x)
    {
        // 46340 is the largest root whose square fits in an int, so root squared never overflows;
        // the search stops when root stops moving, returning floor of the root.
        int high = 46340;
        int low = 0;
        int root = 23170;
        int square = root * root;

        while (high != root && low != root)
        {
            if (square > x)
            {
                high = root;
            }
            else
            {
                low = root;
            }
            root = low + high >> 1;
            square = root * root;
        }

        return root;
    }
}
